/*
 * A Swing panel that shows the file name, status and progress of the last firmware upgrade, and
 * sends a firmware image to the connected device one page at a time through the task queue of
 * main.comEngine. The button handlers start background threads. These threads queue ComTask
 * objects, check each task's state every 100 ms using msleep, and update the static labels and
 * progress bar through helpers that post to the event thread. The local-file path queues a
 * settings read, bootloader entry and RESET_UPGRADE before it sends any page; the other path
 * queues only RESET_UPGRADE. Both paths finish with an exit-bootloader task and wait up to 5 s for
 * it. MAIN.fullControl decides which buttons appear.
 */
package ui;

import ctrl.Firmware;
import ctrl.MAIN;
import ctrl.tasks.ComTask;
import ctrl.tasks.ComUpgradeTask;
import ctrl.tasks.Packet;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import ui.components.AbstractParamPanel;

import util.Common;
import util.XPrintF;

/**
 * Panel odpowiedzialny za aktualizację firmware
 */
public class UpgradePanel extends AbstractParamPanel {

    /**
     * Set once in the constructor. Every worker method reaches the device only through
     * main.comEngine.
     */
    final MAIN main;
    /**
     * Read once, when the class is initialised. It decides whether the constructor adds the Enter
     * and Exit Bootloader buttons.
     */
    public static final boolean testMode = MAIN.fullControl;
    /**
     * ButtonAction.actionPerformed tells the two actions apart by object identity, so each field
     * must keep the instance created here.
     */
    public ButtonAction actionEnterBootloader = new ButtonAction("Enter Bootloader");
    public ButtonAction actionExitBootloader = new ButtonAction( "Exit Bootloader" );
    /**
     * These are static, so every instance shares them. Each constructor call replaces them, so the
     * helper methods update the widgets of the panel built last.
     */
    public static JLabel fileNameLabel, statusLabel, progressLabel;
    public static JProgressBar progressBar;
    private JButton upgradeButton, localUpgradeButton;
    /**
     * getFile declares a local variable with the same name, so getFile never changes this field.
     */
    public static File upgradeFile = new File("firmware/payload_A.encrypted");

    JToggleButton tbt;

    public static final String upgradeDomain = "@";
    public static final String upgradePort = "0000";
    public static final String upgradeAPN = "internet";
    public static final String upgradeUser = "";
    public static final String upgradePassword = "";
    /**
     * Joins the five server fields with commas, in the order domain, port, APN, user, password.
     * btnEnterBootloaderTCPClicked sends this text one char per list entry.
     */
    public static final String upgradeServerText = upgradeDomain + "," + upgradePort + "," + upgradeAPN + "," + upgradeUser + "," + upgradePassword;

    /**
     * Pobierz plik z local fs
     * @return File
     */
    public File getFile()
    {
        // The chooser opens in the working directory. If the user cancels or an error occurs, the
        // method skips the checks and returns null at the end.
        JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));

        File upgradeFile = null;

        int returnVal = fc.showOpenDialog(MAIN.frame);

        if(returnVal == JFileChooser.APPROVE_OPTION) {
            upgradeFile = fc.getSelectedFile();

            // czy rzeczywiscie firmware?
            boolean invalid = true;

            // plik musi być dłuższy niż sygnatura
            if( upgradeFile.length() > 8 ) {
                // Any IOException is caught here and ignored, which leaves invalid true. An
                // unreadable file is therefore reported the same way as a wrong one.
                try {
                    byte sig[] = new byte[8];

                    DataInputStream dis = new DataInputStream( new FileInputStream( upgradeFile ) );

                    // odczytaj 8 bajtów sygnatury
                    if( dis.read(sig, 0, 8) == 8 ) {
                        // Logs the first byte and the two words that Common.buildLong builds from
                        // offsets 0 and 4, whatever the check below decides.
                        XPrintF.xprintfn("sig: %02x %08x %08x", sig[0], Common.buildLong(sig, 0), Common.buildLong(sig, 4));

                        // Both expected words must match the header words exactly. A file of 8
                        // bytes or fewer never reaches this point, because of the length test
                        // above.
                        long firmwareSig[] = { 0xcb43a838L, 0xdd833901L };

                        if (Common.buildLong(sig, 0) == firmwareSig[0]
                                && Common.buildLong(sig, 4) == firmwareSig[1]
                        ) {
                            invalid = false;
                        }
                    }

                    // Runs after the header comparison, whether or not it matched.
                    dis.close();
                } catch(IOException e){}

            }

            // The file is returned only if both header words matched. Otherwise a red message is
            // logged and the method falls through to return null.
            if( invalid == false )
                return upgradeFile;
            else
                XPrintF.xprintfn(Common.colorRed, "Not a valid firmware file!");
        }
        return null;
    }

    /**
     * One action class serves two buttons. actionPerformed compares this with
     * actionEnterBootloader and actionExitBootloader to pick what to queue.
     */
    public class ButtonAction extends AbstractAction {
        public ButtonAction( String text ) {
            super(text);
        }

        public void actionPerformed(ActionEvent event) {
            // Entering the bootloader needs a connection. Without one, an error dialog is shown
            // and nothing is queued.
            if( this == actionEnterBootloader ) {

                if( MAIN.get().isConnected() == false ) {
                    JOptionPane.showMessageDialog( MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE );
                    return;
                }

                XPrintF.xprintfn( "Enter bootloader" );
                // Clearing first drops pending tasks, so the settings read and ENTER_BOOTLOADER
                // run next and in that order.
                main.comEngine.clearQueue();
                // najpierw przeczytaj ustawienia
                main.comEngine.queueTask(TaskId.READ_VITIAL_SETTINGS);
                main.comEngine.queueTask(TaskId.ENTER_BOOTLOADER);
            }
            // Exit does not check the connection and does not clear the queue, so EXIT_BOOTLOADER
            // runs after any tasks still pending.
            if( this == actionExitBootloader ) {
                XPrintF.xprintfn( "Exit bootloader" );
                main.comEngine.queueTask(TaskId.EXIT_BOOTLOADER);
            }
        }
    }



    /**
     * Callers run on worker threads, so the label change is posted to the Swing event thread.
     */
    private void setStatusLabel(Color color, String status)
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                statusLabel.setForeground( color );
                statusLabel.setText(status);
            }
        });
    }

    private void setFileName(String fileName)
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fileNameLabel.setText(fileName);
            }
        });
    }

    /**
     * The percentage is computed in float and then truncated. For example, with 125 pages and
     * current page 50: 50/125 = 0.4, times 100 gives 40. Callers pass (1, 0) to reset to 0%. With
     * numberOfPages 0 and currentPage 0, the float result is NaN, which the cast turns into 0.
     */
    private void setProgress(int numberOfPages, int currentPage)
    {
        final int progress = (int)(((float) currentPage/numberOfPages)*100);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText( Integer.toString(progress) + "%");
                progressBar.setValue(progress);
            }
        });
    }

    /**
     * Builds the layout: a titled box with the labels and progress bar at the top, and a button
     * row at the bottom. The static widgets are assigned here.
     */
    public UpgradePanel(final MAIN main) {
        this.main = main;

        setLayout(new BorderLayout());

        JPanel northPanel = new JPanel(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);
        {
            JPanel upgradeMainPanel = new JPanel();

            upgradeMainPanel.setBorder( BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Ostatni upgrade"),
                        BorderFactory.createEmptyBorder(2, 5, 10, 5)
                    )
            ));

            upgradeMainPanel.setLayout(new BorderLayout(40, 0));
                {
                    // Each grid has four rows, but each column receives only three labels, so the
                    // fourth row stays empty.
                    JPanel leftPanel = new JPanel(new GridLayout(4, 1, 10, 10));
                    JPanel rightPanel = new JPanel(new GridLayout(4, 1, 10, 10));

                    leftPanel.add(new JLabel("Nazwa pliku: "));
                    leftPanel.add(new JLabel("Status: "));
                    leftPanel.add(new JLabel("Postęp: "));

                    fileNameLabel   = new JLabel("---");
                    statusLabel     = new JLabel("---");
                    progressLabel   = new JLabel("0%");

                    rightPanel.add(fileNameLabel);
                    rightPanel.add(statusLabel);
                    rightPanel.add(progressLabel);

                    // This label has not been laid out, so getHeight returns 0. Only the width of
                    // 300 matters for the right column's preferred size.
                    JLabel label = new JLabel();
                    rightPanel.setPreferredSize(new Dimension(300, label.getHeight()));

                    JPanel westPanel = new JPanel();
                    westPanel.setLayout(new BorderLayout());

                    // Placing the box in the WEST slot of westPanel keeps it at its preferred
                    // width instead of stretching it across the panel.
                    westPanel.add(upgradeMainPanel, BorderLayout.WEST);
                    northPanel.add(westPanel, BorderLayout.CENTER);

                    upgradeMainPanel.add(leftPanel, BorderLayout.WEST);
                    upgradeMainPanel.add(rightPanel, BorderLayout.CENTER);
                    // An empty panel fills the north slot of the box, above the labels.
                    upgradeMainPanel.add(new JPanel(), BorderLayout.NORTH);

                    progressBar = new JProgressBar();
                    upgradeMainPanel.add( progressBar, BorderLayout.SOUTH );
                }
        }

        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());
        // The Enter and Exit Bootloader buttons are added only in full-control mode.
        if( testMode ) {
            buttons.add(new JButton(actionEnterBootloader));
            buttons.add(new JButton(actionExitBootloader));
        }

        upgradeButton = new JButton("Upgrade firmware'u");
        // The upgrade runs on a new thread because upgradeRequested blocks in sleep loops. Running
        // it on the event thread would freeze the progress updates it posts.
        upgradeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        upgradeRequested();
                    }
                }).start();
            }
        });
        // upgradeButton is added only in full-control mode. localUpgradeButton is always added but
        // hidden in that mode, so only one of the two upgrade buttons is visible.
        if( MAIN.fullControl )
            buttons.add(upgradeButton);

        localUpgradeButton = new JButton("Załaduj nowy firmware z pliku");
        localUpgradeButton.setVisible( ! MAIN.fullControl );
        localUpgradeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The local upgrade is refused when chTCP() returns true. This check runs on the
                // event thread, before any worker thread starts.
                if( MAIN.get().chTCP() ) {
                    JOptionPane.showMessageDialog( MAIN.frame, "Nie można aktualizować przez TCP", "Błąd", JOptionPane.ERROR_MESSAGE );
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        localUpgradeRequested();
                    }
                }).start();
            }
        });
        buttons.add(localUpgradeButton);

        // The button and its listener are always created, but the button is only placed on screen
        // in full-control mode.
        JButton tcpEnterBootloader = new JButton("enter bootloader via TCP");
        if( MAIN.fullControl )
            buttons.add(tcpEnterBootloader);
        tcpEnterBootloader.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e){

                // The connection check runs before the thread starts, so no task is queued when
                // there is no connection.
                if( MAIN.get().isConnected() == false ) {
                    JOptionPane.showMessageDialog( MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE );
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        btnEnterBootloaderTCPClicked();
                    }
                }).start();
            }
        });

        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Akcja dla wejscia do bootloadera
     */
    private void btnEnterBootloaderTCPClicked() {
        // wyślij ustawienia serwera aktualizacji
        ComTask t = new ComTask( TaskId.UP );
        // The body is the list from Common.breakLong, followed by one entry per char of
        // upgradeServerText. This list becomes the BootloaderCommand packet.
        List<Integer> body = new ArrayList<>();
        body.addAll(Common.breakLong( 0x00010203L ) );       // dodaj 4 bajty sygnatury

        // dodaj do wysyłanej wiadomosci nazwę serwera do którego mają sie połączyć
        for( int i=0; i<upgradeServerText.length(); i++ )
            body.add((int) upgradeServerText.charAt( i ) );

        // i wysyłaj
        Packet setUpgPacket = Packet.buildPacket( Packet.Type.BootloaderCommand, body );
        // A single UP task carries the packet. Its state is what the wait loop below checks.
        t.addOutPacket( setUpgPacket );
        main.comEngine.queueTask( t );

        // teraz czekaj 15 sec na odpowiedź
        long startTime = System.currentTimeMillis();
        // Checks every 100 ms for up to 15 s. It stops early only on RESP_OK; any other state
        // keeps it waiting until the time runs out.
        while (System.currentTimeMillis() - startTime < 15000 && (t.getState() != ComTask.State.RESP_OK)) {
            msleep( 100 );
        }

        // On a timeout, the status is set to red, progress is reset to 0% and both upgrade buttons
        // are enabled again. This path never disabled them.
        if( t.getState() != ComTask.State.RESP_OK ) {
            JOptionPane.showMessageDialog( MAIN.frame, "nie udało się uruchomić bootloadera err: 0x01", "Błąd upgrade'u firware'u", JOptionPane.PLAIN_MESSAGE);
           setStatusLabel( Color.RED, "BŁĄD" );
            setProgress(1, 0);
            setUpgradeButtonEnabled( true );
            return;
        }

        XPrintF.xprintfn(Color.GREEN, "bootloader settings upload ok");

        // przerwij kolejkę i wyślij sygnał aby uruchomił bootloadera
        ComTask bootloaderEnterTask = new ComUpgradeTask( TaskId.ENTER_BOOTLOADER );
        // The queue is cleared so that ENTER_BOOTLOADER runs next. The method returns without
        // waiting for its response.
        main.comEngine.clearQueue();
        main.comEngine.queueTask( bootloaderEnterTask );
        XPrintF.xprintfn(Color.GREEN, "wysłano polecenia wejścia do bootloadera");

    }

    /**
     * Włącz lub wyłącz przyciski aktualizacji
     * @param enabled czy przyciski mają być aktywne
     */
    private void setUpgradeButtonEnabled(boolean enabled) {
        // Enables or disables both upgrade buttons, visible or not. The action is posted to the
        // event thread because callers are worker threads.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                upgradeButton.setEnabled(enabled);
                localUpgradeButton.setEnabled(enabled);
            }
        });
    }

    /**
     * Aktualizuj z pliku lokalnego
     */
    private void localUpgradeRequested() {
        // Full upgrade from a chosen file: read settings, enter the bootloader, reset, write the
        // pages one by one, then exit. Any page that gets no RESP_OK stops the run.
        int returnVal;
        File file;

        final Color lightGreen = new Color(0, 150, 0);

        JFileChooser fc = new JFileChooser();

        fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
        returnVal = fc.showOpenDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();

            Firmware firmware = new Firmware();

            // If the file cannot be read, a dialog is shown. No label, progress or button state
            // has changed yet.
            if( firmware.readFile( file ) == false ) {
                JOptionPane.showMessageDialog( MAIN.frame, "wystąpił błąd podczas odczytu pliku zawierającego firmware", "Błąd pliku", JOptionPane.PLAIN_MESSAGE);
                return;
            }

            setFileName(file.getName());
            setStatusLabel(lightGreen, "Aktualizacja w toku");
            setProgress(1, 0);
            setUpgradeButtonEnabled(false);


            // 137 & 0xff stays 137. The loop stops once flashPageIdx goes past this value, even if
            // pages remain.
            final int MAX_FLASH_WRITE_PAGE_IDX = 137 & 0xff;
            final int MAX_PAGES = 125;


            // At most MAX_PAGES pages are sent. For example, a filePages value of 200 gives 125
            // loop passes and a final progress of 125/125.
            int pages = firmware.filePages;

            if( pages > MAX_PAGES )
                pages = MAX_PAGES;

            // Moves the firmware back to its first page, because getPage below returns the current
            // page.
            firmware.firstPage();
            // Clearing the queue makes the settings read, ENTER_BOOTLOADER and RESET_UPGRADE run
            // ahead of the first page task, in that order.
            main.comEngine.clearQueue();

            // najpierw przeczytaj ustawienia
            main.comEngine.queueTask(TaskId.READ_VITIAL_SETTINGS);

            // wejdź do bootloadera
            main.comEngine.queueTask(TaskId.ENTER_BOOTLOADER);

            // reset upgrade'u
            main.comEngine.queueTask(TaskId.RESET_UPGRADE);

            // Shows 0% using the capped page count, before the first page is queued.
            setProgress(pages, 0);

            for( int i=0; i<pages; i++ ) {

                // pokaż postęp
                setProgress(pages, i);

                // pobierz zawartosc strony
                List<Integer> pageContent = firmware.getPage();

                // zapakuj strone do pakietu
                Packet packet = Packet.buildPacket( Packet.Type.UpgradePage, pageContent );

                // zanim coś wykonasz to wyczyść i zacznij logować wiadomosc od firmware!
                MAIN.get().parser.resetLog();
                // The log is cleared and logging starts before the task is queued, so any text the
                // device sends while the page is written is captured for the error check below.
                MAIN.get().parser.startLogging();

                // wykonaj zadanie upgrade strony
                ComUpgradeTask t = new ComUpgradeTask( TaskId.UP );
                t.addOutPacket( packet );
                // The task decides its own timeout through getTimeout. The loop below waits at
                // most that long.
                main.comEngine.queueTask( t );

                // teraz czekaj na odpowiedź
                long startTime = System.currentTimeMillis();

                // Sleeps first and then checks, so every page waits at least 100 ms. On RESP_OK,
                // logging stops and the log is cleared before the loop breaks.
                while (System.currentTimeMillis() - startTime < t.getTimeout() ) {
                    msleep( 100 );

                    if ( t.getState() == ComTask.State.RESP_OK ) {
                        MAIN.get().parser.stopLogging();
                        MAIN.get().parser.resetLog();
                        break;
                    }
                }


                // brak odpowiedzi w czasie
                if (t.getState() != ComTask.State.RESP_OK) {

                    // skończ logować
                    MAIN.get().parser.stopLogging();

                    // i przeanalizuj log
                    String log = MAIN.get().parser.getLog();
                    // The captured text is read before it is cleared. The checks that follow use
                    // this copy.
                    MAIN.get().parser.resetLog();

                    // The checks run in order: first the marker string, then "Unsupported packet
                    // type", which shows the "enter the bootloader first" message. Otherwise a
                    // generic error naming firmware.flashPageIdx is shown.
                    if (log.contains("FRERER?"))
                        JOptionPane.showMessageDialog(MAIN.frame, "Wersja firmware'u niewłaściwa dla podłączonego nadajnika", "Błąd wgrywania firmware'u", JOptionPane.PLAIN_MESSAGE);
                    else if (log.contains("Unsupported packet type"))
                        JOptionPane.showMessageDialog(MAIN.frame, "Najpierw należy wejść do bootloadera", "Błąd wgrywania firmware'u", JOptionPane.PLAIN_MESSAGE);
                    else
                        JOptionPane.showMessageDialog(MAIN.frame, "wystąpił błąd podczas zapisu strony " + firmware.flashPageIdx, "Błąd wgrywania firmware'u", JOptionPane.PLAIN_MESSAGE);


                    // Before returning, the failure path shows red "BŁĄD", resets progress, queues
                    // EXIT_BOOTLOADER without waiting for it, and enables the buttons again.
                    setStatusLabel(Color.RED, "BŁĄD");
                    setProgress(1, 0);

                    // przerwij i wyjdź z bootloadera
                    main.comEngine.queueTask(TaskId.EXIT_BOOTLOADER);
                    setUpgradeButtonEnabled(true);
                    return;
                }

                // skończ logować
                MAIN.get().parser.stopLogging();
                MAIN.get().parser.resetLog();

                // The nextPage call is inside this print statement. Deleting the line would also
                // delete that call between two getPage reads. The flashPageIdx check that follows
                // can end the loop before all pages are sent.
                System.out.println("next page exists: " + firmware.nextPage());

                // zakończ po przekroczeniu maksymalnego indeksu strony
                if( firmware.flashPageIdx > MAX_FLASH_WRITE_PAGE_IDX )
                    break;
            }

            // Shows 100% even when the loop stopped early because of the page-index limit.
            setProgress(pages, pages);

            // wyjdź z bootloadera
            ComTask bootloaderExitTask = new ComUpgradeTask( TaskId.EXIT_BOOTLOADER );
            // The queue is cleared so the exit task runs next. Its state is then checked for up to
            // 5 s.
            main.comEngine.clearQueue();
            main.comEngine.queueTask( bootloaderExitTask );

            // teraz czekaj 5 sec na odpowiedź
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 5000 && (bootloaderExitTask.getState() != ComTask.State.RESP_OK)) {
                msleep( 100 );
            }

            // If no RESP_OK arrives in time, an error is reported, a second plain EXIT_BOOTLOADER
            // is queued, and the buttons are enabled again.
            if( bootloaderExitTask.getState() != ComTask.State.RESP_OK ) {
                JOptionPane.showMessageDialog( MAIN.frame, "nie udało się uruchomić programu", "Błąd upgrade'u firware'u", JOptionPane.PLAIN_MESSAGE);
                setStatusLabel( Color.RED, "BŁĄD" );
                setProgress(1, 0);
                // mimo błędu wyjdź z bootloadera
                main.comEngine.queueTask(TaskId.EXIT_BOOTLOADER);
                setUpgradeButtonEnabled( true );
                return;
            }

            // Reached only when every page and the exit task returned RESP_OK.
            setStatusLabel(lightGreen, "Aktualizacja zakończona pomyślnie");
            setUpgradeButtonEnabled(true);
        }
    }

    /**
     * Same page-writing loop as localUpgradeRequested, but the queue is not cleared and no
     * settings read or bootloader entry is queued; only RESET_UPGRADE comes first. The device must
     * already be in its bootloader. If it is not, the "Unsupported packet type" branch reports
     * that. A failed page returns without queueing an exit.
     */
    private void upgradeRequested() {
        int returnVal;
        File file;

        final Color lightGreen = new Color(0, 150, 0);

        JFileChooser fc = new JFileChooser();

        fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
        returnVal = fc.showOpenDialog( null );

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();

            Firmware firmware = new Firmware();

            if( firmware.readFile( file ) == false ) {

                JOptionPane.showMessageDialog( MAIN.frame, "wystąpił błąd podczas odczytu pliku zawierającego firmware", "Błąd pliku", JOptionPane.PLAIN_MESSAGE);
                return;
            }

            setFileName(file.getName());
            setStatusLabel(lightGreen, "Aktualizacja w toku");
            setProgress(1, 0);
            setUpgradeButtonEnabled( false );

            final int MAX_FLASH_WRITE_PAGE_IDX = 137 & 0xff;
            final int MAX_PAGES = 125;

            int pages = firmware.filePages;

            if( pages > MAX_PAGES )
                pages = MAX_PAGES;

            // Moves the firmware back to its first page before the loop reads pages with getPage.
            firmware.firstPage();

            // reset upgrade'u
            main.comEngine.queueTask(TaskId.RESET_UPGRADE);

            setProgress(pages, 0);

            for( int i=0; i<pages; i++ ) {

                // pokaż postęp
                setProgress(pages, i);

                // pobierz zawartosc strony
                List<Integer> pageContent = firmware.getPage();

                // zapakuj strone do pakietu
                Packet packet = Packet.buildPacket( Packet.Type.UpgradePage, pageContent );

                // zanim coś wykonasz to wyczyść i zacznij logować wiadomosc od firmware!
                MAIN.get().parser.resetLog();
                MAIN.get().parser.startLogging();

                // wykonaj zadanie upgrade strony
                ComUpgradeTask t = new ComUpgradeTask( TaskId.UP );
                t.addOutPacket( packet );
                main.comEngine.queueTask( t );

                // teraz czekaj na odpowiedź
                long startTime = System.currentTimeMillis();

                // Checks the task every 100 ms until its own timeout runs out or it reaches
                // RESP_OK.
                while (System.currentTimeMillis() - startTime < t.getTimeout() ) {
                    msleep( 100 );

                    if ( t.getState() == ComTask.State.RESP_OK ) {
                        MAIN.get().parser.stopLogging();
                        MAIN.get().parser.resetLog();
                        break;
                    }
                }


                // brak odpowiedzi w czasie
                if (t.getState() != ComTask.State.RESP_OK) {

                    // skończ logować
                    MAIN.get().parser.stopLogging();

                    // i przeanalizuj log
                    String log = MAIN.get().parser.getLog();
                    MAIN.get().parser.resetLog();

                    if (log.contains("FRERER?"))
                        JOptionPane.showMessageDialog(MAIN.frame, "Wersja firmware'u niewłaściwa dla podłączonego nadajnika", "Błąd wgrywania firmware'u", JOptionPane.PLAIN_MESSAGE);
                    else if (log.contains("Unsupported packet type"))
                        JOptionPane.showMessageDialog(MAIN.frame, "Najpierw należy wejść do bootloadera", "Błąd wgrywania firmware'u", JOptionPane.PLAIN_MESSAGE);
                    else
                        JOptionPane.showMessageDialog(MAIN.frame, "wystąpił błąd podczas zapisu strony " + firmware.flashPageIdx, "Błąd wgrywania firmware'u", JOptionPane.PLAIN_MESSAGE);

                    setStatusLabel(Color.RED, "BŁĄD");
                    setProgress(1, 0);
                    setUpgradeButtonEnabled(true);
                    return;
                }

                // skończ logować
                MAIN.get().parser.stopLogging();
                MAIN.get().parser.resetLog();

                // As in the local path, the nextPage call happens inside this print statement.
                System.out.println("next page exists: " + firmware.nextPage());

                // zakończ po przekroczeniu maksymalnego indeksu strony
                if( firmware.flashPageIdx > MAX_FLASH_WRITE_PAGE_IDX )
                    break;
            }

            setProgress(pages, pages);

            // wyjdź z bootloadera
            ComTask bootloaderExitTask = new ComUpgradeTask( TaskId.EXIT_BOOTLOADER );
            // Here the queue is cleared only after all pages, right before the exit task. On a
            // timeout, this path does not queue a second exit.
            main.comEngine.clearQueue();
            main.comEngine.queueTask( bootloaderExitTask );

            // teraz czekaj 5 sec na odpowiedź
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 5000 && (bootloaderExitTask.getState() != ComTask.State.RESP_OK)) {
                msleep( 100 );
            }

            if( bootloaderExitTask.getState() != ComTask.State.RESP_OK ) {
                JOptionPane.showMessageDialog( MAIN.frame, "nie udało się uruchomić programu", "Błąd upgrade'u firware'u", JOptionPane.PLAIN_MESSAGE);
                setStatusLabel( Color.RED, "BŁĄD" );
                setProgress(1, 0);
                setUpgradeButtonEnabled( true );
                return;
            }

            setStatusLabel(lightGreen, "Aktualizacja zakończona pomyślnie");
            setUpgradeButtonEnabled(true);
        }
    }

    /**
     * An interrupt is printed and swallowed, and catching it clears the flag. The polling loops
     * that call this keep running until their own time limits.
     */
    private void msleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The panel has no parameters to send, so this does nothing.
     */
    @Override
    public void setParams() {
        // nic nie rób
    }

    /**
     * Only passes the call to AbstractParamPanel. The panel adds no behaviour of its own here.
     */
    @Override
    public void update(boolean valid) {
        super.update(valid);
    }
}
