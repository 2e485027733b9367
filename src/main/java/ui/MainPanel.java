/*
 * Builds the main window body as a vertical split, with a tab pane of parameter panels on top and
 * a console plus a COM port panel below; the static MAIN flags choose which tabs appear. Panels
 * are created, attached through addTabPane, and then registered with main.paramControl as
 * ParamGroups, so each panel must exist before its group is built. A RefreshTask started by the
 * constructor walks the component tree every 100 ms. It refreshes the parameter widgets and opens
 * or closes the log writer to follow the debug panel's log toggle. Switching tabs queues a
 * READ_VITIAL_SETTINGS read unless the active panel's group has its own status task.
 */
package ui;

import jalnetor.SettingsInjection;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rep.ParamGroup;

import ui.components.AbstractParamPanel;
import ui.components.CodesTablePanelInfo;
import ui.components.ColoredCheckBox;
import ui.components.ConsolePane;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;

import util.Common;
import util.RShelper;
import util.XPrintF;

public class MainPanel extends JPanel {
	static ConsolePane console;
	public JSplitPane split;
	public JTabbedPane tabs;
	public COMPortPanel comPanel;
	public BasicOptionPanel basicOptionPanel;
	public RecordPanel recordPanel;
	public InputPanel inputPanel;
	public OutputsPanel outputsPanel;
	public PowerPanel powerPanel;
	public ModemSettingsPanel modemSettingsPanel;
	public ModemStatusPanel modemStatusPanel;
	public PhonesSettingsPanel phonesSettingsPanel;
	public CodesTablePanel codesPanel;
	public PasswordPanel passwordPanel;
	public JScrollPane cScroll;
	public TCPPanel tcpPanel;
	public DebugPanel debugPanel;
	public UpgradePanel upgradePanel;
	public TestPanel testPanel;
	public RemotesPanel remotesPanel;
    public ManipulatorPanel manipulatorPanel;
    public SelfNumberPanel selfNumberPanel;
    public DialerPanel dialerPanel;
    public SettingsAutoUpdatePanel settingsAutoUpdatePanel;
	final MAIN main;
	JPanel bottomPanel;
	RefreshTask refresh;
	
	/**
	 * Returns the selected tab only if it is an AbstractParamPanel; for any other tab, or when no
	 * tab is selected, it returns null.
	 */
	public AbstractParamPanel activePanel()
    {
		Component c = tabs.getSelectedComponent();
		
		if(c!=null && c instanceof AbstractParamPanel)
		{
			return (AbstractParamPanel) c;
		}
		
		return null;
    }
	
	/**
	 * Each instance owns a daemon java.util.Timer and schedules itself in its constructor, so
	 * creating it is enough to start ticks on the timer thread.
	 */
	static class RefreshTask extends TimerTask {

		MainPanel mainPanel;
		Timer timer = new Timer("Timer",true);
		final Container con;
		
		public void run()
		{
			updateAll(con);
		}
		
		public RefreshTask(Container con,MainPanel mp)
		{
			mainPanel = mp;
			this.con = con;
			// The first tick comes after 100 ms, then one every 100 ms until quit() cancels the
			// timer.
			timer.schedule(this,100,100);
		}
		int level = 0;
		int delayCounter = 0;
		int idx = 0;
		public void updateAll(Container con)
		{
			if(mainPanel!=null)
			{
				// debugPanel is created in the MainPanel constructor before this task, even
				// without full control, so it already exists on the first tick.
				boolean logEn =mainPanel.debugPanel.tbtLog.isSelected();
				// While logging, the writer is flushed on every tick and closed once the toggle is
				// cleared; while not logging, it is opened once the toggle is set, so MAIN.logging
				// follows the toggle within one tick.
				if(MAIN.logging)
				{
					XPrintF.flushStaticWriter();
					if(logEn==false)
					{
						XPrintF.closeStaticWriter();
						MAIN.logging=false;
					}
				}
				else if(logEn)
				{
					XPrintF.openStaticWriter();
					MAIN.logging = true;
				}
			}
			level++;
			// The widget types are tested before the generic Container case, so a widget that is
			// also a Container gets updated rather than only descended into.
			for(Component com:con.getComponents())
			{
				if((com instanceof ParamTextField))
				{
					((ParamTextField)com).update(true);
				}
				else if(com instanceof ParamComboBox)
				{
					((ParamComboBox)com).update(true);
				}
				else if(com instanceof ColoredCheckBox)
				{
					((ColoredCheckBox)com).updateColor();
				}
				else if(com instanceof CodesTablePanelInfo)
				{
					((CodesTablePanelInfo)com).updateColor();
				}
				else if(com instanceof Container)
				{
					updateAll((Container)com);
				}
			}
			level--;
		}
		
	}

	/**
	 * Every component passed to addTabPane must implement this; addTabPane stores the component's
	 * tab index through it.
	 */
	public interface TabPanel
	{
		public void setTabIdx(int tabIdx);
		public int getTabIdx();
	}
    /**
     * Stops the periodic refresh; a tick that is already running is allowed to finish, and nothing
     * happens if refresh was never created.
     */
    public void quit()
    {
    	if(refresh!=null)
    	{
    		if(refresh.timer!=null) refresh.timer.cancel();
    	}
    }
    public void addTabPane(Component c,String title)
    {
    	addTabPane(c,title,null);
    }
	/**
	 * The tab is added before its type is checked, so a component that is not a TabPanel is
	 * already in the pane when the exception is thrown. The mnemonic is a key code built from a
	 * character: for example, (int)'P' is 80, the same value as KeyEvent.VK_P.
	 */
	public void addTabPane(Component c,String title, Integer mnemonic)
	{
		tabs.addTab(title,c);
		int idx = tabs.indexOfComponent(c);
		if(c instanceof TabPanel)
		{
			((TabPanel)c).setTabIdx(idx);


			if(mnemonic!=null)
				tabs.setMnemonicAt(idx,mnemonic);
		}
		else
			throw new IllegalArgumentException("Tab panel not implementing TabPanel interface!");
	
	}
    
	public MainPanel(MAIN main, ConsolePane con)
	{
		super();
		this.main = main;
		setLayout(new BorderLayout());
		// A resize weight of 0.0 gives all extra height to the bottom component, so the top area
		// keeps its preferred height when the window grows.
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		split.setDividerSize(3);
		split.setResizeWeight(0.0);
		add(split,BorderLayout.CENTER);
		tabs = new JTabbedPane();
		/*Panel parametrów konfiguracyjnych*/
		
		basicOptionPanel = new BasicOptionPanel(main);
		selfNumberPanel = new SelfNumberPanel(main, false);
		recordPanel = new RecordPanel(main);
		inputPanel = new InputPanel(main,false);
		outputsPanel = new OutputsPanel(main,false);
		phonesSettingsPanel = new PhonesSettingsPanel(main,false);
		modemSettingsPanel = new ModemSettingsPanel(main,false);
		modemStatusPanel = new ModemStatusPanel(main,false);
		codesPanel = new CodesTablePanel(main,false);		
		
		addTabPane(basicOptionPanel,"Podstawowe",(int)'P');
		addTabPane(selfNumberPanel,"Ustawienia numeru własnego");
		addTabPane(recordPanel,"Rejestrator",(int)'R');
		addTabPane(inputPanel,"Wejścia",(int)'W');
		addTabPane(outputsPanel,"Wyjścia",(int)'Y');
		addTabPane(phonesSettingsPanel,"Telefony",(int)'T');
		addTabPane(modemSettingsPanel,"Ustawienia modemu",(int)'M');
		addTabPane(modemStatusPanel,"Stan modemu",(int)'N');
		addTabPane(codesPanel,"Kody zdarzeń",(int)'Z');
		// Without its flag, each optional panel stays null, which is why the matching ParamGroups
		// below are guarded by the same flags.
		if(MAIN.hasDialer)
			addTabPane((dialerPanel = new DialerPanel(main, false)),"Ustawienia Dialera");
		if(MAIN.isRF)
			addTabPane(remotesPanel = new RemotesPanel(main, false),"Piloty",(int)'Q');
		if(MAIN.hasManipulator)
			addTabPane((manipulatorPanel = new ManipulatorPanel(main,false)),"Manipulator");
		// Created even when its tab is skipped, because in onlyProgramming mode it becomes the
		// split's top component.
		settingsAutoUpdatePanel = new SettingsAutoUpdatePanel();
		if(!MAIN.onlyProgramming)
			addTabPane(settingsAutoUpdatePanel,"Automatyczne wgrywanie ustawień",(int)'0');
		
		/*Panel parametrów urządzenia*/
		powerPanel = new PowerPanel(main,false);
		// These panels are created in every mode: powerPanel backs the Power group and RefreshTask
		// reads debugPanel's toggle, even though their tabs appear only with full control.
		tcpPanel = new TCPPanel(main,false);
		debugPanel = new DebugPanel(main,false);
		upgradePanel = new UpgradePanel(main);
		
		if(MAIN.fullControl)
		{
			addTabPane(powerPanel,"Zasilanie",(int)'S');
			addTabPane(tcpPanel,"Kontrola zdalna",(int)'K');
			addTabPane(debugPanel,"Debugowanie",(int)'D');
		}
		addTabPane(upgradePanel,"Firmware",(int)'F');
		
		if(MAIN.fullControl)
		{
			addTabPane(new SettingsInjection(),"Moje");
		}
		// Codes gets only a read id and a write id, while each of the other groups repeats its
		// status read id on both sides of IDLE.
		main.paramControl.add(
			Arrays.asList(new ParamGroup("Basic",basicOptionPanel,TaskId.READ_BASIC_STATUS,TaskId.IDLE,TaskId.READ_BASIC_STATUS),
					new ParamGroup("SelfNum",selfNumberPanel,TaskId.READ_OWN_NUMBER_STATUS,TaskId.IDLE,TaskId.READ_OWN_NUMBER_STATUS),
					new ParamGroup("Inputs",inputPanel,TaskId.READ_INPUT_STATUS,TaskId.IDLE,TaskId.READ_INPUT_STATUS),
					new ParamGroup("Outputs",outputsPanel,TaskId.READ_OUTPUT_STATUS,TaskId.IDLE,TaskId.READ_OUTPUT_STATUS),
					new ParamGroup("ModemStatus",modemStatusPanel,TaskId.READ_MODEM_STATUS,TaskId.IDLE,TaskId.READ_MODEM_STATUS),
					new ParamGroup("Codes",codesPanel,TaskId.READ_CODES,TaskId.WRITE_CODES),					
					new ParamGroup("Power",powerPanel,TaskId.READ_POWER_STATUS,TaskId.IDLE,TaskId.READ_POWER_STATUS)
			)
		);

		if(MAIN.hasDialer)
			main.paramControl.add(
				Arrays.asList(new ParamGroup("Dialer",dialerPanel,TaskId.READ_DIALER_STATUS,TaskId.IDLE,TaskId.READ_DIALER_STATUS)));
		if(MAIN.hasManipulator)
			main.paramControl.add(
				Arrays.asList(new ParamGroup("Manipulator",manipulatorPanel,TaskId.READ_MANIPULATOR_STATUS,TaskId.IDLE,TaskId.READ_MANIPULATOR_STATUS)));
		// Returns early when the newly active panel belongs to a group whose status task id is not
		// IDLE; in every other case a vital settings read is queued.
		tabs.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				for(final ParamGroup pg:MAIN.get().paramControl.groups)
		    	{
		    		if(activePanel()==pg.getPanel() && pg.getStatusTask().getId()!=TaskId.IDLE)
		    		{
		    			return;
		    		}
		    	}
				readVitialSettingsNeeded();
			}
		});
		// Every READ_PARAMS_ALL task reports to paramControl through this global listener.
		ComTask.addGlobalListener(TaskId.READ_PARAMS_ALL,main.paramControl);
		main.paramControl.printGroups();
		
		console = con;
		
		cScroll = new JScrollPane(console,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		cScroll.setPreferredSize(new Dimension(0,100));
		cScroll.setMaximumSize(new Dimension(1024,250));
		
		// The console is hidden without full control, and only full control installs the
		// double-click toggle below, so in that mode it stays hidden.
		if(!MAIN.fullControl)
		{
			cScroll.setVisible(false);
			console.setVisible(false);
		}
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(cScroll,BorderLayout.CENTER);
		bottomPanel.add(comPanel = new COMPortPanel(main,MAIN.fullControl),BorderLayout.SOUTH);
		if(MAIN.fullControl)
		{
			// A double click on the bottom panel toggles the console and rebuilds the COM port
			// panel with its flag set to match the new console visibility. The frame is packed
			// around the swap so the window resizes to fit.
			bottomPanel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                Runnable r = new Runnable(){
                    public void run(){
                        if(e.getClickCount()==2)
        				{
        					if(console.isVisible())
        					{
        						cScroll.setVisible(false);
        						console.setVisible(false);
        						bottomPanel.remove(comPanel);
        						MAIN.frame.pack();
        						bottomPanel.add(comPanel=new COMPortPanel(main,false),BorderLayout.SOUTH);
        						MAIN.frame.revalidate();
        						MAIN.frame.repaint();
        						MAIN.frame.pack();
        					}
        					else
        					{
        						cScroll.setVisible(true);
        						console.setVisible(true);
        						bottomPanel.remove(comPanel);
        						MAIN.frame.pack();
        						bottomPanel.add(comPanel=new COMPortPanel(main,true),BorderLayout.SOUTH);
        						MAIN.frame.revalidate();
        						MAIN.frame.repaint();
        						MAIN.frame.pack();
        					}
        				}
                    }};Common.runOnEDT(r);
            }
        });
		}
		
		// In onlyProgramming mode the tab pane is not placed in the split, and the auto-update
		// panel fills the top instead.
		if(MAIN.onlyProgramming)
		{
	    	split.setTopComponent(settingsAutoUpdatePanel);
	    	settingsAutoUpdatePanel.setPreferredSize(new Dimension(900,300));
	    }
	    else
        	split.setTopComponent(tabs);	
		split.setBottomComponent(bottomPanel);
		split.setResizeWeight(0.0d);
		split.setOpaque(true);
		tabs.setSelectedIndex(tabs.getTabCount()>0?0:0);
		
		
		// Started after every panel exists; the direct run() call does one full refresh on the
		// constructing thread before the first timer tick.
		refresh = new RefreshTask(this,this);
		refresh.run();
		
		
	 	// With full control the size is 1350 by 700. Without it, a dialer, RF or CA flag gives
	 	// 1100 by 547, and otherwise it is 1100 by 530; for example, hasDialer true with isRF
	 	// false takes the first inner branch. In onlyProgramming mode only the auto-update panel
	 	// is sized.
	 	if(MAIN.fullControl && !MAIN.onlyProgramming)
        {
    		RShelper.printfRS("RSDebug: setPreferrendSize FULL CONTROL!");
    		setPreferredSize(new Dimension(1350,700));
	    }
        else if(!MAIN.fullControl && !MAIN.onlyProgramming)
        {
	        if(MAIN.hasDialer && !MAIN.isRF)
	        {
		        setPreferredSize(new Dimension(1100,547));
		        RShelper.printfRS("RSDebug: setPreferrendSize dialer and no RF!!!");
	        }
	        else if(MAIN.isRF && !MAIN.hasDialer)
		        {
		        	RShelper.printfRS("RSDebug: setPreferrendSize RF!!!");
		        	setPreferredSize(new Dimension(1100,547));
		        }
	        else if(MAIN.isRF && MAIN.hasDialer)
	        {
	        	RShelper.printfRS("RSDebug: setPreferrendSize DIALER i RF!!!");
	        	setPreferredSize(new Dimension(1100,547));
	        }
	        else if(MAIN.isCA)
		        {
		        	setPreferredSize(new Dimension(1100,547));
		        	RShelper.printfRS("RSDebug: setPreferrendSize CA!!!");
		        }
	        else
		        {
	        		setPreferredSize(new Dimension(1100,530));
	        		RShelper.printfRS("RSDebug: setPreferrendSize no full control DEFAULT!!!");
		        }
        	
        }
        else if(MAIN.onlyProgramming)
        {
        	RShelper.printfRS("RSDebug: setPreferrendSize onlyProgramming!!!");
        	settingsAutoUpdatePanel.setPreferredSize(new Dimension(900,300));
        }
    	

	}
	
	/**
	 * Each call queues a new task, so every qualifying tab change adds one more read to the
	 * engine's queue.
	 */
	protected void readVitialSettingsNeeded()
       {
          MAIN.get().comEngine.queueTask(new ComParamTask(TaskId.READ_VITIAL_SETTINGS));
       }

}
