package ctrl;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import rep.Parameter;

/** Job 22: -KlientLOG logs to log.txt and sets the device's modem debug level to 5 */
public class ClientModesTest extends Rig {
	static MAIN main;

	@BeforeClass
	public static void start() throws Exception {
		startDevice("--name", "ST-GNSvEC");
		main = startProgram("ST-GNSvEC", "-KlientLOG");
		connected();
	}

	@Test
	public void clientLogAndModemDebugLevel() throws Exception {
		// Zeroing the local value first means the assertion passes only on the value the device
		// sends back.
		Parameter.SYS_DEBUG_MODEM.value = 0;
		read(Parameter.SYS_DEBUG_MODEM);
		assertEquals(5, Parameter.SYS_DEBUG_MODEM.value);
		waitFor(() -> WORK.resolve("log.txt").toFile().length() > 1000, 10000);
		assertTrue(Files.readString(WORK.resolve("log.txt")).contains("Communication OK"));
	}
}
