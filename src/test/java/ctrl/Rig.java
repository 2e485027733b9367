package ctrl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import rep.Parameter;
import ui.components.GenericParamEditDialog;
import ui.components.ParamTextField;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.AfterClass;

/** Test rig for the job tests, which extend it: socat pty pair, the device stand-in, the program started as MAIN.main does,
 *  its dialogs answered, and all of it closed after each test and class. */
public class Rig {
	public static final Path WORK = Paths.get("").toAbsolutePath();
	public static final List<String> deviceOut = Collections.synchronizedList(new ArrayList<String>());
	static final List<Process> processes = new ArrayList<>();
	public static String progPort;

	/** The stand-in on the device end of a fresh pty pair; progPort is the program's end. */
	public static void startDevice(String... opts) throws Exception {
		// Unique per run and per pair: the pid plus the count of started processes, e.g.
		// /tmp/stk-4242-0-prog.
		String base = "/tmp/stk-" + ProcessHandle.current().pid() + "-" + processes.size();
		progPort = base + "-prog";
		// raw and echo=0 so bytes pass through unchanged and nothing sent is echoed back.
		start("socat", "pty,raw,echo=0,link=" + progPort, "pty,raw,echo=0,link=" + base + "-dev");
		waitFor(() -> new File(base + "-dev").exists(), 5000);
		standIn(join(opts, "--serial", base + "-dev"));
	}

	public static void standIn(String... opts) throws Exception {
		start(join(opts, "java", "-cp", System.getProperty("java.class.path"),
				System.getProperty("basedir") + "/stubs/DeviceStandIn.java"));
	}

	/**
	 * Head first, then tail: join({a}, x, y) gives {x, y, a}.
	 */
	static String[] join(String[] tail, String... head) {
		List<String> l = new ArrayList<>(Arrays.asList(head));
		l.addAll(Arrays.asList(tail));
		return l.toArray(new String[0]);
	}

	public static Process start(String... cmd) throws Exception {
		// stderr is merged so one reader drains all output; a child whose pipe is not drained can
		// block.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) {
					deviceOut.add(line);
					System.out.println("DEV " + line);
				}
			} catch (Exception e) {}
		});
		// Daemon, so a reader blocked on a live process does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return p;
	}

	/** settings.txt with the pty's port and the device name, then MAIN.main as a user starts it */
	public static MAIN startProgram(String deviceName, String... args) throws Exception {
		return startWith(settings(deviceName), args);
	}

	public static String settings(String deviceName) {
		return "comPort=(String)\"" + progPort + "\"\ndeviceName=(String)\"" + deviceName + "\"\n";
	}

	public static MAIN startWith(String settings, String... args) throws Exception {
		// MAIN.main reads settings.txt from the working directory, so the file is written first.
		Files.writeString(WORK.resolve("settings.txt"), settings);
		MAIN.main(args);
		waitFor(() -> MAIN.get() != null && MAIN.get().codes != null, 30000);
		return MAIN.get();
	}

	@After
	public void closeLeftDialogs() throws Exception {
		closeDialogs();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		for (Process p : processes) p.destroy();
		for (String f : new String[] {"settings.txt", "log.txt"}) Files.deleteIfExists(WORK.resolve(f));
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// An AssertionError, so a timeout fails the test like any assertion.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
	}

	public static void connected() {
		// Both the link and the communication flag must be up.
		waitFor(() -> MAIN.get().isConnected() && MAIN.get().comOk, 30000);
	}

	/**
	 * Size of deviceOut at the last click; device() only searches lines added after it.
	 */
	static int mark;

	/** Waits for the stand-in to print a line containing text, since the last click */
	public static String device(String text) {
		// Copied so a click made during the wait does not move the start.
		int from = mark;
		String[] found = new String[1];
		waitFor(() -> {
			// A synchronized list must be locked while iterating, as the reader threads keep
			// appending.
			synchronized (deviceOut) {
				for (int i = from; i < deviceOut.size(); i++)
					if (deviceOut.get(i).contains(text)) { found[0] = deviceOut.get(i); return true; }
			}
			return false;
		}, 30000);
		return found[0];
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> cls, Predicate<T> p) {
		for (Component c : root.getComponents()) {
			if (cls.isInstance(c) && p.test((T) c)) return (T) c;
			if (c instanceof Container) {
				T t = find((Container) c, cls, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Clicks, once it is enabled and later on the EDT, the button with this text inside root */
	public static void click(Container root, String text) {
		AbstractButton[] b = new AbstractButton[1];
		// A showing button first; otherwise, while root itself is off screen, any button with this
		// text.
		waitFor(() -> (b[0] = find(root, AbstractButton.class, x -> text.equals(x.getText()) && x.isShowing())) != null
				|| (b[0] = find(root, AbstractButton.class, x -> text.equals(x.getText()) && !root.isShowing())) != null, 15000);
		click(b[0]);
	}

	public static void click(AbstractButton button) {
		waitFor(button::isEnabled, 15000);
		// Set before the click so every line the click causes comes after the mark.
		mark = deviceOut.size();
		// invokeLater, so a modal dialog opened by the click does not block the test thread.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** The showing dialog holding a component of this class */
	public static <T extends Component> T showing(Class<T> cls) {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && (found[0] = find((Container) w, cls, x -> true)) != null) return true;
			return false;
		}, 30000);
		return cls.cast(found[0]);
	}

	/** Answers the next option pane with its first button, typing text where it asks for input; returns its message */
	public static String answer(String text) throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		// Read before the click closes the pane.
		String message = String.valueOf(pane.getMessage());
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = find(pane, JTextField.class, x -> true);
			if (field != null) field.setText(text);
			find(pane, JButton.class, x -> true).doClick();
		});
		return message;
	}

	public static String answer() throws Exception {
		// For panes that only inform; a text field, if any, gets null.
		return answer(null);
	}

	/** Picks the file in the next file chooser */
	public static void choose(File file) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** The showing window of this class */
	public static <T extends Window> T window(Class<T> cls) {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && cls.isInstance(w)) { found[0] = w; return true; }
			return false;
		}, 30000);
		return cls.cast(found[0]);
	}

	public static void select(String tab) {
		JTabbedPane tabs = MAIN.get().mainPanel.tabs;
		try {
			SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab(tab)));
		} catch (Exception e) { throw new AssertionError(e); }
	}

	public static List<JButton> buttons(Container root, String text) {
		List<JButton> l = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) l.add((JButton) c);
			if (c instanceof Container) l.addAll(buttons((Container) c, text));
		}
		return l;
	}

	public static Object field(Object o, String name) {
		// Walks up the superclasses, so a private field declared in a parent is found too.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) { throw new AssertionError(e); }
		throw new AssertionError("no field " + name);
	}

	public static Parameter param(ParamTextField f) {
		return (Parameter) field(f, "parameter");
	}

	/** As a user: read the panel's settings, then its edit dialog: a number (else text) field changed,
	 *  saved (write, save, read back) and shown again equal */
	public static Parameter editRoundTrip(Container panel, String read, String edit) throws Exception {
		long t0 = System.currentTimeMillis();
		click(panel, read);
		// A short pause before idle, which only waits while a modal dialog is showing.
		Thread.sleep(300);
		idle();
		click(panel, edit);
		GenericParamEditDialog d = window(GenericParamEditDialog.class);
		try {
			ParamTextField f = candidate(d, t0);
			Parameter p = param(f);
			// Text alternates between two values; numbers step up by one and wrap to min at max,
			// e.g. 5 with max 10 gives 6, and 10 gives min.
			String text = p.type == Parameter.Type.STRING ? (p.string.equals("123456") ? "654321" : "123456") : shownAs(p, p.value < p.max ? p.value + 1 : p.min);
			final ParamTextField field = f;
			SwingUtilities.invokeAndWait(() -> field.setText(text));
			click(d, "Zapisz zmiany");
			waitFor(() -> !d.isShowing(), 30000);
			// After the save and the read-back, the parameter must show the typed text.
			assertEquals(p.name(), text, p.valueToString());
			return p;
		} finally {
			// Disposed even on failure so the next test does not meet this dialog.
			SwingUtilities.invokeLater(d::dispose);
		}
	}

	static String shownAs(Parameter p, long v) {
		// Borrows the parameter to format v, then puts its value back.
		long old = p.value;
		p.value = v;
		String s = p.valueToString();
		p.value = old;
		return s;
	}

	/** A writable field of a plain number, else of text */
	static ParamTextField candidate(Container c, long readSince) {
		List<Parameter.EditType> plain = Arrays.asList(Parameter.EditType.none, Parameter.EditType.div10,
				Parameter.EditType.div100, Parameter.EditType.div1000);
		// Number fields first; a text field only if no number field qualifies.
		for (boolean string : new boolean[] {false, true}) {
			ParamTextField f = find(c, ParamTextField.class, x -> {
				Parameter p = param(x);
				// Only parameters the read just refreshed, so the starting value is the device's;
				// a range over 2 leaves room for the step.
				return x.isShowing() && x.isEnabled() && p != null && !p.readOnly && p.updateTime > readSince
						&& (p.type == Parameter.Type.STRING) == string && p.type != Parameter.Type.BOOL
						&& plain.contains(p.editType) && p.max - p.min > 2;
			});
			if (f != null) return f;
		}
		return null;
	}

	/** Closes what a test left open */
	public static void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane o = find((Container) w, JOptionPane.class, x -> true);
					System.out.println("LEFT OPEN: " + ((JDialog) w).getTitle() + " " + (o == null ? "" : o.getMessage()));
					w.dispose();
				}
		});
	}

	/** Reads these parameters from the device (a task the program's queue never drops) */
	public static void read(Parameter... params) throws Exception {
		util.Common.executeTask(new ctrl.tasks.ComParamTask(new ArrayList<>(Arrays.asList(params)), false));
	}

	/** Waits until no modal dialog is showing */
	public static void idle() throws InterruptedException {
		// Lets a dialog opened by the last click appear before the check starts.
		Thread.sleep(500);
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).isModal()) return false;
			return true;
		}, 60000);
	}
}
