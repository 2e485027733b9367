/*
 * With -onlyProgramming the tab pane is hidden and only the settings upload panel shows. The test
 * serializes a .stgns container holding firmware 230, MODEM_RETRIES_UDP set to 7, the current
 * codes block and the model name. It uploads that file through the panel, then reads the parameter
 * back from the device expecting 7. The temporary file is deleted in the finally block.
 */
package ctrl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import rep.ParamKeyValue;
import rep.Parameter;
import ui.SettingsAutoUpdatePanel.SettingsAndCodesContainer;

/** Job 21: -onlyProgramming shows only the settings upload panel, and it works */
public class OnlyProgrammingTest extends Rig {
	static MAIN main;

	@BeforeClass
	public static void start() throws Exception {
		startDevice("--name", "ST-GNSvEC");
		main = startProgram("ST-GNSvEC", "-onlyProgramming");
		connected();
	}

	@Test
	public void onlySettingsPanelAndItWorks() throws Exception {
		assertFalse(main.mainPanel.tabs.isShowing());
		assertTrue(main.mainPanel.settingsAutoUpdatePanel.isShowing());
		File stgns = File.createTempFile("conf", ".stgns");
		Parameter.MODEM_RETRIES_UDP.value = 7;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stgns))) {
			out.writeObject(new SettingsAndCodesContainer(230, new ArrayList<>(List.of(new ParamKeyValue(Parameter.MODEM_RETRIES_UDP))),
					main.codes.generateCodesBlock(), "ST-GNSvEC"));
		}
		try {
			click(main.mainPanel.settingsAutoUpdatePanel, "Wybierz plik ustawie\u0144");
			choose(stgns);
			click(main.mainPanel.settingsAutoUpdatePanel, "Zapisz konfiguracj\u0119 do nadajnika");
			device("SaveSettings");
			// Waits for the upload's modal dialogs to close before the read is queued.
			idle();
			// Zeroing the local value first means only the device's reply can bring 7 back.
			Parameter.MODEM_RETRIES_UDP.value = 0;
			read(Parameter.MODEM_RETRIES_UDP);
			assertEquals(7, Parameter.MODEM_RETRIES_UDP.value);
		} finally {
			stgns.delete();
		}
	}
}
