/*
 * Checks the underlying rules without a device or GUI. A packet is built, fed in byte by byte,
 * validated, corrupted and overlong. Parameter values are decoded from raw id, type and data lists
 * with sign, clamping and type checks. Records are built with their CRC word and classified by
 * kind. settings.txt is loaded and saved, and device names are matched exactly.
 */
package ctrl;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ctrl.tasks.Packet;
import rep.ParamIO;
import rep.ParamKeyValue;
import rep.Parameter;
import rep.Record;
import rep.RecordEmpty;
import rep.RecordReport;
import util.CRC;
import util.Settings;

/** The rules the jobs rest on: frames and CRC, parameter values, records, settings.txt, device names */
public class RulesTest {

	static Packet receive(byte[] bytes) {
		Packet p = new Packet();
		// Bytes are masked to 0-255 and fed one at a time; append returns the packet to continue
		// with, or null when the frame is rejected. Feeding stops at null or once complete, so the
		// result may be null.
		for (byte b : bytes) if ((p = p.append(b & 0xff)) == null || p.isComplete()) break;
		return p;
	}

	@Test
	public void frameBuiltParsedAndChecked() {
		Packet out = Packet.buildPacket(Packet.Type.ParamQuery, Arrays.asList(1, 2, 0));
		out.assignSeq(7);
		byte[] bytes = out.getByteArray();
		Packet in = receive(bytes);
		assertTrue(in.isComplete());
		assertEquals(Packet.Check.Valid, in.check());
		assertEquals(Packet.Type.ParamQuery, in.getType());
		assertEquals(7, in.getSeq());
		assertEquals(19, in.getLength());
		// Flipping one bit inside a complete frame must turn its check to Invalid.
		bytes[13] ^= 1;
		assertEquals(Packet.Check.Invalid, receive(bytes).check());
		bytes[11] = 2;	// a body over the program's 262 bytes is dropped
		assertNull(receive(bytes));
	}

	static List<Integer> value(Parameter p, int type, long... bytes) {
		// The layout is the id's low byte, the id's high byte, the type id, then the data bytes as
		// given.
		List<Integer> raw = new ArrayList<>(Arrays.asList(p.id & 0xff, p.id >> 8, type));
		for (long b : bytes) raw.add((int) b);
		return raw;
	}

	@Test
	public void parameterValuesDecodedSignedClampedAndTypeChecked() {
		Parameter temp = Parameter.POWER_CT_0_TEMP_D_C;
		// 0x38 then 0xff read little-endian is 0xff38, that is 65336, and as a signed 16-bit value
		// 65336 - 65536 gives -200.
		assertSame(temp, Parameter.loadFromBites(value(temp, temp.type.getId(), 0x38, 0xff), 0));
		assertEquals(-200, temp.value);
		Parameter udp = Parameter.MODEM_RETRIES_UDP;
		// A single byte of 50 is stored as udp.max, so a value past the range is clamped.
		Parameter.loadFromBites(value(udp, udp.type.getId(), 50), 0);
		assertEquals(udp.max, udp.value);
		// A type id other than the parameter's own makes loadFromBites return null.
		assertNull(Parameter.loadFromBites(value(udp, Parameter.Type.UINT16.getId(), 5, 0), 0));
		// Two wrappers of the same parameter must agree in both equals and hashCode for the set
		// lookup to succeed.
		assertTrue(new java.util.HashSet<>(Arrays.asList(new ParamKeyValue(udp))).contains(new ParamKeyValue(udp)));
		Parameter.DEVICE_NAME.string = "ST-GDSvRF";
		List<Integer> raw = value(Parameter.DEVICE_NAME, Parameter.Type.STRING.getId());
		raw.addAll(Parameter.DEVICE_NAME.encode());
		// The name is cleared after encoding, so only the decode can restore it.
		Parameter.DEVICE_NAME.string = "";
		Parameter.loadFromBites(raw, 0);
		assertEquals("ST-GDSvRF", Parameter.DEVICE_NAME.string);
	}

	static long[] record(long key, long data) {
		// Word 2 puts record index 2 above a key byte and word 3 holds the data. Words 1 to 7 run
		// through CRC.calc from 0xFFFFFFFF, a zero word is folded in, and the low 16 bits go into
		// the top half of word 8.
		long[] w = {0x10020, 789000100, (2 << 8) | key, data, 0, 0, 0, 0, 0};
		long crc = 0xFFFFFFFFL;
		for (int i = 1; i <= 7; i++) crc = CRC.calc(crc, w[i]);
		w[8] = (CRC.calc(crc, 0) & 0xFFFF) << 16;
		return w;
	}

	@Test
	public void recordsDecodedWithCrcAndKinds() {
		Record r = Record.newRecord(record(10, 3));
		assertEquals(2, r.idx);
		assertEquals(10, r.key);
		assertEquals(3, r.data);
		assertTrue(r.crcOk());
		long[] broken = record(10, 3);
		// Changing the data after the CRC was computed must make crcOk fail.
		broken[3] = 4;
		assertFalse(Record.newRecord(broken).crcOk());
		// Key 0x18 gives a RecordReport, and nine words of 0xFFFFFFFF give a RecordEmpty.
		assertTrue(Record.newRecord(record(0x18, 0)) instanceof RecordReport);
		long[] empty = new long[9];
		Arrays.fill(empty, 0xFFFFFFFFL);
		assertTrue(Record.newRecord(empty) instanceof RecordEmpty);
	}

	@Test
	public void settingsFileLoadedAndSaved() throws Exception {
		Path file = Paths.get("settings.txt");
		try {
			// Each line is name=(type)value; with comBaudRate given as "9", the loaded value is
			// still 57600.
			Files.writeString(file, "comPort=(String)\"/dev/ttyX\"\ntcpPort=(int)4321\nstartWithSerial=(boolean)false\ncomBaudRate=(String)\"9\"\n");
			Settings.load();
			assertEquals("/dev/ttyX", Settings.comPort);
			assertEquals(4321, Settings.tcpPort);
			assertFalse(Settings.startWithSerial);
			assertEquals(57600, Settings.comBaudRate);
			Settings.deviceName = "ST-GNSvRF";
			assertTrue(Settings.save());
			assertTrue(Files.readString(file).contains("deviceName=(String)\"ST-GNSvRF\""));
			Settings.deviceName = "";
			Settings.load();
			assertEquals("ST-GNSvRF", Settings.deviceName);
			// Writing into a folder that does not exist returns false rather than throwing.
			assertFalse(ParamIO.writeParamsBlockToFile(new java.io.File("no-such-folder/x.params"), Arrays.asList(1, 2)));
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test
	public void onlyKnownDeviceNamesAccepted() {
		// Matching is exact and case-sensitive: a known name passes, while an unknown suffix and a
		// lower-case copy both fail.
		assertTrue(MAIN.isValidDeviceName("ST-GDSvRF"));
		assertFalse(MAIN.isValidDeviceName("ST-GDSvXX"));
		assertFalse(MAIN.isValidDeviceName("st-gdsvrf"));
	}
}
