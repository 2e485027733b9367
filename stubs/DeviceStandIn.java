/*
 * STAND-IN for the ST-G* GSM transmitter: not part of ST-KONFIGURATOR.
 * The real device can't be had here; this plain stand-in speaks the program's protocol
 * (../shared/protocol.md) over the device end of a socat pty pair or as a TCP client,
 * keeps its parameters, records and codes in memory and answers from what it was given.
 *
 *   java -cp target/st-konfigurator.jar stubs/DeviceStandIn.java --serial /tmp/ttyDEV \
 *        [--name ST-GDSvRF] [--fw 230] [--password P] [--events FILE] [--info TEXT]
 *   ... --tcp localhost:PORT   (connects to the program's TCP server)
 *
 * Events file: one event a line, "time eventKey data" (time in seconds since 2000).
 */
import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;

import rep.Parameter;
import util.CRC;

public class DeviceStandIn {
	static final int OK = 1, ACCESS_DENIED = 3, SAVE = 5, MODEM_EXEC = 8, HELLO_Q = 10, HELLO_R = 11,
			PARAM_QUERY = 20, PARAM_VALUES = 21, RECORD_QUERY = 30, RECORD_DATA = 31, CODES_DATA = 32,
			CODES_QUERY = 33, ACCESS = 35, UPGRADE_PAGE = 240, BOOT_CMD_EXT = 245;
	static final int MAX_BODY = 262, SLOTS = 64, DB_START = 0x10000, DB_END = DB_START + SLOTS * 32 - 1;
	static final long SEC_2000 = 946684800L;

	/** Factory values where the program's edit dialogs accept less than the parameter's own range */
	static final Map<Parameter, Long> FACTORY = Map.ofEntries(Map.entry(Parameter.ADC_LVL_BAT_LO_M_V, 11500L),
			Map.entry(Parameter.OUTPUT_0_TYPE, 0x0CL /* remote control, monostable */),
			Map.entry(Parameter.ADC_LVL_BAT_HI_M_V, 13800L), Map.entry(Parameter.OUTPUT_0_DURATION_MS, 1000L),
			Map.entry(Parameter.OUTPUT_1_DURATION_MS, 1000L), Map.entry(Parameter.SYS_TEST_INTERVAL_S, 86400L),
			Map.entry(Parameter.MODEM_RETRIES_UDP, 3L), Map.entry(Parameter.MODEM_TIMEOUT_UDPCONFIRM_S, 10L),
			Map.entry(Parameter.MODEM_TIMEOUT_SMSCONFIRM_S, 30L), Map.entry(Parameter.MODEM_CONNECTION_TEST_INTERVAL_S, 30L),
			Map.entry(Parameter.MODEM_NONCON_MALF_ON_DELAY, 10L), Map.entry(Parameter.MODEM_ALARM_SPAM_LIMIT_VALUE_N, 10L),
			Map.entry(Parameter.MODEM_ALARM_SPAM_LIMIT_WINDOW_M, 10L), Map.entry(Parameter.MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M, 60L),
			Map.entry(Parameter.POWER_LOW_BAT_ALARM_DELAY, 60L), Map.entry(Parameter.POWER_NO_ACC_ALARM_DELAY_S, 600L),
			Map.entry(Parameter.SYS_FLAGS, 1L << 22 /* SIM card's ICCID read */),
			Map.entry(Parameter.PIN_CODE, (0xFFFFL - 1111) << 16 | 1111));

	String name = "ST-GNSvEC", info, startPassword, password;
	long firmware = 230, rtcOffset, pages, pageBytes;
	boolean authorized, infoSent, tcp;
	Map<Integer, byte[]> values = new HashMap<>();
	List<long[]> events = new ArrayList<>();
	List<Integer> codes;
	OutputStream out;
	int seq;

	public static void main(String[] args) throws Exception {
		DeviceStandIn d = new DeviceStandIn();
		String serial = null, tcp = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--serial": serial = v; break;
			case "--tcp": tcp = v; break;
			case "--name": d.name = v; break;
			case "--fw": d.firmware = Long.parseLong(v); break;
			case "--password": d.startPassword = v; break;
			case "--info": d.info = v; break;
			case "--events":
				for (String line : Files.readAllLines(Paths.get(v))) {
					String[] f = line.trim().split("[,;\\s]+");
					if (f.length >= 3 && d.events.size() < SLOTS) d.events.add(new long[] {Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2])});
				}
				break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		d.reset();
		d.codes = emptyCodes();
		InputStream in;
		if (tcp != null) {
			String[] hp = tcp.split(":");
			Socket s = new Socket(hp[0], Integer.parseInt(hp[1]));
			in = s.getInputStream();
			d.out = s.getOutputStream();
			d.tcp = true;
			System.out.println("connected to " + tcp);
			d.send(HELLO_R, 0, d.hello());
			d.sendInfo();
		} else {
			in = new FileInputStream(serial);
			d.out = new FileOutputStream(serial);
			System.out.println("listening on " + serial);
		}
		d.serve(in);
	}

	/** Starting values: each parameter inside its range, then the device's own data */
	void reset() {
		for (Parameter p : Parameter.values())
			if (p.type == Parameter.Type.STRING) set(p, "");
			else set(p, FACTORY.getOrDefault(p, Math.min(Math.max(0, p.min), p.max)));
		for (int i = 0; i < 8; i++) set(Parameter.offset(Parameter.ADC_LINE_0_DELAY_DS, i), 5);
		set(Parameter.DEVICE_NAME, name);
		set(Parameter.DEVICE_ID, 20240001L);
		set(Parameter.SYS_FIRMWARE_REVISION, firmware);
		set(Parameter.DB_START, DB_START);
		set(Parameter.DB_END, DB_END);
		set(Parameter.DB_NEXT_IDX, events.size());
		set(Parameter.DB_FREE_RECORD, DB_START + (events.size() % SLOTS) * 32L);
		password = startPassword;
		rtcOffset = 0;
	}

	void set(Parameter p, long v) { values.put(p.id, bytes(p.type.encode(v))); }
	void set(Parameter p, String s) { values.put(p.id, bytes(p.type.encode(s))); }
	long num(Parameter p) { return le(values.get(p.id), 0, values.get(p.id).length); }

	void serve(InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		int len = 0, n;
		while ((n = in.read(buf, len, buf.length - len)) > 0) {
			len += n;
			while (true) {
				int start = 0;
				while (start + 1 < len && !(buf[start] == 0x1A && buf[start + 1] == 0x55)) start++;
				if (start > 0) { System.arraycopy(buf, start, buf, 0, len - start); len -= start; }
				if (len < 12) break;
				int total = 16 + (int) le(buf, 10, 2);
				if (len < total) break;
				handle((int) le(buf, 4, 2), (int) le(buf, 6, 2), Arrays.copyOfRange(buf, 12, total - 4));
				System.arraycopy(buf, total, buf, 0, len - total);
				len -= total;
			}
		}
		System.out.println("link closed");
	}

	void handle(int type, int reqSeq, byte[] body) throws IOException {
		if (!tcp && password != null && !authorized && type != HELLO_Q && type != ACCESS) {
			System.out.println("type " + type + ": access denied");
			send(ACCESS_DENIED, reqSeq, new byte[0]);
			return;
		}
		switch (type) {
		case HELLO_Q:
			authorized = false;
			System.out.println("HelloQuerry -> HelloResponse");
			send(HELLO_R, reqSeq, hello());
			sendInfo();
			return;
		case ACCESS:
			String given = new String(body, 3, body[2] & 0xff);
			authorized = password == null || password.equals(given);
			System.out.println("PacketAccessCmd -> " + (authorized ? "Ok" : "AccessDenied"));
			send(authorized ? OK : ACCESS_DENIED, reqSeq, new byte[0]);
			return;
		case PARAM_QUERY: paramQuery(reqSeq, body); return;
		case PARAM_VALUES: paramWrite(body); break;
		case RECORD_QUERY: recordQuery(reqSeq, (int) le(body, 2, 4)); return;
		case CODES_QUERY: codesQuery(reqSeq, body[0] & 0xff); return;
		case CODES_DATA:
			if (body.length == 2 && (body[0] & 0xff) == 0xC0 && (body[1] & 0xff) == 0xDE) {
				codes = emptyCodes();
				System.out.println("CodesData C0DE -> codes reset");
			} else {
				int k = body[0] & 0xff;
				while (codes.size() < k * 512 + body.length - 2) codes.add(0);
				for (int i = 2; i < body.length; i++) codes.set(k * 512 + i - 2, body[i] & 0xff);
				System.out.println("CodesData block " + k + "/" + (body[1] & 0xff) + " stored");
			}
			break;
		case SAVE:
			System.out.println("SaveSettings -> Ok");
			break;
		case MODEM_EXEC:
			long cmd = num(Parameter.MODEM_COMMAND);
			if (cmd == 0xE4A1) reset();
			System.out.printf("ModemExecuteCmd 0x%04x%s%n", cmd, cmd == 0xE4A1 ? " -> defaults restored" : "");
			break;
		case UPGRADE_PAGE:
			pages++;
			pageBytes += body.length;
			System.out.println("UpgradePage " + pages + " (" + body.length + " bytes)");
			break;
		case BOOT_CMD_EXT:
			if (le(body, 4, 4) == 0) {
				System.out.println("exit bootloader: " + pages + " pages, " + pageBytes + " bytes received");
				pages = pageBytes = 0;
			} else System.out.println("BootloaderCommandExt");
			break;
		default:
			System.out.println("type " + type + " -> Ok");
		}
		send(OK, reqSeq, new byte[0]);
	}

	byte[] hello() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (long w : new long[] {num(Parameter.DEVICE_ID), Parameter.SETTINGS_VERSION, firmware, password == null ? 0x30 : 0x31})
			putLE(b, w, 4);
		return b.toByteArray();
	}

	void sendInfo() throws IOException {
		if (info == null || infoSent) return;
		infoSent = true;
		out.write(("@#$i " + info + "\n").getBytes());
		out.flush();
	}

	byte[] value(Parameter p) {
		if (p == Parameter.RTC_SEC) return bytes(p.type.encode(System.currentTimeMillis() / 1000 - SEC_2000 + rtcOffset));
		if (p == Parameter.PSWD_HASH_1) return bytes(p.type.encode(password == null ? "" : "1"));
		return values.get(p.id);
	}

	void paramQuery(int reqSeq, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int cnt = 0;
		b.write(0);
		for (int i = 0; i < (body[0] & 0xff); i++) {
			Parameter p = Parameter.getFromId((int) le(body, 1 + 2 * i, 2));
			byte[] v = value(p);
			if (b.size() + 3 + v.length > MAX_BODY) break;
			putLE(b, p.id, 2);
			b.write(p.type.getId());
			b.write(v);
			cnt++;
		}
		byte[] r = b.toByteArray();
		r[0] = (byte) cnt;
		System.out.println("ParamQuery " + (body[0] & 0xff) + " ids -> " + cnt + " values");
		send(PARAM_VALUES, reqSeq, r);
	}

	void paramWrite(byte[] body) {
		int pos = 1, cnt = body[0] & 0xff;
		for (int i = 0; i < cnt; i++) {
			Parameter p = Parameter.getFromId((int) le(body, pos, 2));
			pos += 3;
			int len = p.type == Parameter.Type.STRING ? 1 + (body[pos] & 0xff) : p.length();
			byte[] v = Arrays.copyOfRange(body, pos, pos + len);
			pos += len;
			if (p == Parameter.RTC_SEC) rtcOffset = le(v, 0, 4) - (System.currentTimeMillis() / 1000 - SEC_2000);
			else if (p == Parameter.PSWD_HASH_1) {
				password = len > 1 ? new String(v, 1, len - 1) : null;
				authorized = true;
			} else values.put(p.id, v);
		}
		System.out.println("ParamValues " + cnt + " values stored");
	}

	/** Up to 5 records from addr downwards in the ring of SLOTS records, and the next address */
	void recordQuery(int reqSeq, int addr) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(5);
		int slot = Math.floorMod((addr - DB_START) / 32, SLOTS);
		for (int k = 0; k < 5; k++, slot = Math.floorMod(slot - 1, SLOTS))
			for (long w : record(slot)) putLE(b, w, 4);
		putLE(b, DB_START + slot * 32L, 4);
		System.out.printf("RecordQuery 0x%08x -> 5 records%n", addr);
		send(RECORD_DATA, reqSeq, b.toByteArray());
	}

	long[] record(int slot) {
		long[] w = new long[9];
		Arrays.fill(w, 0xFFFFFFFFL);
		w[0] = DB_START + slot * 32L;
		if (slot >= events.size()) return w;
		long[] e = events.get(slot);
		w[1] = e[0];
		w[2] = ((slot + 1L) << 8) | e[1];
		w[3] = e[2];
		w[4] = w[5] = w[6] = w[7] = 0;
		long crc = 0xFFFFFFFFL;
		for (int k = 1; k <= 7; k++) crc = CRC.calc(crc, w[k]);
		w[8] = (CRC.calc(crc, 0) & 0xFFFF) << 16;
		return w;
	}

	void codesQuery(int reqSeq, int k) throws IOException {
		int chunks = (codes.size() + 255) / 256;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(k);
		b.write(chunks);
		for (int i = k * 256; i < Math.min(codes.size(), (k + 1) * 256); i++) b.write(codes.get(i));
		System.out.println("CodesQuery " + k + " -> chunk " + (k + 1) + "/" + chunks);
		send(CODES_DATA, reqSeq, b.toByteArray());
	}

	/** A codes block with no codes: header, two empty page descriptors, CRC */
	static List<Integer> emptyCodes() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		putLE(b, 0xDEC0DEC0L, 4);
		putLE(b, 6, 2);
		putLE(b, 2048, 2);
		putLE(b, 44, 2);
		putLE(b, 2, 2);
		putLE(b, System.currentTimeMillis(), 8);
		List<Integer> m = new ArrayList<>();
		for (byte x : b.toByteArray()) m.add(x & 0xff);
		long crc = CRC.calcBiteMatrixCRC(m, 20);
		for (int i = 0; i < 4; i++) m.add((int) (crc >> (8 * i)) & 0xff);
		while (m.size() < 40) m.add(0);
		crc = CRC.calcBiteMatrixCRC(m, 40);
		for (int i = 0; i < 4; i++) m.add((int) (crc >> (8 * i)) & 0xff);
		return m;
	}

	/** One frame, in one write: dst 09, src 05, own seq, resp = the request's seq, CRC over the padded frame */
	synchronized void send(int type, int resp, byte[] body) throws IOException {
		int n = 16 + body.length;
		byte[] f = new byte[n];
		int[] head = {0x1A, 0x55, 9, 5, type, type >> 8, ++seq, seq >> 8, resp, resp >> 8, body.length, body.length >> 8};
		for (int i = 0; i < 12; i++) f[i] = (byte) head[i];
		System.arraycopy(body, 0, f, 12, body.length);
		byte[] padded = Arrays.copyOf(f, (n - 4 + 3) / 4 * 4);
		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < padded.length; i += 4) crc = CRC.calc(crc, le(padded, i, 4));
		for (int i = 0; i < 4; i++) f[n - 4 + i] = (byte) (crc >> (8 * i));
		out.write(f);
		out.flush();
	}

	static long le(byte[] b, int pos, int len) {
		long v = 0;
		for (int i = 0; i < len; i++) v |= (b[pos + i] & 0xffL) << (8 * i);
		return v;
	}

	static void putLE(ByteArrayOutputStream b, long v, int len) {
		for (int i = 0; i < len; i++) b.write((int) (v >> (8 * i)));
	}

	static byte[] bytes(List<Integer> l) {
		byte[] b = new byte[l.size()];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (int) l.get(i);
		return b;
	}
}
