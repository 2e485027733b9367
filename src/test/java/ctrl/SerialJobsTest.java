package ctrl;

import static org.junit.Assert.*;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import codes.Channel;
import codes.CodesIO;
import codes.Event;
import ctrl.tasks.ComTask;
import ctrl.tasks.Packet;
import ctrl.tasks.TaskId;
import rep.Database;
import rep.ParamKeyValue;
import rep.Parameter;
import rep.Record;
import ui.SettingsAutoUpdatePanel;
import ui.UpgradePanel;
import ui.components.OutputImageCanvas;
import util.Settings;

/** Jobs 1-18 of a normal start, against the stand-in over a socat pty pair */
public class SerialJobsTest extends Rig {
	static MAIN main;
	static File dir;
	static String infoMessage;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("stk").toFile();
		File events = new File(dir, "events.txt");
		// Three events, read back later as three records; the last, with 12 and 5, becomes record
		// 3.
		Files.writeString(events.toPath(), "789000000 1 0\n789000100 10 3\n789000200 12 5\n");
		startDevice("--name", "ST-GDSvRF", "--events", events.getPath(), "--info", "Witaj z nadajnika");
		main = startProgram("ST-GDSvRF");
		connected();
		// The info message appears as an option pane after connecting; answering it here keeps it
		// from blocking later tests, and its text is checked in deviceInfoMessageShown.
		infoMessage = answer();
	}

	@AfterClass
	public static void removeFiles() throws Exception {
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	@Test
	public void startShowsTabsAndConnectionPanel() {
		assertEquals("Podstawowe", main.mainPanel.tabs.getTitleAt(0));
		assertTrue(main.mainPanel.tabs.indexOfTab("Ustawienia Dialera") > 0);
		assertTrue(main.mainPanel.tabs.indexOfTab("Piloty") > 0);
		assertTrue(main.mainPanel.comPanel.isShowing());
		// The frame must carry three icon images.
		assertEquals(3, MAIN.frame.getIconImages().size());
	}

	@Test
	public void disconnectReconnectAndBadPort() throws Exception {
		Container com = main.mainPanel.comPanel;
		click(com, "Roz\u0142\u0105cz");
		waitFor(() -> !main.isConnected(), 10000);
		// Loading records from a file must stay available while disconnected.
		assertTrue(find(main.mainPanel.recordPanel, JButton.class, b -> b.getText().equals("Wczytaj z pliku")).isEnabled());
		// The editable combo box is the port chooser; a path that does not exist must produce the
		// "Błąd otwarcia portu" label.
		JComboBox<?> port = find(com, JComboBox.class, c -> c.isEditable());
		SwingUtilities.invokeAndWait(() -> port.getEditor().setItem("/nonexistent/tty"));
		click(com, "Po\u0142\u0105cz");
		waitFor(() -> find(com, JLabel.class, l -> l.getText().startsWith("B\u0142\u0105d otwarcia portu")) != null, 10000);
		// An Ok frame with sequence 1 is fed to the parser in two pieces, the first 6 bytes and
		// then the rest.
		Packet ok = Packet.buildPacket(Packet.Type.Ok);
		ok.assignSeq(1);
		byte[] frame = ok.getByteArray();
		long t0 = System.currentTimeMillis();
		main.parser.process(Arrays.copyOf(frame, 6), 6);
		Thread.sleep(350);	// a frame split across two reads: the serial reader waits 300 ms before each
		main.parser.process(Arrays.copyOfRange(frame, 6, frame.length), frame.length - 6);
		// A last-input time after t0 shows the two pieces were joined into one accepted frame.
		waitFor(() -> main.comEngine.getLastInputPacketTime() > t0, 5000);
		ComTask task = new ComTask(TaskId.HELLO);
		task.setTimeout(200);
		task.setState(ComTask.State.QUEUED);
		Thread.sleep(300);	// waited in the queue; its timeout counts from its sending
		task.setState(ComTask.State.SENT);
		// 300 ms spent queued is longer than the 200 ms timeout, so true here would mean queued
		// time had been counted.
		assertFalse(task.timedOut());
		// Pointing back at progPort leaves the program connected, as the other tests need.
		SwingUtilities.invokeAndWait(() -> port.getEditor().setItem(progPort));
		click(com, "Po\u0142\u0105cz");
		connected();
	}

	@Test
	public void basicDataFromDevice() {
		// Waits for the device id and firmware revision to arrive and for the basic panel to show
		// a label and a text field holding the device name.
		waitFor(() -> Parameter.DEVICE_ID.value == 20240001L && Parameter.SYS_FIRMWARE_REVISION.value == 230
				&& find(main.mainPanel.basicOptionPanel, JLabel.class, x -> true) != null
				&& find(main.mainPanel.basicOptionPanel, javax.swing.JTextField.class, t -> t.getText().equals("ST-GDSvRF")) != null, 10000);
	}

	@Test
	public void powerSettingsEdit() throws Exception {
		select("Podstawowe");
		editRoundTrip(main.mainPanel.basicOptionPanel, "Odczytaj ustawienia", "Zmie\u0144 ustawienia");
	}

	@Test
	public void ownNumberAndVerificationMode() throws Exception {
		select("Ustawienia numeru w\u0142asnego");
		// The panel has two "Zmień" buttons: the first sets the own number through an input
		// prompt, and the second switches the verification mode after a confirmation.
		List<JButton> change = buttons(main.mainPanel.selfNumberPanel, "Zmie\u0144");
		click(change.get(0));
		answer("123456789");
		device("ParamValues");
		long mode = Parameter.MY_NUMBER_SETTINGS.value;
		click(change.get(1));
		answer();
		device("SaveSettings");
		// -1 is neither mode, so only the device's reply can satisfy 1 - mode, which is 1 when
		// mode was 0 and 0 when it was 1.
		Parameter.MY_NUMBER_SETTINGS.value = -1;
		read(Parameter.MODEM_PHONE_ID, Parameter.MY_NUMBER_SETTINGS);
		assertEquals("123456789", Parameter.MODEM_PHONE_ID.string);
		assertEquals(1 - mode, Parameter.MY_NUMBER_SETTINGS.value);
	}

	@Test
	public void recordsReadSavedClearedAndLoaded() throws Exception {
		select("Rejestrator");
		click(main.mainPanel.recordPanel, "Odczytaj rejestrator");
		waitFor(() -> Database.idxRecords.size() == 3, 30000);
		idle();
		// Records are keyed by index; with three events the last one is 3.
		Record last = Database.idxRecords.get(3L);
		assertEquals(12, last.key);
		assertEquals(5, last.data);
		assertTrue(last.crcOk());
		File streg = new File(dir, "records.streg");
		click(main.mainPanel.recordPanel, "Zapisz do pliku");
		choose(streg);
		waitFor(streg::exists, 10000);
		click(main.mainPanel.recordPanel, "Wyczy\u015b\u0107 tablic\u0119");
		waitFor(() -> Database.idxRecords.isEmpty(), 10000);
		// The file is loaded while disconnected, and the connection is restored at the end.
		click(main.mainPanel.comPanel, "Roz\u0142\u0105cz");
		waitFor(() -> !main.isConnected(), 10000);
		click(main.mainPanel.recordPanel, "Wczytaj z pliku");
		choose(streg);
		waitFor(() -> Database.idxRecords.size() == 3, 10000);
		click(main.mainPanel.comPanel, "Po\u0142\u0105cz");
		connected();
	}

	@Test
	public void inputsEdit() throws Exception {
		select("Wej\u015bcia");
		editRoundTrip(main.mainPanel.inputPanel, "Odczytaj ustawienia", "Zmie\u0144 ustawienia");
	}

	@Test
	public void outputsEditAndPictures() throws Exception {
		select("Wyj\u015bcia");
		Parameter.OUT_IMPULSDURATION1.value = 50;	// as read by Moje; not a setting of this model's outputs
		editRoundTrip(main.mainPanel.outputsPanel, "Odczytaj ustawienia", "Zmie\u0144 ustawienia");
		// Editing the outputs panel must leave OUT_IMPULSDURATION1 as it was.
		assertEquals(50, Parameter.OUT_IMPULSDURATION1.value);
		OutputImageCanvas canvas = find(main.mainPanel.outputsPanel, OutputImageCanvas.class, x -> true);
		// The canvas's private currentImage, read by reflection, must become non-null, showing a
		// picture was set.
		waitFor(() -> field(canvas, "currentImage") != null, 10000);
	}

	@Test
	public void phonesRejectBadNumberAndEdit() throws Exception {
		select("Telefony");
		click(main.mainPanel.phonesSettingsPanel, "Odczytaj ustawienia");
		// The pause and idle let the read finish before the edit dialog opens, so it shows current
		// values.
		Thread.sleep(300);
		idle();
		click(main.mainPanel.phonesSettingsPanel, "Zmie\u0144 ustawienia");
		ui.components.GenericParamEditDialog d = window(ui.components.GenericParamEditDialog.class);
		ui.components.ParamTextField phone = find(d, ui.components.ParamTextField.class,
				f -> param(f) == Parameter.MODEM_PHONE_USER_0);
		// Letters make the number invalid, so saving must bring up a message instead of closing
		// the dialog; the valid number that follows saves and closes it.
		SwingUtilities.invokeAndWait(() -> phone.setText("12ab"));
		click(d, "Zapisz zmiany");
		assertNotNull(answer());
		SwingUtilities.invokeAndWait(() -> phone.setText("+48500600700"));
		click(d, "Zapisz zmiany");
		waitFor(() -> !d.isShowing(), 30000);
		assertEquals("+48500600700", Parameter.MODEM_PHONE_USER_0.string);
	}

	@Test
	public void modemSettingsEdit() throws Exception {
		select("Ustawienia modemu");
		editRoundTrip(main.mainPanel.modemSettingsPanel, "Odczytaj ustawienia", "Zmie\u0144 ustawienia");
	}

	@Test
	public void modemStatusShown() {
		select("Stan modemu");
		long since = System.currentTimeMillis();
		// Only the tab is opened; an update time after since shows a fresh MODEM_CSQ value
		// arrived.
		waitFor(() -> Parameter.MODEM_CSQ.updateTime > since, 15000);
	}

	@Test
	public void codesWriteReadAndTerminalDefault() throws Exception {
		select("Kody zdarze\u0144");
		// This snapshot of the terminal's codes must be contained in every later read, whatever
		// extra entries those reads hold.
		Map<Integer, String> terminal = codes();
		click(main.mainPanel.codesPanel, "Zapisz do urz\u0105dzenia");
		device("SaveSettings");
		idle();
		assertTrue(CodesIO.getInfo().contains("zapisany do urz\u0105dzenia"));
		// Runs three times, with 0, 200 and 400 ms after switching away and back. Clearing the
		// events first means every code compared below comes from the device's reply.
		for (int ms = 0; ms <= 400; ms += 200) {	// a moment after the tab's settings replies
			select("Ustawienia Dialera");
			select("Kody zdarze\u0144");
			Thread.sleep(ms);
			MAIN.device.getEvents().clear();
			click(main.mainPanel.codesPanel, "Odczytaj z urz\u0105dzenia");
			device("CodesQuery 7");
			idle();
			assertTrue(codes().entrySet().containsAll(terminal.entrySet()));
		}
		MAIN.device.getEvents().clear();
		// Terminal defaults must also refill the cleared list with at least the original codes.
		click(main.mainPanel.codesPanel, "Domy\u015blne terminala");
		idle();
		assertTrue(codes().entrySet().containsAll(terminal.entrySet()));
		click(main.mainPanel.codesPanel, "Edytuj");
		ui.components.GenericParamEditDialog d = window(ui.components.GenericParamEditDialog.class);
		// Changing codes only in the terminal must be reported in the info text as modified.
		click(d, "Zmie\u0144 tylko w terminalu");
		waitFor(() -> CodesIO.getInfo().contains("zmodyfikowany"), 10000);
	}

	@Test
	public void codesBlockRoundTripAndBrokenBlockRefused() {
		Map<Integer, String> before = codes();
		// Generating then parsing must keep every code; afterwards one flipped bit in entry 100
		// must make parsing fail.
		List<Integer> block = main.codes.generateCodesBlock();
		assertTrue(main.codes.parseCodesBlock(block));
		assertTrue(codes().entrySet().containsAll(before.entrySet()));
		block.set(100, block.get(100) ^ 1);
		assertFalse(main.codes.parseCodesBlock(block));
		List<Event> events = MAIN.device.getEvents();
		try {	// codes on the base page only: the user page is empty
			// Two events each have one code on a base channel and an empty second code; the
			// finally block restores the device's own events for later tests.
			MAIN.device.setEvents(Arrays.asList(new Event(1, Arrays.asList(Channel.BASE_GPRS), null, new String[] {"RS", ""}),
					new Event(2, Arrays.asList(Channel.BASE_SMS), null, new String[] {"CF", ""})));
			assertTrue(main.codes.parseCodesBlock(main.codes.generateCodesBlock()));
			assertEquals("RS/", codes().get(1));
			assertEquals("CF/", codes().get(2));
		} finally {
			MAIN.device.setEvents(events);
		}
	}

	/**
	 * Joins each event's two code strings with "/", so key 1 with "RS" and "" maps to "RS/".
	 */
	static Map<Integer, String> codes() {
		Map<Integer, String> m = new HashMap<>();
		for (Event e : MAIN.device.getEvents()) m.put(e.getKey(), e.codes[0].getStr() + "/" + e.codes[1].getStr());
		return m;
	}

	@Test
	public void dialerEdit() throws Exception {
		select("Ustawienia Dialera");
		editRoundTrip(main.mainPanel.dialerPanel, "Odczytaj ustawienia", "Zmien ustawienia");
	}

	@Test
	public void remotesEditEraseAndLearn() throws Exception {
		select("Piloty");
		editRoundTrip(main.mainPanel.remotesPanel, "Odczytaj ustawienia", "Zmie\u0144 ustawienia");
		click(main.mainPanel.remotesPanel, "Kasuj piloty");
		device("ModemExecuteCmd 0x1108");
		idle();
		click(main.mainPanel.remotesPanel, "Wej\u015bcie w tryb nauki pilot\u00f3w");
		device("ModemExecuteCmd 0x110a");
		idle();
	}

	@Test
	public void settingsFileSavedWrittenBackAndDefaults() throws Exception {
		select("Automatyczne wgrywanie ustawie\u0144");
		Container panel = main.mainPanel.settingsAutoUpdatePanel;
		File stgns = new File(dir, "conf.stgns");
		// The device's configuration is downloaded to a file, and that same file is then uploaded
		// back.
		click(panel, "Pobierz do pliku");
		choose(stgns);
		waitFor(stgns::exists, 30000);
		idle();
		click(panel, "Wybierz plik ustawie\u0144");
		choose(stgns);
		click(panel, "Zapisz konfiguracj\u0119 do nadajnika");
		device("SaveSettings");
		idle();
		SettingsAutoUpdatePanel.SettingsAndCodesContainer c;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stgns))) {
			c = (SettingsAutoUpdatePanel.SettingsAndCodesContainer) in.readObject();
		}
		Parameter.MODEM_RETRIES_UDP.value = 50;	// the device reads back its own maximum
		// The MODEM_RETRIES_UDP entry is replaced by a new ParamKeyValue made after the parameter
		// was set to 50. Uploading this copy must fail with a communication error shown both in a
		// message and in the state label.
		c.getParams().replaceAll(p -> p.getParameter() == Parameter.MODEM_RETRIES_UDP ? new ParamKeyValue(p.getParameter()) : p);
		File other = new File(dir, "other.stgns");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
			out.writeObject(c);
		}
		click(panel, "Wybierz plik ustawie\u0144");
		choose(other);
		click(panel, "Zapisz konfiguracj\u0119 do nadajnika");
		assertTrue(answer().startsWith("B\u0142\u0105d komunikacji"));
		idle();
		assertEquals("B\u0142\u0105d komunikacji z urz\u0105dzeniem", SettingsAutoUpdatePanel.stateLabel.getText());
		click(panel, "Przywr\u00f3\u0107 domy\u015blne ustawienia nadajnika");
		device("defaults restored");
		idle();
	}

	@Test
	public void firmwarePagesSentAndWrongLengthRefused() throws Exception {
		select("Firmware");
		File bad = new File(dir, "bad.bin");
		// 8 + 1000 bytes, against 8 + 3 × 1048 for the accepted file below, is the wrong length
		// that must be refused both by UpgradeInfo directly and through the panel.
		Files.write(bad.toPath(), new byte[8 + 1000]);
		String saved = Settings.firmwareFile;
		// firmwareFile points at the bad file only around load and is put back right after, so
		// later code sees the saved path.
		Settings.firmwareFile = bad.getPath();
		UpgradeInfo info = new UpgradeInfo(main);
		info.load(0);
		Settings.firmwareFile = saved;
		assertFalse(info.loaded);
		click(main.mainPanel.upgradePanel, "Za\u0142aduj nowy firmware z pliku");
		choose(bad);
		assertTrue(answer().contains("b\u0142\u0105d podczas odczytu"));
		File fw = new File(dir, "fw.bin");
		Files.write(fw.toPath(), new byte[8 + 3 * 1048]);
		click(main.mainPanel.upgradePanel, "Za\u0142aduj nowy firmware z pliku");
		choose(fw);
		// 8 + 3 × 1048 bytes gives 3 pages and 3144 bytes received; 3144 is 3 × 1048, so the first
		// 8 bytes are not among them.
		assertEquals("exit bootloader: 3 pages, 3144 bytes received", device("exit bootloader"));
		waitFor(() -> UpgradePanel.statusLabel.getText().equals("Aktualizacja zako\u0144czona pomy\u015blnie"), 10000);
	}

	@Test
	public void deviceInfoMessageShown() {
		// Compares the message captured and answered in start().
		assertEquals("Witaj z nadajnika", infoMessage);
	}
}
