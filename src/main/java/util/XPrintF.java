/*
 * Sends formatted text to up to five outputs: standard output (or standard error once when the
 * error flag is set), a shared static file writer, a per-instance file writer, and shared and
 * per-instance console panes. The static print methods all go through the single instance self, so
 * they share its output flags, its savedNL state and its stamp. Each message is formatted with
 * String.format, and every line after a newline gets a timestamp prefix plus an optional marker. A
 * trailing newline is held back in savedNL and emitted by the next call. Writers open in append
 * mode, and closing a writer returns null so the owning field is cleared.
 */
package util;

import ctrl.MAIN;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ui.components.ConsolePane;

public class XPrintF {
    
    /**
     * This shared instance backs every static print method, so its per-instance flags and its
     * savedNL newline state are common to all static callers.
     */
    private static XPrintF self = new XPrintF();
    
    /**
     * The value is read from MAIN when the class initializes and can be replaced by
     * setStaticLogFileName.
     */
    private static String logFileName = MAIN.logFileName;
    /**
     * When true, each stamped line starts with "<" plus Time.timestampPrecise() plus "> ",
     * followed by the RShelper string.
     */
    private static boolean addTimestamp = true;
    
    public static Color defaultColor = Color.BLACK;
    public static Color defaultErrorColor = new Color(0xDF0000);
    public static Color defaultTestColor = new Color(0x0066EF);
    
    /**
     * A sink receives output only when its flag is true and its writer or console is non-null.
     */
    public boolean systemOutEnabled = true;
    public boolean staticConsoleEnabled = true;
    public boolean staticWriterEnabled = true;
    public boolean localConsoleEnabled = true;
    public boolean localWriterEnabled = true;
    
    /**
     * This value is put in front of the file paths built by openWriter and getStaticLogFileName.
     */
    private static String logDir = "";

    /**
     * This writer is shared by all instances; open, flush and close of it are synchronized on the
     * class.
     */
    private static BufferedWriter staticWriter;
    private BufferedWriter localWriter = null;
    private static ConsolePane staticConsole;
    private ConsolePane localConsole;
    
    private boolean error;
    
    public XPrintF() {
    }
    
    public XPrintF(ConsolePane console, String fname) {
        setLocalConsole(console);
        // A null fname skips opening the local writer, and a null console simply disables console
        // output for this instance.
        if (fname != null)
            openLocalWriter(fname);
    }
    
    public XPrintF(ConsolePane console) {
        this(console, null);
    }
    
    public XPrintF(String fname) {
        this(null, fname);
    }
    
    public static void setStaticConsole(ConsolePane console) {
        staticConsole = console;
    }
    
    public void setLocalConsole(ConsolePane console) {
        localConsole = console;
    }
    
    public static void setStaticLogFileName(String fname) {
        logFileName = fname;
    }

    public static String getStaticLogFileName() {
        return logDir + logFileName;
    }
    
    // writer helpers
    
    public static BufferedWriter openWriter() {
        return openWriter(logDir + logFileName);
    }
    
    public static BufferedWriter openWriter(String fname) {
        BufferedWriter writer = null;
        try {
            // Append mode keeps earlier log content. The header is echoed through xprintf to any
            // sinks already open, and written straight into the new file here.
            writer = new BufferedWriter(new FileWriter(logDir + new File(fname), true));
            String s = String.format("\n *** LOGGING TO FILE \"%s\" ***\n", fname);
            xprintf(Common.colorRed, s);
            writer.write(s);
        }
        catch (Exception e) {
            // On failure the method returns null, so the field that receives it stays null and
            // printf skips that writer.
            String s = String.format("\n\n *** UNABLE TO OPEN LOG FILE \"%s\" ***\n", fname);
            xprintf(Common.colorRed, s);
            e.printStackTrace();
        }
        return writer;
    }

    public static BufferedWriter flushWriter(BufferedWriter writer) {
        // The writer is returned unchanged so callers can reassign their field the same way as
        // with open and close; null passes through untouched.
        if (writer != null)
            try {
                writer.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        return writer;
    }

    public static BufferedWriter closeWriter(BufferedWriter writer) {
        if (writer != null) 
            try {
                // The stop notice goes through xprintf before close, so when this is the static
                // writer the notice still lands in its file.
                String s = String.format("\n *** STOPPED LOGGING TO FILE ***\n\n");
                xprintf(Common.colorRed, s);
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        else
            System.err.println("Writer already down");
        // The method returns null even if close threw, so the caller's field is cleared and later
        // printf calls skip this writer.
        return null;
    }

    
    // static writer
    
    public static synchronized void openStaticWriter() {
        staticWriter = openWriter();
    }
    
    public static synchronized void openStaticWriter(String fname) {
        staticWriter = openWriter(fname);
    }

    public static synchronized void flushStaticWriter() {
        staticWriter = flushWriter(staticWriter);
    }
    
    public static synchronized void closeStaticWriter() {
        staticWriter = closeWriter(staticWriter);
    }
    
    // local writer
    
    public void openLocalWriter() {
        localWriter = openWriter();
    }
    
    public void openLocalWriter(String fname) {
        localWriter = openWriter(fname);
    }

    public void flushLocalWriter() {
        localWriter = flushWriter(localWriter);
    }
    
    public void closeLocalWriter() {
        localWriter = closeWriter(localWriter);
    }
    
    // ========================================================================
    // STATIC
    // ========================================================================

    public static void xprintnl() {
        // This prints a bare newline through self; with timestamps on, the newline is deferred by
        // savedNL like any other trailing newline.
        self.printf(defaultColor, "\n");
    }
    
    public static void xtprintnl(boolean test) {
        if (test)
            self.printf(defaultColor, "\n");
    }
    
    public static void xtprintf(boolean check, String marker, Color color, String fms, Object... args) {
        // In the xt* family, nothing is printed unless check is true. Messages go out as MSG_TEST,
        // so a null marker becomes TEST_MARKER and a null color becomes defaultTestColor. The n
        // variants append a newline.
        if (check)
            self.ExPrintF(MSG_TEST, marker, false, color, fms, args);
    }
    
    public static void xtprintfn(boolean check, String marker, Color color, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, marker, true, color, fms, args);
    }
    
    public static void xtprintf(boolean check, String marker, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, marker, false, null, fms, args);
    }
    
    public static void xtprintfn(boolean check, String marker, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, marker, true, null, fms, args);
    }
    
    public static void xtprintf(boolean check, Color color, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, null, false, color, fms, args);
    }
    
    public static void xtprintfn(boolean check, Color color, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, null, true, color, fms, args);
    }
    
    public static void xtprintf(boolean check, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, null, false, null, fms, args);
    }
    
    public static void xtprintfn(boolean check, String fms, Object... args) {
        if (check)
            self.ExPrintF(MSG_TEST, null, true, null, fms, args);
    }
    
    public static void xprintf(Color color, String fms, Object... args) {
        // The xprintf variants pass no marker, so only the timestamp prefix is applied. The n
        // variants add "\n" to the format string before it is formatted.
        self.printf(color, fms, args);
    }

    public static void xprintfn(Color color, String fms, Object... args) {
        self.printf(color, fms + "\n", args);
    }

    public static void xprintf(String fms, Object... args) {
        self.printf(defaultColor, fms, args);
    }

    public static void xprintfn(String fms, Object... args) {
        self.printf(defaultColor, fms + "\n", args);
    }
    
    public static void xeprintf(Color color, String fms, Object... args) {
        // Errors go through ExPrintF as MSG_ERROR, which fills in ERR_MARKER and defaultErrorColor
        // when they are null.
        self.ExPrintF(MSG_ERROR, null, false, color, fms, args);
    }

    public static void xeprintfn(Color color, String fms, Object... args) {
        self.ExPrintF(MSG_ERROR, null, true, color, fms, args);
    }
    
    public static void xeprintf(String fms, Object... args) {
        xeprintf(null, fms, args);
    }

    public static void xeprintfn(String fms, Object... args) {
        xeprintfn(null, fms, args);
    }

    // ========================================================================
    // LOCAL
    // ========================================================================

    public void printfn(Color color, String fms, Object... args) {
        printf(null, color, fms + "\n", args);
    }

    public void printf(String fms, Object... args) {
        printf(defaultColor, fms, args);
    }

    public void printfn(String fms, Object... args) {
        printf(defaultColor, fms + "\n", args);
    }
    
    public void eprintf(Color color, String fms, Object... args) {
        // The instance eprintf variants add no marker; only those without a color argument switch
        // to defaultErrorColor.
        printf(color, fms, args);
    }

    public void eprintfn(Color color, String fms, Object... args) {
        printf(color, fms + "\n", args);
    }
    
    public void eprintf(String fms, Object... args) {
        printf(defaultErrorColor, fms, args);
    }

    public void eprintfn(String fms, Object... args) {
        printf(defaultErrorColor, fms + "\n", args);
    }

    /**
     * This flag holds whether the previous call's trailing newline was withheld, so that the
     * newline, and the stamp after it, are written only when the next text arrives.
     */
    private boolean savedNL = false;
    
    /**
     * The message type picks the default marker and color in ExPrintF; MSG_REGULAR gets no marker.
     */
    public static final int MSG_REGULAR = 0;
    public static final int MSG_ERROR = 1;
    public static final int MSG_TEST = 2;

    public static final String NO_MARKER = "";
    public static final String ERR_MARKER = "E: ";
    public static final String TEST_MARKER = "TEST: ";

    public synchronized void ExPrintF(int msgType, String marker, boolean nl, Color color, String fms, Object... args) {
        // Example: ExPrintF(MSG_ERROR, null, true, null, "x=%d", 5) formats "x=%d\n" to "x=5\n".
        // It is printed with marker "E: " in defaultErrorColor.
        if (msgType == MSG_ERROR) {
            if (marker == null)
                marker = ERR_MARKER;
            if (color == null)
                color = defaultErrorColor;
        }
        else if (msgType == MSG_TEST) {
            if (marker == null)
                marker = TEST_MARKER;
            if (color == null)
                color = defaultTestColor;
        }
        else { // MSG_REGULAR
            if (color == null)
                color = defaultColor;
        }
        printf(marker, color, fms + (nl ? "\n" : ""), args);
    }

    public synchronized void printf(Color color, String fms, Object... args) {
        printf(null, color, fms, args);
    }
    
    /**
     * This is rebuilt on every printf call and keeps the last stamp plus marker that was used.
     */
    String stamp;
    
    public synchronized void printf(String marker, final Color color, String fms, final Object... args) {
        
        // All output, files included, is dropped unless MAIN.fullControl or MAIN.logging is set.
        if (!MAIN.fullControl && !MAIN.logging)
            return;
        
        // With no args the format string is used as is, so "100%" prints literally. With args
        // present, String.format would throw on that same string.
        String s1 = args != null && args.length > 0 ? String.format(fms, args) : fms;
        // Each "\n\r" pair collapses to a single "\n" before stamping.
        String s2 = s1.replaceAll("\n\r", "\n");
        
        stamp = "";
        if (addTimestamp)
            stamp = "<" + Time.timestampPrecise() + "> " + RShelper.returnNumerWlasnyString();
        
        if (marker != null)
            stamp += marker;
        
        if (stamp.length() > 0) {
            // format additional lines
            boolean nsl = false;
            // A trailing newline is stripped here and recorded for the next call rather than
            // emitted now.
            if (s2.endsWith("\n")) {
                s2 = s2.substring(0, s2.length() - 1);
                nsl = true;
            }
            if (savedNL) { // save newline from previous call
                s2 = "\n" + s2;
            }
            savedNL = nsl; // save newline from this call
            // Trace with stamp "S", savedNL true and s2 "a\n\nb\n". The trailing newline is
            // stripped, giving "a\n\nb", and the saved one is prepended, giving "\na\n\nb". Hiding
            // pairs gives "\na\r\nb", stamping gives "\nSa\r\nSb", and restoring gives
            // "\nSa\n\nSb". The blank line stays unstamped, and text at the very start of a call
            // is never stamped.
            s2 = s2.replaceAll("\n\n", "\r\n"); // hide consecutive new lines
            s2 = s2.replaceAll("\n", "\n" + stamp); // put stamps on all new lines
            s2 = s2.replaceAll("\r", "\n"); // restore consecutive new lines
        }
        
        final String s = s2; 

        // When error is set, the text goes once to standard error, quoted and prefixed "E: ", and
        // the flag is cleared.
        if (error) {
            System.err.print("E: '" + s + "'");
            error = false;
        }
        else {
            if (systemOutEnabled)
                System.out.print(s);
        }
        
        // Write failures are swallowed so one failing sink does not stop the others. Text stays
        // buffered until a flush or close.
        if (staticWriter != null && staticWriterEnabled)
            try {
                staticWriter.write(s);
            }
            catch (IOException e) {
            }
        
        if (localWriter != null && localWriterEnabled)
            try {
                localWriter.write(s);
            }
            catch (IOException e) {
            }
        
        // The consoles are updated inside a Runnable handed to Common.runOnEDT. s and color are
        // final so the Runnable can capture them, and the console fields are read when it runs.
        Common.runOnEDT(new Runnable() {
            @Override
            public void run() {
                if (staticConsole != null && staticConsoleEnabled) {
                    staticConsole.add(s, color);
                }
                if (localConsole != null && localConsoleEnabled) {
                    localConsole.add(s, color);
                }
            }
        });
    }
    
}
