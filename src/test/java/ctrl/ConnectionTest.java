package ctrl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import rep.Parameter;
import ui.components.PasswordEditDialog;

/** Job 2's password and device-name paths, and job 4 */
public class ConnectionTest extends Rig {
	static MAIN main;

	@BeforeClass
	public static void start() throws Exception {
		startDevice("--name", "ST-GNSvEC");
		main = startProgram("ST-GNSvEC");
		connected();
	}

	@Test
	public void changedPasswordIsAskedForAndAWrongOneAskedAgain() throws Exception {
		click(main.mainPanel.basicOptionPanel, "Zmie\u0144 has\u0142o");
		PasswordEditDialog d = window(PasswordEditDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// Each lookup takes the first password field still empty, so the first call fills one
			// field and the second call fills the next.
			find(d, JPasswordField.class, f -> f.getPassword().length == 0).setText("4321");
			find(d, JPasswordField.class, f -> f.getPassword().length == 0).setText("4321");
		});
		click(d, "Zapisz zmiany");
		device("ParamValues");
		waitFor(() -> "1".equals(Parameter.PSWD_HASH_1.string), 15000);
		click(main.mainPanel.comPanel, "Roz\u0142\u0105cz");
		waitFor(() -> !main.isConnected(), 10000);
		click(main.mainPanel.comPanel, "Po\u0142\u0105cz");
		answer("123");	// shorter than a password can be: the port is closed again
		click(main.mainPanel.comPanel, "Po\u0142\u0105cz");
		// "0000" is refused by the device with AccessDenied, and the program prompts again, where
		// the new password is accepted.
		answer("0000");
		device("PacketAccessCmd -> AccessDenied");
		answer("4321");
		device("PacketAccessCmd -> Ok");
		connected();
	}

	@Test
	public void otherDeviceNameIsSavedAndRestartAsked() throws Exception {
		File dir = Files.createTempDirectory("stk").toFile();
		// startDevice points progPort at this new pair, so settings() below aims the separate
		// program at a device that reports ST-GDSvRF while the file names ST-GNSvEC.
		startDevice("--name", "ST-GDSvRF");
		File settings = new File(dir, "settings.txt");
		Files.writeString(settings.toPath(), settings("ST-GNSvEC"));
		Process program = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "ctrl.MAIN")
				.directory(dir).inheritIO().start();
		try {
			waitFor(() -> contents(settings).contains("deviceName=(String)\"ST-GDSvRF\""), 60000);
		} finally {
			program.destroy();
			settings.delete();
			for (File f : dir.listFiles()) f.delete();
			dir.delete();
		}
	}

	/**
	 * Yields "" while the file is missing or unreadable, so the polling condition above keeps
	 * waiting instead of throwing.
	 */
	static String contents(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
