package ctrl;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rep.Parameter;

/** Jobs 19 and 20: -fullControl, and TCP remote control with the stand-in as the TCP client */
public class FullControlTest extends Rig {
	static MAIN main;
	static int port;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("stk").toFile();
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so the
		// program can bind that number itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		main = startWith(settings("ST-GNSvEC") + "tcpPort=(int)" + port + "\nstartWithSerial=(boolean)false\n", "-fullControl");
		deviceConnects();
	}

	static void deviceConnects() throws Exception {
		waitFor(() -> main.tcpServer != null && main.tcpServer.serverSocket != null && !main.tcpServer.isStopped(), 15000);
		standIn("--tcp", "localhost:" + port, "--name", "ST-GNSvEC");
		connected();
	}

	@AfterClass
	public static void removeFiles() throws Exception {
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	@Test
	public void internalWindowConsoleAndCodesFiles() throws Exception {
		assertTrue(MAIN.frame.getTitle().contains("(do wew. u\u017cytku)"));
		// An index greater than 0 means each tab exists and is not the first one.
		for (String tab : new String[] {"Zasilanie", "Kontrola zdalna", "Debugowanie", "Moje"})
			assertTrue(tab, main.mainPanel.tabs.indexOfTab(tab) > 0);
		assertTrue(main.console.isShowing());
		JPanel bottom = (JPanel) field(main.mainPanel, "bottomPanel");
		// Each pass double-clicks (click count 2) the bottom panel. The first pass expects the
		// console hidden and the second shown again, each with comPanel replaced by a new object.
		for (boolean shown : new boolean[] {false, true}) {
			Object before = main.mainPanel.comPanel;
			SwingUtilities.invokeAndWait(() -> bottom.dispatchEvent(
					new MouseEvent(bottom, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
			waitFor(() -> main.mainPanel.comPanel != before && main.console.isVisible() == shown, 10000);
		}
		select("Moje");
		// A KEELOQ_REMOTE_5_NAME update time after t0 proves a read happened during this test; the
		// loop tries up to four clicks, 5 seconds apart.
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 4 && Parameter.KEELOQ_REMOTE_5_NAME.updateTime < t0; i++) {	// the queue drops a READ task that comes right after a reply
			click((java.awt.Container) main.mainPanel.tabs.getSelectedComponent(), "Odczytaj Parametry");
			Thread.sleep(5000);
		}
		assertTrue(Parameter.KEELOQ_REMOTE_5_NAME.updateTime > t0);
		java.awt.Container mine = (java.awt.Container) main.mainPanel.tabs.getSelectedComponent();
		JTable table = find(mine, JTable.class, x -> true);
		// The row is MODEM_APN_NAME's ordinal and column 3 is the edited cell.
		SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt("bar.apn", Parameter.MODEM_APN_NAME.ordinal(), 3));
		click(mine, "Zapisz Parametry");
		device("values stored");
		read(Parameter.MODEM_APN_NAME);	// queued behind the write's other packets
		// Clearing the local value between the two reads means the assertion below only passes on
		// what the device returns.
		Parameter.MODEM_APN_NAME.setValue("");
		read(Parameter.MODEM_APN_NAME);
		assertEquals("bar.apn", Parameter.MODEM_APN_NAME.string);
		select("Debugowanie");
		JToggleButton log = main.mainPanel.debugPanel.tbtLog;
		JButton reset = (JButton) field(main.mainPanel.debugPanel, "btnReset");
		// Both targets are taken before any click: the first pass expects the opposite of the
		// current log state, the second the original, so the toggle ends where it started.
		for (boolean on : new boolean[] {!log.isSelected(), log.isSelected()}) {
			click(log);
			waitFor(() -> reset.isEnabled() == on, 10000);	// "Kasuj log" only while logging
		}
		select("Kody zdarze\u0144");
		File bin = new File(dir, "codes.bin");
		click(main.mainPanel.codesPanel, "Zapisz do pliku (.bin)");
		choose(bin);
		assertTrue(answer().contains("zapisane do pliku"));
		click(main.mainPanel.codesPanel, "Odczytaj z pliku");
		choose(bin);
		String message = answer();
		assertTrue(message, message.contains("odczytane z pliku"));
	}

	@Test
	public void settingsOverTcpHelloAndServerToggle() throws Exception {
		select("Wej\u015bcia");
		editRoundTrip(main.mainPanel.inputPanel, "Odczytaj ustawienia", "Zmie\u0144 ustawienia");
		select("Kontrola zdalna");
		click(main.mainPanel.tcpPanel, "Wy\u015blij Hello");
		device("HelloQuerry");
		JToggleButton server = find(main.mainPanel.tcpPanel, JToggleButton.class, b -> b.getText().equals("Server"));
		click(server);
		// Turning the server off drops the TCP device, so the connection goes down.
		waitFor(() -> !main.isConnected(), 10000);
		select("Moje");
		java.awt.Container mine = (java.awt.Container) main.mainPanel.tabs.getSelectedComponent();
		JButton siedlce = find(mine, JButton.class, b -> b.getText().equals("Wgraj ustawienia Siedlce"));
		Parameter.SYS_FLAGS.value = 0;	// no SIM card read, and no device to read it from
		click(siedlce);
		// The button disabling and then enabling again marks the upload run starting and
		// finishing.
		waitFor(() -> !siedlce.isEnabled(), 5000);
		waitFor(siedlce::isEnabled, 30000);
		click(server);
		waitFor(() -> main.tcpServer.isStopped(), 10000);
		click(server);
		deviceConnects();
		assertEquals("ST-GNSvEC", Parameter.DEVICE_NAME.string);
	}
}
