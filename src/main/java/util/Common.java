/*
 * Static helpers shared across a Swing client that drives a device through MAIN.getComEngine():
 * colours and borders, dialogs, recursive enabling and filling of components, text-to-number
 * parsing and formatting, little-endian byte packing, a CRC-16 step and reflection that gathers
 * fields by type. The task helpers queue a ComTask on the engine and block the calling thread,
 * polling its state until RESP_OK or a timeout, some over several attempts, and throw a plain
 * Exception on failure. readParamList and writeParamList split parameter lists into batches of ten
 * and run them one by one through executeTask, and verifyParameters reads a list back and compares
 * it. The static flags out1jamming and out2jamming link writeParamList to verifyParameters, so a
 * verification is expected to follow the write it checks.
 */
package util;

import com.google.common.primitives.Bytes;

import ctrl.MAIN;
import ctrl.tasks.ComCodesTask;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComRecordTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;

import rep.ParamKeyValue;
import rep.Parameter;

import ui.COMPortPanel;

import util.logger.Logger;

public final class Common {

    public enum MCU {
        Unknown, ATmega128, ATmega1280, ATmega2561
    }

    public enum Protocol {
        Unknown, Bazyl, Smok
    }

    /**
     * Throwing here blocks instantiation even through reflection, so Common is used only through
     * its static members.
     */
    private Common() {
        throw new AssertionError();
    }

    public static final Color colorRed = new Color(0xDF0000);
    public static final Color colorGreen = new Color(0x008800);
    public static final Color colorBlue = new Color(0x0000ef);
    public static final Color colorPurple = new Color(0x8800EF);
    public static final Color colorOrange = new Color(0xEE8800);
    public static final Color colorYellow = new Color(0xDDCC00);
    public static final Color colorMagenta = new Color(0xBB00BB);
    public static final Color colorCyan = new Color(0x00BBBB);
    public static final Color colorUpgradeInfo = Color.getHSBColor(0.09f, 1f, 0.85f);
    public static final Color colorComOut = Color.getHSBColor(0.46f, 1f, 0.80f);
    public static final Color colorComIn = Color.getHSBColor(0.56f, 1f, 0.80f);
    public static final Color colorTCPOut = Color.getHSBColor(0.78f, 0.8f, 0.6f);
    public static final Color colorTCPIn = Color.getHSBColor(0.84f, 0.8f, 0.7f);
    public static final Color colorGreenBackground = Color.getHSBColor(0.36f, 0.7f, 1f);
    public static final Color colorRedBackground = Color.getHSBColor(0f, 0.7f, 1f);
    public static final Color colorRedCellBackground = Color.getHSBColor(0f, 0.5f, 1f);
    public static final Color colorYellowBackground = Color.getHSBColor(0.2f, 0.7f, 1f);
    public static final Color colorError = Color.RED;


    public static final Border BORDER_EMPTY = BorderFactory.createEmptyBorder();
    public static final Border TEST_BORDER = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * Turns the given pixel counts into negative top and bottom insets of an empty border, with
     * left and right at zero; NegativeBorder(3, 2) gives insets (-3, 0, -2, 0).
     */
    public static Border NegativeBorder(int up, int down){
	return BorderFactory.createEmptyBorder(-up, 0, -down, 0);
    }

    /**
     * Evaluated once when Common is loaded, so every reader in one run sees the same stamp; see
     * getRunTimeId for its layout.
     */
    public static final long runDateId = getRunTimeId();




    /**
     * The label sits in the CENTER slot of a BorderLayout, so the panel can stretch to fill
     * whatever space it is given.
     */
    public static JPanel newBoxFiller(String txt) {
	JPanel p = new JPanel(new BorderLayout());
	p.add(new JLabel(txt), BorderLayout.CENTER);
	return p;
    }

    public static Border createDefaultBorder(String title) {
	// The outer zero-width empty border adds nothing; the inner pair leaves 2 pixels left and
	// right and 5 below between the titled frame and its content.
	return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
						BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
										BorderFactory.createEmptyBorder(0, 2, 5, 2)));
    }




    /**
     * Two passes: the first finds the widest preferred width, the second gives every component
     * that width and the fixed height h; widths 40, 65 and 50 with h 20 leave all three at 65x20.
     * An empty list returns width 0.
     */
    public static Dimension syncWidth(List<? extends Component> list, int h) {
	Dimension d = new Dimension(0, h);
	for (Component c : list)
	    d.width = Math.max(d.width, c.getPreferredSize().width);
	for (Component c : list)
	    c.setPreferredSize(d);
	return d;
    }

    public static class BufWr extends BufferedWriter {
	public BufWr(Writer out) {
	    super(out);
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // CRC-16 (reflected polynomial 0xA001), one byte per call
    ///////////////////////////////////////////////////////////////////////////
    public static long calcCrc16(long c, int b) {
	// One step of the reflected CRC-16: the caller feeds the previous result back in for each next
	// byte, starting from its own seed. The byte is masked to 8 bits so negative Java bytes work,
	// and each of the 8 rounds shifts right and XORs 0xa001 when the bit shifted out was 1.
	c ^= b & 0xff;
	for (int j = 0; j < 8; j++)
	    if ((c & 1) != 0)
		c = (c >> 1) ^ 0xa001;
	    else
		c >>= 1;
	return c;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JFileChooser common routines
    ///////////////////////////////////////////////////////////////////////////
    public static class CustomFileFilter extends FileFilter {
	// Accept only files (no directories) with the chosen extension.
	private String ext;
	private String caption;
	public CustomFileFilter(String extension, String caption) {
	    ext = extension;
	    this.caption = caption;
	}

	@Override
	public boolean accept(File f) {
	    // A plain case-sensitive suffix test, with the dot added here to the stored extension: ext
	    // "txt" accepts "a.txt" but not "a.TXT" or "atxt".
	    if (!f.isDirectory() && f.getName().endsWith('.' + ext))
		return true;
	    return false;
	}

	@Override
	public String getDescription() {
	    return caption;
	}

	public String getDefaultExt() {
	    return ext;
	}
    }



    /**
     * subDir is appended straight to the user.dir path, so it needs its own leading separator, as
     * in "/export"; a null subDir yields a path ending in "null".
     */
    public static JFileChooser setChooserOptions(	String title,
							String subDir,
							FileFilter extFilter,
							JFileChooser chooser) {
	// With null a new chooser is made; otherwise the given one is reconfigured and returned,
	// keeping its other settings.
	if(chooser == null) chooser = new JFileChooser();
	chooser.setCurrentDirectory(new File(System.getProperty("user.dir") + subDir));
	//*** Do not show hidden files:
	chooser.setFileHidingEnabled(true);
	if (title != null) chooser.setDialogTitle(title);
	if (extFilter != null) chooser.setFileFilter(extFilter);
	return chooser;
    }

    public static JFileChooser openDialog(JFileChooser chooser){
	if(chooser == null) chooser = new JFileChooser();
	chooser.setApproveButtonText("Open");
	// The approve or cancel code returned by showOpenDialog is dropped, so only the chooser's own
	// state after the modal dialog closes reflects the outcome.
	chooser.showOpenDialog(MAIN.frame);
	return chooser;
    }

    public static boolean confirmOverwrite(File f) {
	int res = JOptionPane.showConfirmDialog(MAIN.frame,
		"Plik " + f.getAbsolutePath() + " ju" + (char)0x17c + " istnieje nadpisa" + (char)0x107 + " go?",
		"Nadpisa" + (char)0x107 + "?",
		JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
	// showConfirmDialog returns 0 (OK_OPTION) only for OK; Cancel, closing the window or any other
	// result counts as no.
	if (res == 0) return true;
	return false;
    }

    public static final void errorMsgDialog(String title, String caption) {
	// The caption is logged through XPrintF before the modal dialog blocks, so the message is
	// recorded before the user reacts.
	XPrintF.xeprintfn(caption);
	JOptionPane.showMessageDialog(MAIN.frame, caption, title, JOptionPane.ERROR_MESSAGE);
    }

    public static final void infoMsgDialog(String title, String caption, final Color c, String marker) {
	// Same order as errorMsgDialog, but the log entry carries the given colour and marker; the
	// two-argument form passes null and an empty marker.
	XPrintF.xtprintfn(true, marker, c, caption);
	JOptionPane.showMessageDialog(MAIN.frame, caption, title, JOptionPane.INFORMATION_MESSAGE);
    }
    public static final void infoMsgDialog(String title, String caption) {
	infoMsgDialog(title, caption, null, "");
    }

    public static final String passwordDialog(final String caption){
	final JPanel panel = new JPanel();
	final JPasswordField passwordField = new JPasswordField(10);
	panel.add(new JLabel("Hasło:"));
	panel.add(passwordField);
	// Overriding selectInitialValue puts keyboard focus into the password field when the dialog
	// opens.
	JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
	    @Override
	    public void selectInitialValue() {
		passwordField.requestFocusInWindow();
	    }
	};
	// caption becomes the dialog title; setVisible blocks until the dialog closes.
	pane.createDialog(null, caption).setVisible(true);
	// Passwords shorter than 4 or longer than 32 characters give null, so callers must treat null
	// as rejected input.
	if(passwordField.getPassword().length < 4 || passwordField.getPassword().length > 32) return null;
	return new String(passwordField.getPassword());
    }



    ///////////////////////////////////////////////////////////////////////////
    // Mapping long number to HEX one
    ///////////////////////////////////////////////////////////////////////////
    private static boolean out1jamming = false;
    /**
     * These flags carry state from writeParamList to verifyParameters: a write sets one when it
     * sent type 0 instead of the requested output type, and the next verification clears it after
     * excusing one mismatch on that output.
     */
    private static boolean out2jamming = false;

    /**
     * Puts each of the four lowest decimal digits of v into its own hex nibble, so the hex form
     * reads like the decimal: xH(1234) = 0x1234, xH(59) = 0x59; higher digits are dropped, so
     * xH(12345) = 0x2345.
     */
    public static long xH(long v) {
	int i = 4;
	long res = 0;
	long mod = 10000;
	while (i-- > 0) {
	    long div = mod / 10;
	    // (v % mod) / div isolates one digit as mod steps 10000, 1000, 100, 10, and i*4 places it
	    // from the highest nibble down.
	    res |= ((v % mod) / div & 0xf) << (i * 4);
	    mod = div;
	}
	return res;
    }

    public static long getRunTimeId() {
	Calendar calendar = Time.getCal();
	calendar.getTime();

	long y = calendar.get(Calendar.YEAR);
	long m = calendar.get(Calendar.MONTH) + 1;
	long d = calendar.get(Calendar.DAY_OF_MONTH);
	long h = calendar.get(Calendar.HOUR_OF_DAY);
	long mi = calendar.get(Calendar.MINUTE);
	long s = calendar.get(Calendar.SECOND);
	// Year, month, day, hour, minute and second go as digit nibbles to bits 40, 32, 24, 16, 8 and
	// 0, so the hex stamp reads like the date; Calendar.MONTH is 0-based, hence the +1.
	long id = (xH(y) << 40) | (xH(m) << 32) | (xH(d) << 24) | (xH(h) << 16) | (xH(mi) << 8) | (xH(s));
	// Keeps the low 56 bits; the year's four digit nibbles end at bit 55, so a stamp built above
	// passes through unchanged.
	id &= 0xffffffffffffffL;
	XPrintF.xprintfn("Run date: %d-%d-%d %d:%d:%d -> 0x%016xL",
		y, m, d, h, mi, s, id);
	return id;
    }

    static public void setEditableForAllTextFields(final boolean state, final Container con) {
	Runnable r = new Runnable() {
	    @Override
	    public void run() {
		// Recurses into every nested Container, so text fields at any depth change;
		// JPasswordField, being a JTextField, is included.
		for (Component com : con.getComponents()) {
		    if (com instanceof JTextField) {
			((JTextField) com).setEditable(state);
		    }
		    else if (com instanceof Container)
			setEditableForAllTextFields(state, (Container) com);
		}
	    }
	};
	// Runs at once on the Swing event thread, otherwise queues it, so the call may return before
	// the fields change; recursive calls run inside r and take the direct path.
	if (SwingUtilities.isEventDispatchThread())
	    r.run();
	else SwingUtilities.invokeLater(r);
    }

    static public void setEnabledForAllButtons(final boolean state, final Container con) {
	Runnable r = new Runnable() {
	    @Override
	    public void run() {
		for (Component com : con.getComponents()) {
		    if (com instanceof JButton) {
			((JButton) com).setEnabled(state);
		    }
		    else if (com instanceof JCheckBox) {
			((JCheckBox) com).setEnabled(state);
		    }
		    else if (com instanceof JToggleButton) {
			((JToggleButton) com).setEnabled(state);
		    }
		    else if ((com instanceof Container) && !(com instanceof COMPortPanel))
			setEnabledForAllButtons(state, (Container) com);
		}
	    }
	};
	if (SwingUtilities.isEventDispatchThread())
	    r.run();
	else SwingUtilities.invokeLater(r);
    }

    /**
     * Replaces the text of every text field at any depth; passing "" clears a whole form.
     */
    static public void setTextForAllTextFields(final String text, final Container con) {
	Runnable r = new Runnable() {
	    @Override
	    public void run() {
		for (Component com : con.getComponents()) {
		    if (com instanceof JTextField) {
			((JTextField) com).setText(text);
		    }
		    else if (com instanceof Container)
			setTextForAllTextFields(text, (Container) com);
		}
	    }
	};
	if (SwingUtilities.isEventDispatchThread())
	    r.run();
	else SwingUtilities.invokeLater(r);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Primitives handling for data structures
    ///////////////////////////////////////////////////////////////////////////
    public static void putByte(long value, byte[] bytes, int pos) {
	// Only the low 8 bits of value are stored.
	bytes[pos] = (byte) (value & 0xff);
    }

    public static long buildByte(byte[] bytes, int pos) {
	// Returns the byte unsigned, 0..255, so 0xFF reads as 255 rather than -1.
	return (bytes[pos] & 0xffL) & 0xffffffffL;
    }

    /**
     * Four bytes little-endian, lowest first: 0x12345678 at pos 0 gives 78 56 34 12; pos+3 must
     * lie within the array.
     */
    public static void putLong(long value, byte[] bytes, int pos) {
	for (int j = 0; j < 32; j += 8) {
	    bytes[pos++] = (byte) ((value >> j) & 0xff);
	}
    }

    /**
     * Two bytes little-endian: 0x1234 gives 34 12.
     */
    public static void putWord(long value, byte[] bytes, int pos) {
	for (int j = 0; j < 16; j += 8) {
	    bytes[pos++] = (byte) ((value >> j) & 0xff);
	}
    }

    /**
     * Inverse of putLong: reads pos..pos+3 as unsigned little-endian, giving 0..0xFFFFFFFF, never
     * negative.
     */
    public static long buildLong(byte[] bytes, int pos) {
	long result = 0;
	for (int j = 0; j < 4; j++) {
	    result |= (((bytes[pos + j] & 0xffL) << (j * 8))) & 0xffffffffL;
	}
	return result;
    }

    /**
     * Inverse of putWord, giving 0..0xFFFF.
     */
    public static long buildWord(byte[] bytes, int pos) {
	long result = 0;
	for (int j = 0; j < 2; j++) {
	    result |= (((bytes[pos + j] & 0xffL) << (j * 8))) & 0xffffffffL;
	}
	return result;
    }

    public static long buildLong(List<Integer> raw) {
	return buildLong(raw, 0);
    }

    public static long buildLong(List<Integer> raw, int idx) {
	// Same little-endian order over a list of byte values, each masked to 8 bits; the list needs
	// at least idx+4 entries, and idx++ only moves the local copy.
	long a = raw.get(idx++) & 0xffL;
	long b = (raw.get(idx++) & 0xffL) << 8;
	long c = (raw.get(idx++) & 0xffL) << 16;
	long d = (raw.get(idx++) & 0xffL) << 24;
	return a | b | c | d;
    }

    public static long buildWord(List<Integer> raw, int idx) {
	long a = raw.get(idx++) & 0xff;
	long b = (raw.get(idx++) & 0xff) << 8;
	return a | b;
    }

    /**
     * Inverse of buildLong(List): four entries, low byte first, each 0..255; bits above 31 of val
     * are ignored.
     */
    public static List<Integer> breakLong(long val) {
	List<Integer> data = new ArrayList<>();
	data.add((int) (val & 0xff));
	data.add((int) ((val >> 8) & 0xff));
	data.add((int) ((val >> 16) & 0xff));
	data.add((int) ((val >> 24) & 0xff));
	return data;
    }

    public static long parseFreq(String s, double def) {
	// Accepts a decimal comma and scales by one million: "1,5" gives 1500000; unparsable text
	// falls back to def, which is scaled too, so def 2.0 gives 2000000.
	s = s.replace(',', '.');
	double d = def;
	try {
	    d = Double.parseDouble(s);
	}
	catch (NumberFormatException nfe) {
	}
	// The cast truncates toward zero, dropping anything below the sixth decimal place.
	long l = (long) (d * 1e6);
	return l;
    }

    // Two characters packed into 16 bits; missing characters are padded with '#'.
    public static long parseCode(String s) {
	// First character goes to the high byte, second to the low; 0x2323 is two '#' characters. "A"
	// gives 0x4123, "AB" 0x4142, and "ABC" also 0x4142 as later characters are ignored.
	switch (s.length()) {
	    case 0:
		return 0x2323;
	    case 1:
		return (s.charAt(0) << 8) | '#';
	    default:
		int c1 = s.charAt(0);
		int c2 = s.charAt(1);
		return (c1 << 8) | c2;
	}
    }

    public static String ipFormat(long ip) {
	return String.format("%d.%d.%d.%d",
		(ip & 0xff),
		(ip >> 8) & 0xff,
		(ip >> 16) & 0xff,
		(ip >> 24) & 0xff
	);
    }

    /**
     * 3723 gives "01:02:03"; hours do not wrap at 24, so 90000 gives "25:00:00".
     */
    public static String hmsFormat(long time) {
	int h = (int) (time / 3600);
	int m = (int) (time % 3600 / 60);
	int s = (int) (time % 60);
	return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * 125 gives "02:05"; minutes are not capped, so 6000 gives "100:00".
     */
    public static String msFormat(long time) {
	int m = (int) (time / 60);
	int s = (int) (time % 60);
	return String.format("%02d:%02d", m, s);
    }

    public static String timeDateFormat(long time, boolean zeroInvalid) {
	// With zeroInvalid set, 0 shows as "--"; otherwise 0 goes to Time.sec2TimeDate like any other
	// value.
	return zeroInvalid && (time == 0) ? "--" : Time.sec2TimeDate(time);
    }

    public static long parseHMS(String s) {
	long sec = 0;
	String[] sa = s.split(":");
	if (sa == null || sa.length == 0) return 0;
	// Only the last three parts count: "1:2:3:4" keeps "2:3:4".
	if (sa.length > 3) sa = Arrays.copyOfRange(sa, sa.length - 3, sa.length);
	int len = Math.min(3, sa.length);
	int[] w = { 3600, 60, 1};

	// Weights align from the right, the first part using w[3 - len]: one part is seconds, two are
	// minutes and seconds, three are hours, minutes, seconds. "1:02:03" gives 3723, "5:30" gives
	// 330, "45" gives 45; non-numeric parts and "" count as 0.
	if (len > 0) sec += parseLong(sa[0]) * w[3 - len];
	if (len > 1) sec += parseLong(sa[1]) * w[4 - len];
	if (len > 2) sec += parseLong(sa[2]) * w[5 - len];
	return sec;
    }

    // Low word holds the PIN, high word its bitwise complement.
    public static long parsePIN(String s) {
	long pin = 0;
	while (s.length() < 4) s = s + '0';
	pin = parseLong(s);
	// Values outside 0..9999, such as negatives or five digits, become 0xFFFF; unparsable text
	// parses to 0 and stays 0.
	if (pin < 0 || pin > 9999) pin = 0xffff;
	// "12" gives 1200 = 0x04B0 and so 0xFB4F04B0; the out-of-range 0xFFFF gives 0x0000FFFF.
	pin = ((~(pin << 16)) & 0xffff0000L) | (pin & 0xffffL);
	XPrintF.xprintfn("pin: %08x", pin);
	return pin;
    }

    /**
     * Same padding and range rule as parsePIN but returns the bare PIN without the complement
     * word; the log shows "?" for the 0xFFFF case.
     */
    public static long parsePINOld(String s) {
	long pin = 0;
	while (s.length() < 4) s = s + '0';
	pin = parseLong(s);
	if (pin < 0 || pin > 9999) pin = 0xffff;
	XPrintF.xprintfn(pin > 9999 ? "?" : String.format("pin: %04d", pin));
	return pin;
    }

    public static double parseDouble(String s) {
	// Accepts a decimal comma; unparsable text gives 0.
	s = s.replaceAll(",", ".");
	double f = 0;
	try {
	    f = new Double(s);
	}
	catch (NumberFormatException ne) {
	}
	return f;
    }

    public static long parseIP(String s) {
	s = s.replace(',', '.');
	String[] a = s.split("\\.");
	if (a.length != 4) return 0;
	long res = 0xffffffffL & (((Integer.parseInt(a[0]) & 0xff) << 0)
		| ((Integer.parseInt(a[1]) & 0xff) << 8)
		| ((Integer.parseInt(a[2]) & 0xff) << 16)
		| ((Integer.parseInt(a[3]) & 0xff) << 24));
	return res;
    }

    /**
     * Empty, non-numeric, null or overflowing input all give 0, so 0 also stands for failure.
     */
    public static long parseLong(String s) {
	long l = 0;
	try {
	    l = Long.parseLong(s);
	}
	catch (NumberFormatException ne) {
	}
	return l;
    }

    /**
     * Bare hex digits only: "ff" gives 255, while "0x10" gives 0 because the prefix is not
     * accepted.
     */
    public static long parseHex(String s) {
	long l = 0;
	try {
	    l = Long.parseLong(s, 16);
	}
	catch (NumberFormatException ne) {
	}
	return l;
    }

    /**
     * Runs r immediately on the Swing event thread, otherwise queues it with invokeLater.
     */
    public static void runOnEDT(Runnable r) {
	if (SwingUtilities.isEventDispatchThread())
	    r.run();
	else SwingUtilities.invokeLater(r);
    }

    ///////////////////////////////////////////////////////////////////////////
    // default interfaces
    ///////////////////////////////////////////////////////////////////////////
    public interface Listener {
	/**
	 * src, group and value are plain Objects; their meaning is agreed between each Observable and
	 * its listeners.
	 */
	public void stateChanged(Object src, Object group, Object value);
    }

    public interface Observable {
	public Object addListener(Listener l);
	public void removeListener(Listener l);
    }

    ///////////////////////////////////////////////////////////////////////////
    // collections processing with reflections
    ///////////////////////////////////////////////////////////////////////////
    static<T> void fromArrayToCollection(T[] a, Collection<T> c) {
	for (T o : a) {
	    c.add(o);
	}
    }

    public static <T> List<T> getMembers(List<T> memberList, Object object, String prefix) {
	// Only fields declared on the object's own class are seen; a field qualifies when its declared
	// type is exactly memberList's runtime class, such as ArrayList, and the field's own value is
	// appended.
	for (final Field field : object.getClass().getDeclaredFields()) {
	    try {
		// A null or empty prefix turns the name filter off.
		if ((prefix != null) && (prefix.length() > 0) && !field.getName().startsWith(prefix)) {
		    continue;
		}
		else {
		    Class c = field.getType();
		    if (c == memberList.getClass()) {
			memberList.add((T) field.get(object));
		    }
		}
	    }
	    catch (IllegalArgumentException | IllegalAccessException e) {
		// Fields that cannot be read raise IllegalAccessException, which is printed and the field
		// skipped.
		XPrintF.xprintfn("Exception when reflecting on object ", object.toString());
		e.printStackTrace();
	    }
	}
	return memberList;
    }

    public static <T> List<T> buildAllActions(Class<?> cls) {
	return buildAllActions(cls, null);
    }

    public static <T> List<T> buildAllActions(Class<?> cls, String prefix) {
	List<T> memberList = new ArrayList<>();
	try {
	    // cls must declare a field named "allActions"; the first type argument of its generic
	    // type, such as X in List<X>, selects which static fields are collected. Without that
	    // field, or on SecurityException, the result is null.
	    final Field targetList = cls.getDeclaredField("allActions");
	    ParameterizedType targetType = (ParameterizedType) targetList.getGenericType();
	    if (targetType.getActualTypeArguments().length < 1) {
		return null;
	    }
	    Type genType = targetType.getActualTypeArguments()[0];

	    for (final Field field : cls.getDeclaredFields()) {
		try {
		    // Only static fields are read, through field.get(null).
		    if (!Modifier.isStatic(field.getModifiers())) {
			continue;
		    }
		    if ((prefix != null) && (prefix.length() > 0) && !field.getName().startsWith(prefix)) {
			continue;
		    }
		    else {
			Class c = field.getType();
			// Types must match exactly, so fields of a subtype are not collected; order follows
			// getDeclaredFields, which Java does not specify.
			if (c == genType) {
			    memberList.add((T) field.get(null));
			}
		    }
		}
		catch (IllegalArgumentException | IllegalAccessException e) {
		    e.printStackTrace();
		}
	    }
	}
	catch (SecurityException | NoSuchFieldException e1) {
	    return null;
	}
	return memberList;
    }

    ///////////////////////////////////////////////////////////////////////////
    // COM task processing
    ///////////////////////////////////////////////////////////////////////////
    public static Charset defCharset = Charset.defaultCharset();

    public static List<Integer> bitesForString(String str) {
	List<Integer> bites = new ArrayList<>(str.length());
	// Encodes with defCharset and stores each byte unsigned 0..255; a multibyte character gives
	// several entries, so the list can be longer than str.
	for (byte b : Bytes.asList(str.getBytes(defCharset))) {
	    bites.add(b & 0xff);
	}
	return bites;
    }

    public static String stringFromBites(List<Integer> bites) {
	// Inverse of bitesForString under the same defCharset; each value is masked to 8 bits first.
	byte[] byteArray = new byte[bites.size()];
	int i = 0;
	for (int bite : bites) {
	    byteArray[i++] = (byte) (bite & 0xff);
	}
	return new String(byteArray, defCharset);
    }





    public static void removeButtonFromCmb(JComboBox cmb) {

	cmb.setUI(new NoArrowComboBoxUI());
    }


    public static void executeTask(ComTask task) throws Exception {

	// 5 s by default, 20 s for a ComCodesTask.
	long EXEC_TASK_TIMEOUT = 5000L;

	if (task instanceof ComCodesTask)
	    EXEC_TASK_TIMEOUT = 20000L;

	// A ComParamTask instead takes executeComParamTask's path: two attempts of 15 s each.
	if (task instanceof ComParamTask) {
	    executeComParamTask((ComParamTask) task, 2);

	}
	else {
	    // Other tasks are queued once and their state is polled continuously until RESP_OK or the
	    // timeout, with no second attempt.
	    MAIN.getComEngine().queueTask(task);
	    long startTime = System.currentTimeMillis();
	    while (System.currentTimeMillis() - startTime < EXEC_TASK_TIMEOUT &&
		    task.getState() != ComTask.State.RESP_OK) {

	    }
	    if (task.getState() != ComTask.State.RESP_OK) throw new Exception("Błąd komunikacji z urządzeniem");
	}

    }


    /**
     * Each attempt queues a fresh task from createNewTask, so taskToExec itself is never queued;
     * attempts last up to 15 s, polled every 10 ms. On RESP_OK it returns; after retries failed
     * attempts it logs the last task's state and id and throws, so retries must be at least 1.
     */
    public static void executeComParamTask(ComParamTask taskToExec, int retries) throws Exception {
	long EXEC_TASK_TIMEOUT = 15000L;
	ComParamTask task = null;
	for (int i = 0; i < retries; i++) {
	    task = taskToExec.createNewTask();
	    MAIN.getComEngine().queueTask(task);
	    long startTime = System.currentTimeMillis();
	    TASK_CHECK:
	    while (true) {
		if ((System.currentTimeMillis() - startTime) >= EXEC_TASK_TIMEOUT) {
		    Logger.getInstance().log("TASK TIMEOUT", Color.red);
		    // The labelled break leaves only the poll loop and moves on to the next attempt.
		    break TASK_CHECK;
		}
		msleep(10);
		if (task.getState() == ComTask.State.RESP_OK) {
		    return;
		}
	    }
	}

	System.err.println("state: " + task.getState() + " " + task.getId());
	throw new Exception("Błąd komunikacji z urządzeniem");
    }

    /**
     * Same loop as above with exactly two attempts, each a new ComParamTask built from taskId.
     */
    public static void executeComParamTask(TaskId taskId) throws Exception {
	long EXEC_TASK_TIMEOUT = 15000L;
	ComParamTask task = null;
	for (int i = 0; i < 2; i++) {
	    task = new ComParamTask(taskId);
	    MAIN.getComEngine().queueTask(task);
	    long startTime = System.currentTimeMillis();
	    TASK_CHECK:
	    while (true) {
		if ((System.currentTimeMillis() - startTime) >= EXEC_TASK_TIMEOUT) {
		    Logger.getInstance().log("TASK TIMEOUT", Color.red);
		    break TASK_CHECK;
		}
		msleep(10);
		if (task.getState() == ComTask.State.RESP_OK) {
		    return;
		}
	    }
	}

	System.err.println("state: " + task.getState() + " " + task.getId());
	throw new Exception("Błąd komunikacji z urządzeniem");
    }

    /**
     * Up to seven attempts of 15 s each; stop is checked before every sleep, and when set the
     * method returns normally, which a caller cannot tell from success by the return alone.
     */
    public static void executeComRecordTask(TaskId taskId, long readoutAddress, AtomicBoolean stop) throws Exception {
	long EXEC_TASK_TIMEOUT = 15000L;
	ComRecordTask task = null;
	for (int i = 0; i < 7; i++) {
	    task = new ComRecordTask(taskId, readoutAddress);
	    MAIN.getComEngine().queueTask(task);
	    long startTime = System.currentTimeMillis();
	    TASK_CHECK:
	    while (true) {
		if ((System.currentTimeMillis() - startTime) >= EXEC_TASK_TIMEOUT) {
		    Logger.getInstance().log("TASK TIMEOUT", Color.red);
		    break TASK_CHECK;
		}
		if(stop.get()) return;
		msleep(10);
		if (task.getState() == ComTask.State.RESP_OK) {
		    return;
		}
	    }
	}

	System.err.println("state: " + task.getState() + " " + task.getId());
	throw new Exception("Błąd komunikacji z urządzeniem");
    }

    public static void msleep(int i) {
	try {
	    // Interruption ends the sleep early; the exception is printed and not passed on.
	    Thread.sleep(i);
	}
	catch (InterruptedException ex) {
	    ex.printStackTrace();
	}
    }

    public static ArrayList<ParamKeyValue> readParamList(ArrayList<Parameter> parameterList) throws Exception {
	// Batches of ten: 25 parameters become tasks of 10, 10 and 5, run one after another; a failing
	// batch throws and the batches after it are not run.
	final int singleTaskCapacity = 10;
	ArrayList<Parameter> singleTaskParams = new ArrayList( singleTaskCapacity);
	ArrayList<ComParamTask> tasksList = new ArrayList<>();
	for (Parameter param : parameterList) {
	    // At firmware revision 218 or lower, P_JAMMING is left out of the read batches.
	    if ((param == Parameter.P_JAMMING) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218))
		continue;
	    singleTaskParams.add(param);
	    if (singleTaskParams.size() >= singleTaskCapacity) {
		tasksList.add(new ComParamTask(singleTaskParams, false));
		singleTaskParams = new ArrayList<>(singleTaskCapacity);
	    }
	}
	if (singleTaskParams.size() > 0)
	    tasksList.add(new ComParamTask(singleTaskParams, false));

	for (ComParamTask task : tasksList)
	    executeTask(task);

	// One entry per input parameter, in input order, built from the Parameter objects after all
	// batches ran; a skipped P_JAMMING still gets an entry.
	ArrayList<ParamKeyValue> response = new ArrayList<>(parameterList.size());

	for (Parameter param : parameterList)
	    response.add(new ParamKeyValue(param));
	return response;
    }

    public static void writeParamList(ArrayList<ParamKeyValue> parameterList) throws Exception {
	// The first pass copies each value and string into the shared Parameter objects that the
	// batches below are built from.
	for (ParamKeyValue pkv : parameterList) {
	    Parameter param = pkv.getParameter();
	    // At revision 218 or lower, a value of 21 for this output is written as 0 and the flag
	    // records it, so verifyParameters excuses the resulting mismatch.
	    if ((param == Parameter.OUTPUT_0_TYPE) && (pkv.getValue() == 21) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218) ) {
		Common.out1jamming = true;
		param.value = 0L;
		param.string = pkv.getString();
		RShelper.printfRS("RSDEBUG wyj 1 switch to 0 type" );
	    } else if ((param == Parameter.OUTPUT_1_TYPE) && (pkv.getValue() == 21) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218)) {
		Common.out2jamming = true;
		param.value = 0L;
		param.string = pkv.getString();
		RShelper.printfRS( "RSDEBUG wyj 2 switch to 0 type" );
	    }  else if ((param == Parameter.P_JAMMING) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218)) {
		System.err.println("P_JAMMING - nie wgrywaj parametru P_JAMMING");
	    } else {
		param.value = pkv.getValue();
		param.string = pkv.getString();
	    }
	    RShelper.printfRS( "START RSDEBUG: " + pkv.getParameter() +" "+ param.value + " String: " + pkv.getString() + " END");
	}
	final int singleTaskCapacity = 10;
	ArrayList<Parameter> singleTaskParams = new ArrayList(singleTaskCapacity);
	ArrayList<ComParamTask> tasksList = new ArrayList<>();

	// Same batching of ten as readParamList, with the task flag true.
	for (ParamKeyValue pkv : parameterList) {
	    singleTaskParams.add(pkv.getParameter());
	    if (singleTaskParams.size() >= singleTaskCapacity) {
		tasksList.add(new ComParamTask(singleTaskParams, true));
		singleTaskParams = new ArrayList<>(singleTaskCapacity);
	    }
	}
	if (singleTaskParams.size() > 0) {
	    tasksList.add(new ComParamTask(singleTaskParams, true));
	}

	for ( ComParamTask task : tasksList )
	    executeTask(task);
    }

    /**
     * Reads the same parameters back and compares entry by entry with ParamKeyValue.equals;
     * returns true only if every mismatch is excused below, and throws when a read fails.
     */
    public static boolean verifyParameters(ArrayList<ParamKeyValue> pkvList) throws Exception {
	ArrayList<Parameter> paramList = new ArrayList<>();
	for (ParamKeyValue pkv : pkvList)
	    paramList.add(pkv.getParameter());
	ArrayList<ParamKeyValue> readedList = readParamList(paramList);
	if (readedList.size() != pkvList.size()) return false;
	for (int i = 0; i < pkvList.size(); i++) {
	    if (!readedList.get(i).equals(pkvList.get(i))) {
		// Mismatches on these three modem timing parameters are always ignored.
		if ((readedList.get(i).getParameter() == Parameter.MODEM_TIMEOUT_REPORT_GLOBAL_S)
			|| (readedList.get(i).getParameter() == Parameter.MODEM_TIMEOUT_RETURN_TO_SERVER_1_MIN)
			|| (readedList.get(i).getParameter() == Parameter.MODEM_CONNECTION_TEST_INTERVAL_S))continue;
		if ( (readedList.get(i).getParameter() == Parameter.P_JAMMING) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218)) {
		    RShelper.printfRS("RSDebug: nie weryfikuj parametru P_JAMMING" );
		} else
		if ( (readedList.get(i).getParameter() == Parameter.OUTPUT_0_TYPE) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218) ) {
		    // The flag excuses one mismatch and is cleared, so verifying again without a new write
		    // fails on that output.
		    if (Common.out1jamming) {
			RShelper.printfRS("RSDebug: nie weryfikuj parametru typ wyj out1 ");
			Common.out1jamming = false;
		    } else return false;
		} else
		if ( (readedList.get(i).getParameter() == Parameter.OUTPUT_1_TYPE) && (Parameter.SYS_FIRMWARE_REVISION.getValue() <= 218) ) {
		    if (Common.out2jamming) {
			RShelper.printfRS("RSDebug: nie weryfikuj parametru typ wyj out2 ");
			Common.out2jamming = false;
		    } else return false;
		}
		else return false;
	    }
	}
	return true;
    }

    public static void setTextFieldCharsLimit(final JTextField textField, final int limit) {

	textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
	    @Override
	    public void undoableEditHappened(UndoableEditEvent e) {
		// Runs after the edit is applied; if the text now exceeds limit the whole edit is undone,
		// so with limit 4 and "abcd" typing 'e' is reverted, and a paste that would pass the limit
		// is dropped entirely rather than cut.
		if (textField.getText().length() > limit) {
		    e.getEdit().undo();
		}
	    }
	});
    }

    /**
     * Same retry loop as executeComParamTask, each attempt rebuilding the task from codesBlock
     * through buildWriteCodesTask.
     */
    public static void executeWriteCodesTask(List<Integer> codesBlock, int retries) throws Exception {
	long EXEC_TASK_TIMEOUT = 15000L;
	ComCodesTask task = null;
	for (int i = 0; i < retries; i++) {
	    task = ComCodesTask.buildWriteCodesTask(codesBlock);
	    MAIN.getComEngine().queueTask(task);
	    long startTime = System.currentTimeMillis();
	    TASK_CHECK:
	    while (true) {
		if ((System.currentTimeMillis() - startTime) >= EXEC_TASK_TIMEOUT) {
		    Logger.getInstance().log("TASK TIMEOUT", Color.red);
		    break TASK_CHECK;
		}
		msleep(10);
		if (task.getState() == ComTask.State.RESP_OK) {
		    return;
		}
	    }
	}

	System.err.println("state: " + task.getState() + " " + task.getId());
	throw new Exception("Błąd komunikacji z urządzeniem");
    }


}
