/*
 * Shows a GSM modem's status as a Swing panel and lets the user queue modem commands. The nested
 * info, state and totals panels read the static Parameter values in update(boolean), turn them
 * into display strings, then call the base update. Action classes write a command code into
 * Parameter.MODEM_COMMAND and queue a write task followed by an execute task on main.comEngine.
 * Small enums turn numeric status codes into labels. The fullControl flag decides which
 * sub-panels, fields and buttons are built or shown.
 */
package ui;

import static ctrl.MAIN.fullControl;
import static util.Time.sec2TimeDate;
import static util.Time.secToDMS;
import static util.XPrintF.xprintfn;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import rep.Command;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.Button;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;
import ui.components.SubPanel;
import ui.components.TextField;

import util.Common;

/**
 * Lays out the sub-panels and the optional action buttons. It holds the button actions and the
 * shared helpers for location, signal and jamming text.
 */
public class ModemStatusPanel extends AbstractParamPanel {

    /**
     * Gives the actions in this class and in TxTestPanel access to comEngine for queuing modem
     * tasks.
     */
    final MAIN main;

    /**
     * txTestPanel is always built, but it is placed in the layout only under fullControl.
     * modemStatePanel is built only under fullControl and stays null otherwise.
     */
    public TxTestPanel txTestPanel;
    public GSMInfoPanel gsmInfoPanel;
    public ModemStatePanel modemStatePanel;
    public TotalsPanel totalsPanel;

    /**
     * Maps the modem communication status code to a display label. Each constant carries its
     * numeric code and the label shown in ModemStatePanel.
     */
    enum ModemCom {
        Idle("bezczynny", 0), Busy("zajęty", 1), Ok("sukces", 2), Delay("opóźnienie", 3), Error("błąd", 4), Timeout("timeout", 5), Blad("kod nieznany", 255);
        int code;
        String name;
        ModemCom(String name, int code) { this.name = name; this.code = code; }
        /**
         * Scans values() in declaration order and falls back to Blad for any code not listed, so
         * an unknown code still gets a label and never null.
         */
        public static ModemCom find(int code) {for(ModemCom c : values()) if(c.code == code) return c; return Blad; }
    };

    /**
     * Maps the modem state machine code to a label. TotalsPanel treats codes of 100 and above as a
     * connected state.
     */
    enum ModemState {
        Unknown("nieznany", 0), InvalidSettings("błędne ustawienia", 1),
        PowerOn("włączanie", 10), Reset("reset", 11), Init("inicjalizacja", 12), Registration("rejestracja", 13),
        Operator("operator", 14), SMSonly("tylko SMSy", 15), Connecting("łączenie", 16), Closing("rozłączanie", 17),
        Connected("połączony", 100), Sending("wysyłka", 101), ConnectionTest("test połączenia", 102), ClockSync("synchronizacja", 104),
        ReadSMS("odczyt SMS", 105), SendSMS("wysyłka SMS", 106), ModemStateReturnPoint("stan przejsciowy", 120), Blad("Błąd", 255);
        int code;
        String name;
        ModemState(String name, int code) { this.name = name; this.code = code; }
        ModemState(int code) { this.code = code; }
        /**
         * Uses the same linear search as ModemCom.find, with Blad as the result for unlisted
         * codes.
         */
        public static ModemState find(int code) {for(ModemState s : values()) if(s.code == code) return s; return Blad; }
    };

    /**
     * Maps an operator number to a display name. Several constants share the same display text.
     */
    enum Operator {
        Nieznanay(0), Plus(1), TMobile("T-Mobile", 2), Orange(3), PTKC(5), Play(6),
        Netia(7), Lycamobile(9), Sferia("Sferia", 10), Nordisk(11), Polsat(12), Sferia2("Sferia", 13),
        Sferia3("Sferia", 14), CenterNet(15), Mobyland(16), Aero2(17), AMD_Telecom("AMD Telecom", 18),
        Teleena(19), MobileNet("Mobile.Net", 20), Exteri(21), Arcomm(22), Amicomm(23), WideNet(24),
        BST("BS&T", 25), ATE(26), Intertelcom(27), PhoneNet(28), Interfonica(29), GrandTel(30),
        PhoneIT("Phone IT", 31), Voxbone(32), Truphone(33);
        /**
         * Constants built without an explicit name show their own enum constant name, e.g. Plus
         * shows "Plus", while TMobile uses the given "T-Mobile".
         */
        Operator(int code) { this.name = name(); this.code = code; }
        int code;
        String name;
        Operator(String name, int code) { this.name = name; this.code = code; }
        /**
         * Unlisted codes give Nieznanay. Callers pass only the last two decimal digits of the
         * modem value.
         */
        public static Operator find(int code) {for(Operator o : values()) if(o.code == code) return o; return Nieznanay; }
    }

    /**
     * Maps the registration status code to a constant whose name() is shown directly in the GUI.
     */
    enum Registration {
        nie_zalogowany(0), zarejestrowany(1), poszukuje(2), odmowa(3), nieznana(4), roaming(5),
        wprowadzanie_pin(6), inicjalizacja(7), brak_odpowiedzi(10), brak_karty(11),
        blad_PIN(12), blad_PUK(13), brak_pin(14), blad(255);
        int code;
        Registration(int code) { this.code = code; }
        public static Registration find(int code) {for(Registration r : values()) if(r.code == code) return r; return blad; }
    }

    /**
     * A single action class serves all four panel buttons and picks its behaviour by comparing
     * itself to the action fields. An instance that is none of them does nothing.
     */
    public class ButtonAction extends AbstractAction {
        public ButtonAction(String name) {
            super(name);
        }
        @Override
        public void actionPerformed(ActionEvent arg0) {
            // Builds a map query from the stored coordinates by putting a decimal point after the
            // first two digits, e.g. 52123456 becomes 52.123456. The result is sent with fixed N
            // and E suffixes.
            if(this == actionShowLoc) {
                String lat = String.format("%d",Parameter.SYS_LATITUDE.value);
                String lon = String.format("%d",Parameter.SYS_LONGITUDE.value);
                // With fewer than three digits there is nothing to split after position two, so no
                // page is opened.
                if(lat.length() < 3 || lon.length() < 3) return;
                lat = lat.substring(0, 2) + "." + lat.substring(2);
                lon = lon.substring(0, 2) + "." + lon.substring(2);
                openWebpage("http://maps.google.com/?q=" + lat + "N," + lon + "E");
            }
            // Queues the configuration read before the status read, so both are fetched in that
            // order.
            if(this == actionRead) {
                main.comEngine.queueTask(TaskId.READ_MODEM_CONFIG);
                main.comEngine.queueTask(TaskId.READ_MODEM_STATUS);
            }
            if(this == actionTest) {
                // The command code must be stored before the write task is queued. The execute
                // task comes after the write, so the modem receives the code before it is told to
                // run it.
                Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.TestConnectionCommand);
                main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
                main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
            }
            if(this == actionSync) {
                Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.SyncTimeCommand);
                main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
                main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
            }
        }
    }
    public ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");
    public ButtonAction actionTest = new ButtonAction("Test połączenia");
    public ButtonAction actionSync = new ButtonAction("Synchronizacja czasu");
    public ButtonAction actionShowLoc = new ButtonAction("Pokaż lokalizację w google maps");

    /**
     * Does nothing when the platform has no Desktop or cannot browse. A failure to launch the
     * browser is only printed, never thrown.
     */
    public static void openWebpage(URI uri) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try { desktop.browse(uri); } catch (Exception e) { e.printStackTrace(); }
        }
    }
    /**
     * Converts the text to a URI via URL, so a malformed address is printed to the error stream
     * and no browser is opened.
     */
    public static void openWebpage(String addr) {
        try { openWebpage(new URL(addr).toURI());
        } catch (URISyntaxException e) { e.printStackTrace(); } catch (MalformedURLException e) { e.printStackTrace(); }
    }

    /**
     * Converts the 0..32 signal value into a percentage, e.g. 16 gives 16/32*100 = 50, shown as
     * "50 %". The value 255 gives the no-data text.
     */
    public static String csqConv2() {
        long l = Parameter.MODEM_CSQ.value;
        if(l == 255) return "brak danych";
        return String.format("%d %%", Math.round(new Double(l)/32*100));
    }
    /**
     * Converts the signal value into a level out of 4. For example, 20 falls in 18..23 and gives
     * "3/4", and with fullControl it gives "3/4, CSQ=20". The value 255 gives the no-data text.
     */
    public static String csqConv() {
        long l = Parameter.MODEM_CSQ.value;
        if(l == 255) return "brak danych";
        int x = (int) l;
        int lvl = 0;
        // Ranges: 0..4 gives 1, 5..17 gives 2, 18..23 gives 3, 24..32 gives 4. Any other value
        // except 255 leaves lvl at 0.
        if(x <= 4) lvl = 1;
        else if(x > 4 && x < 18) lvl = 2;
        else if(x >= 18 && x < 24) lvl = 3;
        else if(x >= 24 && x <= 32) lvl = 4;
        return fullControl ? String.format("%d/4, CSQ=%d", lvl, l) : String.format("%d/4", lvl);
    }
    /**
     * The value 255 means no data, and 0 means no jamming was found. Any other value reports
     * detected jamming.
     */
    public static String jammingConv() {
        long l = Parameter.P_JAMMING_TIME.value;
        if(l == 255) return "Brak danych";
        if(l == 0) return "Nie wykryto Jammingu";
        return "Wykryto Jamming";
    }

    //----- GSMInfoPanel
    public class GSMInfoPanel extends AbstractParamPanel {

        /**
         * Two read-only fields, one per server connection. They are filled on each update by the
         * Runnable at the end of update(boolean).
         */
        TextField[] txtConnection;
        ParamTextField ptfIMEI, ptfGMT, ptfREG, ptfCSQ, ptfOperator, ptfLastConnectionTestTime,
        ptfNextConnectionTestTime, ptfLastClockSyncTime, ptfLon, ptfLat, ptfHiddenTestTime,
        ptfLastPeriodicTestTime, ptfJamming,
        ptfNextClockSyncTime, ptfHiddenTestCnt, ptfLastReceptionTime;
        /**
         * Display strings that update(boolean) prepares. The anonymous ParamTextField overrides
         * return them instead of the raw parameter values.
         */
        String localIP, imei, gmt, reg, operator, lastConTestTime, nextConTestTime, lastClockSync, nextClockSync,
        lat, lon, hiddenTestCnt, hiddenTestTime, nextPeriodicTestTime, lastPeriodicTestTime;

        /**
         * Builds the GSM info form in bordered groups stacked in a vertical box. Each
         * ParamTextField is tied to a Parameter, and most of them override update() to return a
         * string prepared below.
         */
        public GSMInfoPanel() {
            super(new BorderLayout());
            Box vBox = Box.createVerticalBox();
            add(vBox, BorderLayout.NORTH);
            
            // A static setting assigned before any SubPanel in this constructor is created.
            SubPanel.defaultTextFieldColumns = 16;

            JPanel imeiPanel = new JPanel(new BorderLayout());
            JPanel imeiTop = new JPanel(new BorderLayout());
            JPanel imeiBottom = new JPanel(new GridLayout(0,4,5,6));
            JPanel imeiTopRight = new JPanel(new BorderLayout());
            JPanel imeiTopLeft = new JPanel(new GridLayout(0,1,5,6));
            imeiPanel.setBorder(Common.createDefaultBorder("Połączenie, czas i IMEI modemu"));
            vBox.add(imeiPanel);
            Box imeiVBox = Box.createVerticalBox();imeiVBox = Box.createVerticalBox();
            imeiPanel.add(imeiVBox,BorderLayout.NORTH);
            imeiVBox.add(imeiTop);imeiVBox.add(Box.createVerticalStrut(6));imeiVBox.add(imeiBottom);
            imeiTop.add(imeiTopLeft,BorderLayout.WEST);imeiTop.add(imeiTopRight,BorderLayout.CENTER);

            //IP, PORT, GPRS status
            imeiTopLeft.add(new JLabel("Serwer centrali:",SwingConstants.RIGHT));
            imeiTopLeft.add(new JLabel("Serwer programujący:",SwingConstants.RIGHT));
            imeiTopLeft.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(6,22,5,0),BorderFactory.createLineBorder(Common.colorPurple,0)));
            imeiTopRight.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5,5,5,6),BorderFactory.createLineBorder(Common.colorPurple,0)));

            txtConnection = new TextField[2];
            // Reuses imeiVBox for a new inner box that holds the two connection fields. The
            // earlier box stays in place in imeiPanel.
            imeiTopRight.add(imeiVBox = Box.createVerticalBox(),BorderLayout.NORTH);
            imeiVBox.add(txtConnection[0] = new TextField(),BorderLayout.CENTER);txtConnection[0].setHorizontalAlignment(SwingConstants.CENTER);txtConnection[0].setText("Hello");
            imeiVBox.add(Box.createVerticalStrut(6));
            imeiVBox.add(txtConnection[1] = new TextField(),BorderLayout.CENTER);txtConnection[1].setHorizontalAlignment(SwingConstants.CENTER);txtConnection[1].setText("Hello");

            //GMT time + IMEI
            imeiBottom.add(new JLabel("Czas GMT:",SwingConstants.RIGHT));
            // The field is bound to TIMER_S but shows gmt, the timer shifted by the clock offset.
            imeiBottom.add(new SubPanel(ptfGMT = new ParamTextField(Parameter.TIMER_S) {
                @Override public String update() { return gmt; }}));
            imeiBottom.add(new JLabel("IMEI modemu:",SwingConstants.RIGHT));
            imeiBottom.add(ptfIMEI = new ParamTextField(Parameter.MODEM_IMEI) {
                @Override public String update() { return imei; }});

            //--- REG, operator, CSQ + Jamming
            JPanel gsmParams = new JPanel(new GridLayout(0, 4, 5, 6));
            gsmParams.setBorder(Common.createDefaultBorder("Stan połączenia GSM"));
            vBox.add(gsmParams);

            gsmParams.add(new JLabel("Rejestracja (CREG):", SwingConstants.RIGHT));
            gsmParams.add(new SubPanel(ptfREG = new ParamTextField(Parameter.MODEM_REG) {
                @Override public String update() { return reg; }}
            ));

            gsmParams.add(new JLabel("Operator:", SwingConstants.RIGHT));
            gsmParams.add(ptfOperator = new ParamTextField(Parameter.MODEM_OPERATOR) {
                @Override public String update() { return operator; }});

            gsmParams.add(new JLabel("Aktualne CSQ:", SwingConstants.RIGHT));
            // The text comes from csqConv() each time, so it does not depend on a string prepared
            // in update(boolean).
            gsmParams.add(new SubPanel(ptfCSQ = new ParamTextField(Parameter.MODEM_CSQ) {
                @Override public String update() { return csqConv(); }}
            ));

            gsmParams.add(new JLabel("Odczyt stanu za:", SwingConstants.RIGHT));
            gsmParams.add(ptfNextConnectionTestTime = new ParamTextField(Parameter.MODEM_CONNECTION_TEST_INTERVAL_S) {
                @Override public String update() { return nextConTestTime; }});

            gsmParams.add(new JLabel("Jamming:", SwingConstants.RIGHT));
            gsmParams.add(new SubPanel(ptfJamming = new ParamTextField(Parameter.P_JAMMING_TIME) {
                @Override public String update() { return jammingConv(); }}
            ));

            //--- clock sync + lokalizacja
            JPanel bearerPanel = new JPanel(new GridLayout(0, 4, 5, 6));
            // bearerPanel is always built, so the clock sync fields exist even when it is not
            // shown. It is added to the form only under fullControl.
            bearerPanel.setBorder(Common.createDefaultBorder(fullControl?"Czas i lokalizacja GSM":"Czas GSM"));
            if(fullControl) vBox.add(bearerPanel);

            bearerPanel.add(new JLabel("Czas synch. GMT:", SwingConstants.RIGHT));
            bearerPanel.add(new SubPanel(ptfLastClockSyncTime = new ParamTextField(Parameter.CLOCK_SYNC_INTERVAL_S) {
                @Override public String update() { return lastClockSync; }}
            ));

            bearerPanel.add(new JLabel("Następna synch. za:", SwingConstants.RIGHT));
            bearerPanel.add(ptfNextClockSyncTime = new ParamTextField(Parameter.CLOCK_SYNC_INTERVAL_S) {
                @Override public String update() { return nextClockSync; }});

            // The latitude and longitude fields exist only under fullControl. Otherwise ptfLat and
            // ptfLon stay null, while lat and lon are still computed in update(boolean).
            if(fullControl) {
                bearerPanel.add(new JLabel("Szerokość geograficzna:", SwingConstants.RIGHT));
                bearerPanel.add(new SubPanel(ptfLat = new ParamTextField(Parameter.SYS_LATITUDE) {
                    @Override public String update() { return lat; }}
                ));
                bearerPanel.add(new JLabel("Długość geograficzna:", SwingConstants.RIGHT));
                bearerPanel.add(new SubPanel(ptfLon = new ParamTextField(Parameter.SYS_LONGITUDE) {
                    @Override public String update() { return lon; }}
                ));
            }

            //- ILOSC TESTOW
            JPanel testPanel = new JPanel(new GridLayout(0, 4, 5, 6));
            testPanel.setBorder(Common.createDefaultBorder("Wysyłka testów"));
            vBox.add(testPanel);

            testPanel.add(new JLabel("Wysłanych testów niejawnych:", SwingConstants.RIGHT));
            // No update() override here, so this field shows the counter as the base
            // ParamTextField formats it.
            testPanel.add(new SubPanel(ptfHiddenTestCnt = new ParamTextField(Parameter.SYS_TOTAL_HIDDEN_TESTS_SENT)));

            testPanel.add(new JLabel("Następny za:", SwingConstants.RIGHT));
            testPanel.add(ptfHiddenTestTime = new ParamTextField(Parameter.SYS_HIDDEN_TEST_INTERVAL_E) {
                @Override public String update() { return hiddenTestTime; }});

            testPanel.add(new JLabel("Ostatni test jawny:", SwingConstants.RIGHT));
            testPanel.add(new SubPanel(ptfLastPeriodicTestTime = new ParamTextField(Parameter.SYS_LAST_TEST_TIME_S) {
                @Override public String update() { return lastPeriodicTestTime; }}
            ));

            testPanel.add(new JLabel("Następny test jawny za:", SwingConstants.RIGHT));
            testPanel.add(new ParamTextField(Parameter.SYS_TEST_INTERVAL_S) {
                @Override public String update() { return nextPeriodicTestTime; }});

            // Runs after every field is added, so all text fields in this panel, including
            // txtConnection, end up read-only.
            Common.setEditableForAllTextFields(false,this);
        }

        /**
         * Prepares every display string before super.update(valid) is called, so whatever that
         * call reads through the fields' update() overrides is already current. The connection
         * fields are then refreshed through Common.runOnEDT.
         */
        public void update(boolean valid) {
            // A local IP of zero or less is shown as "--".
            localIP = Parameter.MODEM_LOCAL_IP.value > 0 ? ((Parameter.MODEM_LOCAL_IP.valueToString())) : "--";
            imei = Parameter.MODEM_IMEI.string.length() > 0 ? Parameter.MODEM_IMEI.string : "--";

            long creg = Parameter.MODEM_REG.value;
            // Only values below 255 are looked up, e.g. 1 gives "1: zarejestrowany". The value 255
            // and anything larger show "--".
            if(creg < 255) reg = creg + ": " + Registration.find((int)creg).name();
            else reg = "--";

            long op = Parameter.MODEM_OPERATOR.value;
            // The modulo keeps the last two decimal digits as the lookup key, e.g. 1206 gives key
            // 6, shown as "1206 Play". The all-ones 32-bit value shows "--".
            if(op != 0xFFFFFFFFL) operator = op + " " + Operator.find((int)(op % 100L)).name;
            else operator = "--";

            long clockOffset = Parameter.SYS_GMTSYNC_OFFSET_S.value;

            // Remaining seconds are the interval minus the time since the last test, e.g. 600 -
            // (1000 - 700) = 300, shown as "300s / 600s". A negative result is clamped to 0 on the
            // next line but one.
            long conTT = Parameter.MODEM_CONNECTION_TEST_INTERVAL_S.value - (Parameter.TIMER_S.value - Parameter.SYS_LAST_CONNECTION_TEST_TIME_S.value);
            lastConTestTime = sec2TimeDate(Parameter.SYS_LAST_CONNECTION_TEST_TIME_S.value + clockOffset);
            nextConTestTime = Math.max(0,conTT) + "s / " + Parameter.MODEM_CONNECTION_TEST_INTERVAL_S.value + "s";
            // GMT is shown only once a positive offset exists. Otherwise the field is blank.
            gmt = clockOffset>0 ? sec2TimeDate(Parameter.TIMER_S.value + clockOffset) : "";
            lat = Parameter.SYS_LATITUDE.value + ""; lon = Parameter.SYS_LONGITUDE.value + "";
            // Same two-digit split as the map action, e.g. "52123456" becomes "52.123456N". Fewer
            // than three characters gives "--".
            lat = lat.length() >= 3 ? lat.substring(0, 2) + "." + lat.substring(2) + "N" : "--";
            lon = lon.length() >= 3 ? lon.substring(0, 2) + "." + lon.substring(2) + "E" : "--";

            // A value of 0 or less disables hidden tests. The value 2 gives a 30 s interval, 3
            // gives 60 s, and any other positive value keeps the 6000 s default.
            if(Parameter.SYS_HIDDEN_TEST_INTERVAL_E.value > 0) {
                long hiddenTestInterval = 6000;
                if(Parameter.SYS_HIDDEN_TEST_INTERVAL_E.value == 2) hiddenTestInterval = 30; //seconds
                if(Parameter.SYS_HIDDEN_TEST_INTERVAL_E.value == 3) hiddenTestInterval = 60; //seconds
                // For example, with value 2, timer 100 and last test at 85, the result is 30 - 15
                // = 15, shown as "15s / 30s". Overdue tests show 0.
                long hTT = Math.max(hiddenTestInterval - (Parameter.TIMER_S.value - Parameter.SYS_LAST_HIDDEN_TEST_TIME_S.value), 0);
                hiddenTestTime = hTT + "s / " + hiddenTestInterval + "s";
            } else hiddenTestTime = "wyłączone";

            // Remaining time until the next periodic test, clamped at 0 and formatted by secToDMS.
            long pTT = Math.max(Parameter.SYS_TEST_INTERVAL_S.value - (Parameter.TIMER_S.value - Parameter.SYS_LAST_TEST_TIME_S.value), 0);
            // A last test time of 0 means none has been recorded and is shown as "--". Otherwise
            // it is shifted by the clock offset like the other times.
            lastPeriodicTestTime = Parameter.SYS_LAST_TEST_TIME_S.value > 0 ? sec2TimeDate(Parameter.SYS_LAST_TEST_TIME_S.value + clockOffset) : "--";
            nextPeriodicTestTime = secToDMS(pTT);

            // Time since the last sync, subtracted from the sync interval. It is clamped to 0 on
            // the next line so an overdue sync never shows a negative time.
            long clockSyncTime = Parameter.CLOCK_SYNC_INTERVAL_S.value - (Parameter.TIMER_S.value- Parameter.SYS_GMTSYNC_TIMER_S.value);
            clockSyncTime = Math.max(clockSyncTime,0);
            nextClockSync = secToDMS(clockSyncTime) + " / " + secToDMS(Parameter.CLOCK_SYNC_INTERVAL_S.value);
            // When the sync interval is zero or less, no last sync time is shown.
            lastClockSync = Parameter.CLOCK_SYNC_INTERVAL_S.value > 0 ? sec2TimeDate(Parameter.SYS_GMTSYNC_TIMER_S.value + clockOffset) : "--";

            // Must stay after all string assignments above, because the field overrides only
            // return these cached strings.
            super.update(valid);

            // The Swing text and colour changes for both connections are packaged in a Runnable
            // handed to Common.runOnEDT instead of being applied inline.
            Runnable r = new Runnable() {
                @Override public void run() {
                    boolean[] connected = new boolean[2];
                    boolean[] active = new boolean[2];
                    // Bit 0 of the bit field marks the connection as active, bit 1 selects TCP
                    // over UDP, and state 3 counts as connected.
                    active[0] = (Parameter.MODEM_CONNECTION_0_BITFIELDS.value & 1) != 0;
                    connected[0] = Parameter.MODEM_CONNECTION_0_STATE.value == 3;
                    txtConnection[0].setText(valid ? ((active[0] ? (connected[0] ? "połączony z ":"nie połączony z ") : "wyłączony ") 
                                                      + Common.ipFormat(Parameter.MODEM_CONNECTION_0_IP.value) + " : " 
                                                      + Parameter.MODEM_CONNECTION_0_PORT.value 
                                                      + ((Parameter.MODEM_CONNECTION_0_BITFIELDS.value & 2) != 0 ? "  TCP" : "  UDP"))
                            : "");
                    // When data is invalid the text is cleared and the field is made non-opaque,
                    // so its green or red background is not painted.
                    txtConnection[0].setOpaque(valid);
                    txtConnection[0].setBackground(connected[0] ? Common.colorGreenBackground : Common.colorRedBackground);
                    
                    active[1] = (Parameter.MODEM_CONNECTION_1_BITFIELDS.value & 1) != 0;
                    connected[1] = Parameter.MODEM_CONNECTION_1_STATE.value == 3;
                    txtConnection[1].setText(valid ? ((active[1] ? (connected[1] ? "połączony z ":"niepołączony z ") : "wyłączony ") 
                                                      + Common.ipFormat(Parameter.MODEM_CONNECTION_1_IP.value) + " : " 
                                                      + Parameter.MODEM_CONNECTION_1_PORT.value 
                                                      + ((Parameter.MODEM_CONNECTION_1_BITFIELDS.value & 2) != 0 ? "  TCP" : "  UDP"))
                          : "");
                    txtConnection[1].setOpaque(valid);
                    // Unlike the first connection, an inactive second connection gets a grey
                    // background. Only an active but unconnected one is red.
                    txtConnection[1].setBackground(connected[1] ? Common.colorGreenBackground :
                                                 active[1]  ? Common.colorRedBackground: new Color(230,230,230));
                }
            };
            
            // Reads the Parameter values at the moment the Runnable runs, not when update was
            // called.
            Common.runOnEDT(r);
        }
    }

    //---------- modemStatePanel
    public class ModemStatePanel extends AbstractParamPanel {

        ParamTextField ptfState, ptfCom, ptfStep, ptfRetryCnt, ptfTimestamp, ptfDelay, ptfTimeout, ptfTotalResets;
        /**
         * Seconds left of the current modem delay, kept as a field between updates.
         */
        long remains;
        String state, action, delay, timestamp;

        /**
         * Builds a two-column form of read-only modem state machine fields. Some are grouped in
         * nested two-column panels with a narrower field width.
         */
        public ModemStatePanel() {
            super();
            setBorder(Common.createDefaultBorder("Stan silnika modemu"));
            setLayout(new GridLayout(0, 2, 5, 6));
            add(new JLabel("Stan połączenia:", SwingConstants.RIGHT));
            add(new SubPanel(ptfState = new ParamTextField(Parameter.MODEM_STATE) {
                @Override public String update() { return state; }}));

            add(new JLabel("Aktywny sygnał:", SwingConstants.RIGHT));
            add(new SubPanel(ptfCom = new ParamTextField(Parameter.MODEM_COM) {
                @Override public String update() { return action; }}));

            add(new JLabel("Opóźnienie:", SwingConstants.RIGHT));
            add(new SubPanel(ptfDelay = new ParamTextField(Parameter.MODEM_DELAY_MS) {
                @Override public String update() { return delay; }}));

            JPanel p;
            add(p = new JPanel(new GridLayout(0, 2, 5, 6))); p.add(new JLabel("Krok:", SwingConstants.RIGHT));
            p.add(new SubPanel(ptfStep = new ParamTextField(Parameter.MODEM_STEP), 6));

            add(p = new JPanel(new GridLayout(0, 2, 5, 6))); p.add(new JLabel("Powt.:", SwingConstants.RIGHT));
            p.add(new SubPanel(ptfRetryCnt = new ParamTextField(Parameter.MODEM_RETRY_CNT), 6));

            add(p = new JPanel(new GridLayout(0, 2, 5, 6)));
            p.add(new JLabel("Czas:", SwingConstants.RIGHT));
            p.add(new SubPanel(ptfTimestamp = new ParamTextField(Parameter.MODEM_TIMESTAMP_S) {
                @Override public String update() { return timestamp; }}, 6));

            add(p = new JPanel(new GridLayout(0, 2, 5, 6)));
            p.add(new JLabel("Resety:", SwingConstants.RIGHT));
            p.add(new SubPanel(ptfRetryCnt = new ParamTextField(Parameter.SYS_TOTAL_MODEM_RESETS), 6));

            Common.setEditableForAllTextFields(false,this);
        }

        /**
         * Prepares the state, signal, delay and elapsed-time strings, then lets the base update
         * refresh the fields.
         */
        public void update(boolean valid) {
            // Shows the raw code with its label, e.g. "(100) połączony". Unknown codes get the
            // Blad label.
            state = "(" + Parameter.MODEM_STATE.value + ") " + ModemState.find((int)Parameter.MODEM_STATE.value).name;
            action = "(" + Parameter.MODEM_COM.value + ") " + ModemCom.find((int)Parameter.MODEM_COM.value).name;
            // The delay is in milliseconds and is reduced to whole seconds before the elapsed time
            // is subtracted. For example, 5000 ms with timer 110 and timestamp 107 gives 5 - 3 =
            // 2.
            remains = Math.max(0, Parameter.MODEM_DELAY_MS.value / 1000L - (Parameter.TIMER_S.value - Parameter.MODEM_TIMESTAMP_S.value));
            // The all-ones 32-bit value means there is no delay and shows "--". Otherwise the text
            // reads like "2s / 5s".
            delay = (Parameter.MODEM_DELAY_MS.value == 0xFFFFFFFFL) ? "--" :
                (remains + "s / " + Parameter.MODEM_DELAY_MS.value / 1000 + "s");
            // Seconds elapsed since the modem state's timestamp, not a date.
            timestamp = Parameter.TIMER_S.value - Parameter.MODEM_TIMESTAMP_S.value + "s";

            super.update(valid);
        }
    }

    //---------- TotalsPanel
    public class TotalsPanel extends AbstractParamPanel {

        ParamTextField txtTotalSMSSent, txtLastSMSSentTime,
        txtTotalSMSReceived, txtLastSMSReceivedTime, txtTotalBytesSent, txtTotalBytesReceived,
        txtTotalDisconnectedTime, txtTotalConnectedTime, txtTotalRunningTime;

        /**
         * Values cached from the last valid update. They keep their previous contents when an
         * update arrives with invalid data.
         */
        boolean connected;
        long conTime, disTime, runTime;
        double conPercent, disPercent;
        String totalConnected, totalDisconnected, totalRunTime, lastReceptionTime = "";

        /**
         * Builds the transmission summary as label and field pairs. The byte counters get a unit
         * suffix through postUpdate, and the time fields show strings computed in update(boolean).
         */
        public TotalsPanel() {
            super(new GridLayout(0, 2, 5, 6));
            setBorder(Common.createDefaultBorder("Podsumowanie transmisji"));

            add(new JLabel("Wysłano SMSów:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalSMSSent = new ParamTextField(Parameter.SYS_TOTAL_SMSSENT)));

            add(new JLabel("Odebrano SMSów:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalSMSReceived = new ParamTextField(Parameter.SYS_TOTAL_SMSRECEIVED)));

            add(new JLabel("Wysłano przez GPRS:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalBytesSent = new ParamTextField(Parameter.SYS_TOTAL_BYTES_SENT) {
                @Override public String postUpdate(String s) { return s + " bajtów"; }}));

            add(new JLabel("Odebrano przez GPRS:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalBytesReceived = new ParamTextField(Parameter.SYS_TOTAL_BYTES_RECEIVED) {
                @Override public String postUpdate(String s) { return s + " bajtów"; }}));

            add(new JLabel("Ostatni odbiór:", SwingConstants.RIGHT));
            add(new SubPanel(new ParamTextField(Parameter.SYS_LAST_RECEPTION_TIME_S) {
                @Override public String update() { return lastReceptionTime; }}));

            add(new JLabel("Czas połączenia z bazą:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalConnectedTime = new ParamTextField(Parameter.SYS_LAST_CONNECTED_TIME_S) {
                @Override public String update() { return totalConnected; }}));

            add(new JLabel("Czas bez połączenia:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalDisconnectedTime = new ParamTextField(Parameter.SYS_LAST_DISCONNECTED_TIME_S) {
                @Override public String update() { return totalDisconnected; }}));

            add(new JLabel("Czas działania systemu:", SwingConstants.RIGHT));
            add(new SubPanel(txtTotalRunningTime = new ParamTextField(Parameter.TIMER_S) {
                @Override public String update() { return totalRunTime; }}));

            Common.setEditableForAllTextFields(false,this);
        }

        /**
         * Recomputes totals only for valid data. On invalid data the previous strings remain while
         * the base update still runs.
         */
        public void update(boolean valid) {
            if(valid) {
                // Any modem state code of 100 or more counts as connected, which matches the
                // ModemState codes from Connected upward.
                connected = Parameter.MODEM_STATE.value >= 100;
                conTime = Parameter.SYS_TOTAL_CONNECTED_TIME_S.value;
                disTime = Parameter.SYS_TOTAL_DISCONNECTED_TIME_S.value;
                runTime = Parameter.TIMER_S.value;
                // Adds the ongoing period to the stored total. For example, a stored connected
                // total of 1000, timer 5000 and last disconnect at 4800 gives 1200, or 24.000% of
                // 5000 s of running time.
                if(connected) conTime += Parameter.TIMER_S.value - Parameter.SYS_LAST_DISCONNECTED_TIME_S.value;
                else disTime += Parameter.TIMER_S.value - Parameter.SYS_LAST_CONNECTED_TIME_S.value;
                // Uses double arithmetic, so a zero running time yields NaN or Infinity instead of
                // throwing.
                conPercent = 100D * conTime/runTime;
                disPercent = 100D * disTime/runTime;

                totalConnected = String.format("%s  (%2.3f%%)", secToDMS(conTime), conPercent);
                totalDisconnected = String.format("%s  (%2.3f%%)", secToDMS(disTime), disPercent);
                totalRunTime = secToDMS(runTime);
                long lRT = Parameter.SYS_LAST_RECEPTION_TIME_S.value;
                // A reception time of 0 shows "--". Otherwise it is shifted by the GMT sync offset
                // before formatting.
                lastReceptionTime = lRT > 0 ? sec2TimeDate(lRT + Parameter.SYS_GMTSYNC_OFFSET_S.value) : "--";
            }
            super.update(valid);
        }
    }

    /**
     * Holds the event code entry, the optional debug level selector, and buttons that send modem
     * commands through the nested Action class.
     */
    public class TxTestPanel extends JPanel {
        TextField txtCode;

        public Action modemSendTest = new Action("Wyślij zdarzenie");
        public Action modemSendHiddenTest = new Action("Wyślij test niejawny");
        public Action modemSendSMS = new Action("Wyślij SMS");
        public Action modemReset = new Action("Reset modemu");
        public Action modemClose = new Action("Rozłącz połączenie");
        public Action modemShut = new Action("Rozłącz kontekst");
        public Action abortSending = new Action("Anuluj wysyłkę alarmów");
        public Action enable2ndConnection = new Action("Włącz drugie połączenie");
        public Action disable2ndConnection = new Action("Wyłącz drugie połączenie");
        public Action setDebugLevel = new Action("Komunikaty modemu");
        /**
         * Created only under fullControl. The setDebugLevel action reads it.
         */
        ParamComboBox<String> cmbDbgLevel;

        public TxTestPanel() {
            super(new BorderLayout());

            Box vBox = Box.createVerticalBox();
            JPanel diagNorth = new JPanel(new FlowLayout());
            add(vBox, BorderLayout.CENTER); vBox.add(diagNorth);
            setBorder(Common.createDefaultBorder("Test Transmisji"));
            diagNorth.add(new JLabel("Kod zdarzenia:", SwingConstants.RIGHT));
            JPanel p; diagNorth.add(p = new JPanel(new BorderLayout()));
            diagNorth.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(-5,0,-5,0),BorderFactory.createEmptyBorder()));
            p.add(txtCode = new TextField(), BorderLayout.WEST);
            txtCode.setColumns(4);

            diagNorth.add(Box.createHorizontalBox().add(Box.createHorizontalStrut(40)));
            // The debug level selector and its button are built only under fullControl.
            if(fullControl) {
                JPanel dbg = new JPanel(new FlowLayout());dbg.add(new JLabel("Poziom komunikatów:"));
                dbg.add(cmbDbgLevel = new ParamComboBox<String>(new Vector<String>(
                        Arrays.asList(new String[]{" 0 "," 1 "," 2 "," 3 "," 4 "," 5 "})), Parameter.SYS_DEBUG_MODEM) {
                    // The empty update override keeps the combo box from being changed by panel
                    // refreshes, so it holds the user's choice.
                    public void update(boolean valid) {}});
                // Starts with the last of the six levels selected.
                cmbDbgLevel.setSelectedIndex(5);
                cmbDbgLevel.setEnabled(true);
                dbg.add(new Button(setDebugLevel)); diagNorth.add(dbg);
            }

            vBox.add(Box.createVerticalStrut(3));

            vBox.add(p = new JPanel(new GridLayout(0, 4, 0, 0)),BorderLayout.SOUTH);
            p.add(new Button(modemSendTest));
            p.add(new Button(modemSendSMS));
            p.add(new Button(modemReset));
            p.add(new Button(abortSending));

            p.add(new Button(modemSendHiddenTest));
            p.add(new Button(modemClose));
            p.add(new Button(modemShut));
            p.add(new Button(enable2ndConnection));
        }

        /**
         * Dispatches on identity with the action fields of the enclosing TxTestPanel. Each branch
         * stores one command code.
         */
        public class Action extends AbstractAction {
            public Action(String name) { super(name); }
            @Override public void actionPerformed(ActionEvent arg0) {
                // Clears the command first, so an action that matches no branch leaves it at 0 and
                // queues nothing below.
                Parameter.setNumParam(Parameter.MODEM_COMMAND, 0L);
                if(this == modemSendTest) {
                    String s = txtCode.getText();
                    // The event code is cut to at most 8 characters, and the field is updated to
                    // show what was actually stored.
                    if(s.length() > 8) s = s.substring(0,8);
                    txtCode.setText(s);
                    Parameter.setStringParam(Parameter.MODEM_TMPCODE, s);
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.SendTestCommand);
                } else if(this == modemSendHiddenTest) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.SendHiddenTestCommand);
                } else if(this == modemSendSMS) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.SendSMSCommand);
                } else if(this == modemReset) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.ResetModemCommand);
                } else if(this == modemClose) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CloseConnectionCommand);
                } else if(this == modemShut) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandShutConnection);
                } else if(this == abortSending) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.AbortSendingCommand);
                } else if(this == enable2ndConnection) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandEnable2ndConnection);
                } else if(this == disable2ndConnection) {
                    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandDisable2ndConnection);
                } else if(this == setDebugLevel) {
                    // Stores the selected index as the debug parameter value, pushes it through
                    // the combo box, and logs the resulting numeric value.
                    Parameter.SYS_DEBUG_MODEM.setValue("SelIdx:" + cmbDbgLevel.getSelectedIndex());
                    cmbDbgLevel.setParam();
                    xprintfn("Setting modem debug level: %d", Parameter.SYS_DEBUG_MODEM.value);
                    // Queues only the write task and returns, so no execute task follows, unlike
                    // the command branches.
                    main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
                    return;
                }
                // A non-zero command is written to the modem before the execute task that runs it
                // is queued.
                if(Parameter.MODEM_COMMAND.value !=  0) {
                    main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
                    main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
                }
            }
        }
    }

    //Constructor
    public ModemStatusPanel(MAIN main, boolean editable) {
        // Places the GSM info panel, and under fullControl the test panel, in the left column. The
        // right column holds the state panel, only under fullControl, and the totals panel.
        super(new BorderLayout());
        this.main = main;
        JPanel top = new JPanel();
        add(top, BorderLayout.NORTH);
        Box box; top.add(box = Box.createHorizontalBox());
        JPanel left = new JPanel(new BorderLayout());
        JPanel right = new JPanel(new BorderLayout());
        box.add(left);
        box.add(right);
        left.add(box = Box.createVerticalBox(), BorderLayout.NORTH);
        // The GSM info panel is created first and is always shown.
        box.add(gsmInfoPanel = new GSMInfoPanel());

        //diagnostic GSM panel
        txTestPanel = new TxTestPanel();
        // The test panel is built regardless, but it is shown only under fullControl.
        if(fullControl) box.add(txTestPanel);

        right.add(box = Box.createVerticalBox(), BorderLayout.NORTH);
        //modemstateMachinePanel
        if(fullControl) box.add(modemStatePanel = new ModemStatePanel());
        //tx/rx summary
        box.add(totalsPanel = new TotalsPanel());

        // The button strip is added only for a non-editable panel, and its buttons only under
        // fullControl. Otherwise an empty panel fills the bottom area.
        if(!editable) {
            JPanel buttons = new JPanel(); buttons.setLayout(new FlowLayout());
            if(fullControl) {
                buttons.add(new Button(actionSync));
                buttons.add(new Button(actionTest));
                buttons.add(new Button(actionShowLoc));
            }
            add(buttons, BorderLayout.SOUTH);
        }
    }
}
