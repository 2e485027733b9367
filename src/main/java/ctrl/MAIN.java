/*
 * Starts and wires the configurator application: main() moves onto the Swing event thread, and
 * start() parses options, loads settings and derives device capability flags from the saved device
 * name. It then builds the database, parameter control, parser, packet sender and communication
 * engine, shows the frame, and starts the sender and engine threads before opening a serial or TCP
 * channel. The one instance is kept in a static field so that static helpers such as queueTask and
 * getComEngine can reach it. Connection state is spread over comOk, the atomic isConnected flag
 * and the engine's task queue, and connectionLost, connectionOk, closeChannel and quit reset or
 * advance it together with the transports.
 */
package ctrl;

import codes.CodesIO;
import codes.Device;
import codes.GARTDefaultDevice;

import ctrl.tasks.ComTask;
import ctrl.tasks.Packet;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import rep.Database;
import rep.ParamControl;
import rep.Parameter;

import ui.MainPanel;
import ui.components.ConsolePane;

import util.Common;
import util.Images;
import util.RShelper;
import util.Settings;
import util.Time;
import util.XPrintF;
import util.logger.Logger;


public class MAIN {

	/* versions */
	public static final int 	MIN_FW_VERSION = 200;
	public static final int 	MAX_FW_VERSION = 250;
	public static final String 	VERSION_NUMBER = "2.21";
	public final static boolean GENERATE_5_EVENT_CODES = false;
	public final static boolean GENERATE_50_EVENT_CODES = false;

	
	/**
	 * Selects which transport chTCP, closeChannel and PacketSender use.
	 */
	public enum Channel {SERIAL, TCP};
	
	/**
	 * args4j fills these static flags in parseCommandLine. fullControl also turns on logging and
	 * lets startup open TCP, and onlyProgramming changes the title and the UI font.
	 */
	@Option(name = "-fullControl")
	public static boolean fullControl = false;
	@Option(name = "-onlyProgramming")
	public static boolean onlyProgramming = false;
	@Option(name = "-TCPControl")
	public static boolean TCPControl = false;
	@Option(name = "-KlientLOG")
	public static boolean KlientLOG = false;
	public static long ManipulatorSinceVer = 999;
	public static boolean displayQueuedTasks = false;
	public static boolean DEBUG_TASKS = false;

	/**
	 * start() resets these capability flags and sets them again from Settings.deviceName, so the
	 * values here hold only until start runs.
	 */
	static public boolean hasDialer = true;
	static public boolean isCA = true;
	static public boolean isRF = true;
	static public boolean hasAC = true;										//terminal has connected power source
 	static public boolean hasManipulator = true;
	
	static public boolean isCR = false;
	
	static public long copyVer = 0;
	
	public static String VER;        											//version of a device connected
	public static String TITLE;

	static public boolean logging = false;
	static public String logFileName = "log.txt";
	
	/**
	 * isValidDeviceName matches against this list exactly and case-sensitively.
	 */
	private final static List<String> VALID_NAMES = Arrays.asList(new String[]{ 
			"ST-GNSvEC", "ST-GNSvCA", "ST-GNSvRF", "ST-GNSvCR",
			"ST-GDCvEC", "ST-GDCvRF", "ST-GDSvEC", "ST-GDSvRF", "ST-GNCvEC", "ST-GNCvRF"});
	public final static int 	STR_DEV_NAME_LEN 	= 20;							// length of string 'devName' in BasicStatus
	public final static int 	PHONE_NUMBER_BUF_SIZE 	= 15;						// length in bytes including terminator
	public final static int 	DOMAIN_ADDRESS_LEN 	= 25;							// length in bytes including terminator
	public final static int 	REMOTE_NAME_LEN 	= 20;							// length in bytes including terminator
	public final static int 	APN_STR_LEN 		= 20;							// length in bytes including terminator
	public final static long	PSW_STR_LEN			= 32;							// length in bytes including terminator
	public final static int 	TCP_PORT 			= 30071;
	public final static int 	TERMINAL_ADDRESS 	= 0x09;
	public final static int 	DEVICE_ADDRESS		= 0x05;

	public final static int 	vertGap = 6;
	public final static int 	vertGap2 = 3;
	
	/**
	 * Computed once when the class loads, as the preferred height of a fresh combo box minus 8
	 * pixels.
	 */
	public static int dimH = (int)((new JComboBox<String>().getPreferredSize().getHeight()-8));
	
	//for rep. communication
	public static boolean DEBUG_UI_UPDATE = false;
	public static boolean DEBUG_PACKETS = false; 
	public final static int startingPanelIndex = 0;
	public static boolean DEBUG_PARAM_TASKS = false; 
	public static boolean DEBUG_CODES_TASKS = false; 
	public static boolean DEBUG_PARAM_READ = false; 
	public static boolean DEBUG_PARAM_WRITE = false; 
	public static boolean DEBUG_PARAM_DECODE = false;
	public static boolean DEBUG_PARAM_CONTROL = false; 
	/**
	 * connectionRecovered sets this true; connectionLost and closeCOM set it false. For serial,
	 * isConnected() needs it together with an open transport.
	 */
	public static AtomicBoolean isConnected = new AtomicBoolean(false);
	
	public final static boolean AUTO_CONNECT = true; 
	public final static boolean showUpdateTime = false;
	/**
	 * When true, connectionLost also drops comOk, invalidates parameters and replaces the engine
	 * queue with a single status read.
	 */
	public boolean disableOnComLost = true;
	private boolean onlineMode = true;
	public boolean autoUpgrade = true;
	public boolean authorization = false;
	static public String password = null;
	public static int passwordRetryCount = 0;
	public final static int PASSWORD_MAX_RETRY = 1;

	
	public boolean getOnlineMode() {
		return onlineMode;
	}
	
	/**
	 * Every listener registered on the monitor is notified after the flag changes.
	 */
	public void setOnlineMode(boolean onlineMode) {
		this.onlineMode = onlineMode;
		monitor.signal();
	}
	
	/**
	 * Calls stateChanged(this, null, null) on each registered listener, in order, on every signal.
	 * addListener always returns null.
	 */
	public class OptionMonitor implements Common.Observable {
		List<Common.Listener> listeners = new ArrayList<Common.Listener>();
		@Override
		public Object addListener(Common.Listener listener) {
			listeners.add(listener);
			return null;
		}
		@Override
		public void removeListener(Common.Listener listener) {
			listeners.remove(listener);
		}
		public void signal() {
			for (Common.Listener l : listeners)
				l.stateChanged(this, null, null);
		}
	}
	private OptionMonitor monitor = new OptionMonitor();

	public OptionMonitor getMonitor() {
		return monitor;
	}

	public boolean AUTO_READ_RECORDS = true;
	public boolean AUTO_STATUS_TASKS = true;
	public boolean AUTO_LOAD_TASKS = false;
	
	public Channel channel = Channel.SERIAL;
	/**
	 * Evaluated once during construction, while channel still holds its initial SERIAL value, so
	 * this field is 54502.
	 */
	public final int INTERCOM_PORT = 54502+(channel == Channel.TCP ? 1 : 0);		//54503 for intercom with TCP
	/**
	 * Also fixed at construction from the initial channel, so it starts false.
	 */
	public boolean showAll = channel == Channel.TCP;		//tryb pełnej komunikacji
	
	public boolean running = true;
	
	
	/**
	 * Set by setMainInstance during start(). The static getters and queueTask dereference it, so
	 * they throw NullPointerException if called before start.
	 */
	public static MAIN mainInstance = null;
	
	public static Device device;
	public static JFrame frame;
	public CodesIO codes;
	public UpgradeInfo upgradeInfo = new UpgradeInfo(this);
	
	public TransportLayer transport;    //serial com
	public TransportLayer tcpTransport;
	public InputParser parser;
	public InputParser tcpParser;
	public PacketSender packetSender;
	public ComEngine comEngine;
	public TCPServer tcpServer;
	public Database database;
	public boolean comOk = false;
	public int comErrorCount;
	public MainPanel mainPanel;
	public ParamControl paramControl;
	public ConsolePane console;


	
	/**
	 * Builds an unsigned 32-bit value with byte0 as the least significant byte, e.g. (0x01, 0x02,
	 * 0x03, 0x04) gives 0x04030201. Each argument is expected to lie in 0..255 so the bytes do not
	 * overlap.
	 */
	public static long makeLEWord(int byte0, int byte1, int byte2, int byte3){
		return 
		(	((long)byte3)<<24 
		| ((long)byte2)<<16 
		| ((long)byte1)<<8 
		| ((long)byte0));
	}

	public void setMainInstance() {
		mainInstance = this;
	}
	
	public static MAIN get() {
		return mainInstance;
	}

	/**
	 * All startup work, including Swing construction, runs on the event dispatch thread.
	 */
	public static void main(final String[] args) {
		Common.runOnEDT(new Runnable() { public void run() { new MAIN().start(args); } });
	}
	
	public static ComEngine getComEngine() {
		return mainInstance.comEngine;
	}

	public static Database getDatabase() {
		return mainInstance.database;
	}
	
	public static ParamControl getParamControl() {
		return mainInstance.paramControl;
	}
	
	public boolean chTCP() {
		if(channel == Channel.TCP){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The order matters: command-line flags and settings must be known before the capability
	 * flags, the title and the logging choice are derived. setMainInstance must run before the
	 * components that call MAIN.get() are built.
	 */
	public void start(String[] args) {
        Logger.getInstance().log("Start programu", Color.GREEN);
		parseCommandLine(args);
		setMainInstance();
		Settings.load();
				
		// Reset to a baseline so that only substrings of the saved device name switch capabilities
		// on.
		isCA = false;
		hasDialer = false;
		isRF = false;
		hasAC = true;
		hasManipulator = false;
		
		// For example, a name containing "CR" sets isCA, isCR and isRF and leaves hasDialer false
		// unless the name also matches one of the dialer prefixes.
		if(Settings.deviceName.contains("ST-GNC") || Settings.deviceName.contains("ST-GDC")){
			hasAC = false;
			RShelper.printfRS("RSDebug: pod\u0142\u0105czono nadajnik bez zasilania ST-GNC lub ST-GDC (hasAC = false)");
		}
		if(Settings.deviceName.contains("ST-GDS") || Settings.deviceName.contains("ST-GDC")) hasDialer = true;
		if(Settings.deviceName.contains("CA") || Settings.deviceName.contains("CR")){
			isCA = true;
			hasManipulator = false;
		}
		if(Settings.deviceName.contains("CR")) isCR = true;
		if(Settings.deviceName.contains("RF") || Settings.deviceName.contains("CR") || Settings.deviceName.contains("CF")) isRF = true;
		
		// Logging is on when either fullControl or KlientLOG was given.
		if(fullControl) { logging = true; }
		else if(KlientLOG) { logging = true; }
		else logging = false;
		
		device = new GARTDefaultDevice().createDevice();
		VER = Settings.deviceName;
		
		if(!onlyProgramming) TITLE = "ST-KONFIGURATOR "+VERSION_NUMBER+" "+VER;
		else TITLE = "ST-KONFIGURATOR (tylko do wgrywania ustawie\u0144) "+VERSION_NUMBER+" "+VER; 
		
		Images.loadOutputsImagesList();
		// Assigned after the onlyProgramming choice, so with fullControl this title wins.
		if(fullControl) TITLE = "ST-KONFIGURATOR (do wew. u\u017cytku) "+VERSION_NUMBER+" "+VER;
		
		// The application cannot continue without the output images, so it exits with status 0.
		if(Images.getOutputsImageList() == null){
			System.err.println("unable to load outputs images");
			System.exit(0);
		}
		database = new Database(this);
		paramControl = new ParamControl(this);
		parser = new InputParser(this, -1);
		packetSender = new PacketSender(this);
		comEngine = new ComEngine(this);

		Handler handler = new Handler();
		// Uncaught exceptions from every thread are only printed by Handler and do not stop the
		// program.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		// If this look and feel is not available, the exception is ignored and the default look
		// and feel stays.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e1) {}
		
		/* ustawienie etykiet dla okien dialogowych */
		UIManager.put("FileChooser.lookInLabelText","Szukaj w:");
		UIManager.put("FileChooser.fileNameLabelText","Nazwa pliku:"); 
		UIManager.put("FileChooser.filesOfTypeLabelText","Typ pliku:");
		UIManager.put("FileChooser.cancelButtonText","Anuluj");
		UIManager.put("FileChooser.openButtonText","Otw\u00f3rz");
		UIManager.put("FileChooser.saveButtonText","Zapisz");
		UIManager.put("FileChooser.saveInLabelText","Zapisz w:");
		
		// Replaces every font default before any component is created, so the whole UI uses the
		// larger bold font.
		if (onlyProgramming) setUIFont (new FontUIResource("Arial", Font.BOLD, 17));		
		// Tooltips stay visible for as long as the pointer rests on them.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		frame = new JFrame(TITLE);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// On closing, quit() stops the threads and closes the channels; EXIT_ON_CLOSE then ends
		// the JVM.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				quit();
			}
		});
		frame.setIconImages(Images.loadIconList());
		frame.setLayout(new BorderLayout());
		// The console is created here and passed to both the main panel and, below, to XPrintF.
		frame.add(new JScrollPane(mainPanel = new MainPanel(this, console = new ConsolePane())), BorderLayout.CENTER);

		frame.pack();
		// Centers the frame: on a 1920-pixel-wide screen an 800-pixel-wide frame gets x = 960 -
		// 400 = 560.
		frame.setLocation( dim.width/2-frame.getSize().width/2, dim.height/2-frame.getSize().height/2 );
		frame.setVisible(true);

		mainPanel.tabs.setSelectedIndex(startingPanelIndex);
		
		XPrintF.setStaticConsole(console);
		// The writer is opened only after the console is attached, so logged output reaches both.
		if(logging) XPrintF.openStaticWriter();
		
		codes = new CodesIO(device);

		// Both worker threads loop while running is true, and they are started before any channel
		// opens so that queued tasks and packets are handled as soon as a transport exists.
		new Thread(packetSender).start();
		new Thread(comEngine).start();
		
		// Without fullControl the serial port is always opened. With it, Settings.startWithSerial
		// chooses between serial and the saved TCP port.
		if(!fullControl) mainPanel.comPanel.open();
		else if(Settings.startWithSerial) mainPanel.comPanel.open();	// auto open com
        else mainPanel.comPanel.startTCP(Settings.tcpPort);		// auto open tcp
	}
	
	/**
	 * Serial counts as connected only when the transport is open and the isConnected flag is set;
	 * TCP only needs an open tcpTransport. Any exception from the checks yields false.
	 */
	public boolean isConnected() {
		try {
			if (transport != null && transport.isOpen() && isConnected.get())
				 return true;
			else if (tcpTransport != null && tcpTransport.isOpen())
				 return true;
			else 
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	private void parseCommandLine(String[] args) {
		CmdLineParser parser = new CmdLineParser(this);
		try { parser.parseArgument(args); }
		catch (CmdLineException e) { System.err.println("Invalid arguments"); }

	}

	/**
	 * Prints the message, the thread and the stack trace, and takes no other action.
	 */
	static class Handler implements Thread.UncaughtExceptionHandler {
		public void uncaughtException(Thread t, Throwable e) {
			System.err.println("Throwable: "+e.getMessage());
			System.err.println(t.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clearing running first lets both worker loops end. The notifyAll calls then wake any thread
	 * blocked in wait(), so it sees the flag at once instead of after its timeout. The log writer
	 * is closed last so shutdown output is still written.
	 */
	public void quit() {
		running = false;
		mainPanel.quit();
		if (transport != null)
			transport.close();
		if (tcpTransport != null)
			tcpTransport.close();
		if (tcpServer != null)
			tcpServer.stop();
        synchronized (packetSender.outputLock) {      //wake the sender thread so it can stop
            packetSender.outputLock.notifyAll();
        }
        synchronized (comEngine.inputLock) {      //wake the com engine thread so it can stop
        	comEngine.inputLock.notifyAll();
        }
		frame.setVisible(false);
		frame.dispose();
		XPrintF.closeStaticWriter();
	}

	/**
	 * Record reading is switched back to the device before the engine starts communicating.
	 */
	public void channelOpened() {
		get().mainPanel.recordPanel.setEnableReadingRecordsFromFile(false);      //send reading basic status to device, not from file
		XPrintF.xprintfn(Common.colorGreen, "initCommunication()");
		comEngine.startCom();
	}

	/**
	 * Counts timeouts of tasks whose name contains "READ"; resetTaskTimeOutCounter sets it back to
	 * zero.
	 */
	private AtomicInteger readTaskTimeoutCounter = new AtomicInteger(0);
	
	public void resetTaskTimeOutCounter() {
		readTaskTimeoutCounter.set(0);
	}
	
	/**
	 * Treats a timed-out task as a lost connection and queues a basic status read to probe the
	 * device again.
	 */
	public void taskTimeout(ComTask comTask) {
		XPrintF.xprintfn("Task timeout!");
		if(comTask.getName().contains("READ")) readTaskTimeoutCounter.incrementAndGet();
		connectionLost(false);
		comEngine.queueTask(TaskId.READ_BASIC_STATUS);           
	}

	/**
	 * The report argument is not read here. When disableOnComLost is true the queue is cleared
	 * before READ_BASIC_STATUS is added, so that read is the only pending task.
	 */
	public void connectionLost(boolean report) {

		isConnected.set(false);
		mainPanel.comPanel.update();
		if (disableOnComLost) {
			comOk = false;
			comEngine.fastCommunication = false;
			paramControl.invalidate();
			comEngine.clearQueue();
			comEngine.queueTask(TaskId.READ_BASIC_STATUS);
		}
	}
	
	/**
	 * getAndSet is used only for its set effect; the returned old value is ignored.
	 */
	public void connectionRecovered() {
		comOk = true;
		isConnected.getAndSet(true);
		mainPanel.comPanel.update();
	}
	
	/**
	 * Holds the most recent dialog from showDialog; quit2 hides and disposes that one.
	 */
	private Dialog dialog;

	public void quit2() {
		dialog.setVisible(false);
		dialog.dispose();
	}

	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until OK or window closing calls
	 * quit2.
	 */
	public void showDialog(String s) {
		dialog = new Dialog(frame, "B\u0142\u0105d", true);
		dialog.setLocation(300, 300);
		dialog.setLayout(new FlowLayout());

		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quit2();
			}
		});

		dialog.add(new Label(s));
		dialog.add(ok);

		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				quit2();
			}
		});
		dialog.pack();
		dialog.setVisible(true);
	}
	
	/**
	 * A BootOk packet means the device restarted: comOk is cleared and the queue emptied so the
	 * block below runs again. That block runs only while comOk is false or some parameter is
	 * invalid. It queues the vital settings read, saves changed serial port settings and sets
	 * comOk, so later calls with everything valid do nothing.
	 */
	public void connectionOk(long devId, long setVer, long firmware, Packet.Type type) {
		
			if (type == Packet.Type.BootOk) {
				XPrintF.xprintfn(Color.RED, "Device reset detected");
				comOk = false;
				comEngine.fastCommunication = false;
				comEngine.clearQueue();
			}
			if (!comOk || !paramControl.allValid) {
				// setVer is printed both raw and as a date, treated as seconds counted from 1970.
				XPrintF.xprintfn(Common.colorGreen, "\nCommunication OK:  [devId:%08x firmware:%d setVer:%08d("+
						Time.sec2TimeDate(setVer, 1970)+")]", devId, firmware, setVer);

				get().comEngine.queueTask(TaskId.READ_VITIAL_SETTINGS);
				
				if(KlientLOG){
					Parameter.SYS_DEBUG_MODEM.setValue(5L);
					XPrintF.xprintfn("RSDEBUG Setting modem debug level: %d", Parameter.SYS_DEBUG_MODEM.value);
					comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
				}
				
				if(transport instanceof ComTransport) {
					ComTransport comTransport = (ComTransport) transport;
					// Settings are written only when the port or the baud rate differs from what
					// is saved.
					if(Settings.comBaudRate != comTransport.comBaud || !Settings.comPort.equals(comTransport.comPort)) {
						Settings.comBaudRate = comTransport.comBaud;
						Settings.comPort = comTransport.comPort;
						Settings.startWithSerial = true;
						if(Settings.save()) {
							XPrintF.xprintfn("COM settings saved");
						} else {
							XPrintF.xprintfn("COM settings not  saved");
						}
					}
				}

				comOk = true;
			}

	}
	
	/**
	 * The previous channel is closed first. A new InputParser replaces the parser field and is
	 * handed to the transport, which runs on its own thread.
	 */
	public void openCOM(String com, int baud) {
		closeChannel();

		XPrintF.xprintfn("Opening "+com+", baud "+baud);
		transport = new ComTransport(this, com, baud,          	//main, portName, baudRate
												parser = new InputParser(this, -1),     //ParserCallBack cb
												mainPanel.comPanel.new COMCallBack());  //COMCallBack ccb

		new Thread(transport).start();
		
		if (fullControl) {
			frame.setTitle(TITLE + "   [" + com + ", baud " + baud + "]");   //zapisuje w nagłówku
		} else {
			frame.setTitle(TITLE + "   [" + com + "]");
		}
		Settings.startWithSerial = true;
		Settings.save();
	}

	/**
	 * Resets the communication state before closing, and closes according to the current channel
	 * value, so callers must change channel only afterwards.
	 */
	public void closeChannel() {		// close current channel
		comOk = false;
		comEngine.fastCommunication = false;
		paramControl.invalidate();
		comEngine.clearQueue();
		if (channel == Channel.TCP)
			closeTCP();
		else
			closeCOM();
		mainPanel.comPanel.update();
		frame.setTitle(TITLE);
	}

	public void closeTCP() {			// close tcp
		if (tcpTransport != null)
			tcpTransport.close();
		if (tcpServer != null)
			tcpServer.stop();
		mainPanel.comPanel.update();
	}

	/**
	 * The flag is cleared before closing so isConnected() reports false while the port shuts down.
	 */
	public void closeCOM() {			// close com
		isConnected.set(false);
		if (transport != null)
			transport.close();
	}

	/**
	 * After closing the old channel it waits 100 ms so the port can be released. The console is
	 * attached before the server thread starts, and the port is saved as the TCP startup default.
	 */
	public void openTCP(int port) {	// open TCP on given port
		closeChannel();
		try { Thread.sleep(100); } //wait for port release
		catch (InterruptedException e) {}
		tcpServer = new TCPServer(this, port);
		
		tcpServer.console =  mainPanel.tcpPanel.console;	
		new Thread(tcpServer).start();
		frame.setTitle(TITLE + "   [TCP " + port + "]");		// zapisuje w nagłówku
		Settings.startWithSerial = false;
		Settings.tcpPort = port;
		Settings.save();
	}

	/**
	 * closeChannel runs while channel still holds the old value, so the old transport is the one
	 * closed.
	 */
	public void switchChannel(Channel newChannel) {
		XPrintF.xprintfn("Switching channel to "+newChannel.name());
		closeChannel();
		channel = newChannel;
	}
	

	/**
	 * Both overloads reach the engine through the static instance, so start() must have run.
	 */
	public static void queueTask(ComTask task) {		//produce task (to queue list)
		get().comEngine.queueTask(task);
	}
	public static void queueTask(TaskId taskId) {		//produce task - type.. (to queue list)
		get().comEngine.queueTask(taskId);
	}
	
	

	
	/**
	 * Runs on the event thread. The password is kept in a static field and asked for only when
	 * null. Cancelling the prompt closes the serial port and abandons authorization. Otherwise the
	 * password task is queued before connectionOk and the status read, and connectionOk runs only
	 * when all three identity values are non-null. authorization stays true until the tasks are
	 * queued.
	 */
	public void authorize(final Long devId, final Long setVer, final Long firmware, final Packet.Type type) {
		authorization = true;
		Common.runOnEDT(new Runnable() {public void run() {
			if (password == null) {
				password = Common.passwordDialog("Wpisz has\u0142o");
				passwordRetryCount = 0;
				if (password == null) {
					authorization = false;
					closeCOM();
					mainPanel.comPanel.update();
					return;
				}
			}
			ComTask authTask = new ComTask(TaskId.PASSWORD);
			authTask.addOutPacket(Packet.getPasswordPacket(password));
			comEngine.queueTask(authTask);
			if(devId != null && setVer != null && firmware != null) {
				connectionOk(devId, setVer, firmware, type);
			}				
			comEngine.queueTask(TaskId.READ_BASIC_STATUS);
			authorization = false;
		}});
	}



	/**
	 * Capability flags are derived from Settings.deviceName only in start(). A different device
	 * name is therefore saved and the program exits, relaunching itself only when it runs from an
	 * .exe. An unknown name exits without saving. The settings comparison ignores case, while the
	 * validity check does not.
	 */
	public static void verifyDeviceName(String name) {
		get().connectionRecovered();
		if (!isValidDeviceName(name)) {
			JOptionPane.showMessageDialog(null, "Pod\u0142\u0105czono nieznan\u0105 wersj\u0119 urz\u0105dzenia.\nTerminal zostanie zamkni\u0119ty", "Zamykanie terminala", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		if (!Settings.deviceName.equalsIgnoreCase(name)) {
			Settings.deviceName = name;
			Settings.save();
			File file = new File(MAIN.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			String command = file.getAbsolutePath();
			if(command.endsWith(".exe")) {
				JOptionPane.showMessageDialog(null, "Terminal zostanie zamkni\u0119ty z powodu zmiany nadajnika.\nJe\u015bli terminal nie uruchomi si\u0119 ponownie uruchom go jeszcze raz", "Restart terminala", JOptionPane.INFORMATION_MESSAGE);
				Runtime rt = Runtime.getRuntime();
				try {rt.exec(command);} catch (Exception e) {};
			} else {
				JOptionPane.showMessageDialog(null, "Terminal zostanie zamkni\u0119ty z powodu zmiany nadajnika.\nUruchom terminal jeszcze raz", "Zamykanie terminala", JOptionPane.INFORMATION_MESSAGE);
			}
			System.exit(0);
		}
	}
	
	/**
	 * Replaces every UIManager default whose value is a FontUIResource with f; defaults of other
	 * types are left alone.
	 */
	public static void setUIFont (FontUIResource f){
		
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get (key);
			if (value != null && value instanceof FontUIResource)
				UIManager.put (key, f);
		}
	
	}
	
	/**
	 * A null name matches nothing and returns false.
	 */
	public static boolean isValidDeviceName(String name) {
		for (String validName : VALID_NAMES)
			if (validName.equals(name))
				return true;
		return false;
	}

}
