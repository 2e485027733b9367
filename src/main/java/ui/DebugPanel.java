/*
 * Swing panel for setting per-subsystem debug levels and controlling file logging. Each device
 * checkbox is bound to its own ButtonAction. When one fires, it writes 10 or 0 into the Parameter
 * at the checkbox's offset from SYS_DEBUG_MODEM, logs the change and queues a WRITE_DEBUG_CONFIG
 * task on main.comEngine. The same action class also opens or deletes the log file and toggles
 * task debugging, depending on which instance fired. Every action ends in update, which sets the
 * checkboxes from the stored parameter values and restyles the logging controls from the toggle
 * button's selection.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.Button;
import ui.components.ToggleButton;

import util.Common;
import util.XPrintF;

public class DebugPanel extends AbstractParamPanel {

	final MAIN main;

	/**
	 * Ten slots, but the constructor fills only indices 0 to 8, so slot 9 stays null and both
	 * loops skip it.
	 */
	public ButtonAction action[] = new ButtonAction[10];
	
	public ButtonAction actionClearAll = new ButtonAction("Wyłącz wszystkie");	
	public ButtonAction actionOpenLog = new ButtonAction("Wyświetl log");
	public ButtonAction actionResetLog = new ButtonAction("Kasuj log");
	public ButtonAction actionReadDebug = new ButtonAction("Odczytaj");
	public ButtonAction actionWriteDebug = new ButtonAction("Zapisz");
	public ButtonAction toggleTasksDebug = new ButtonAction("Tasks");
	public ButtonAction actionToggleLog = new ButtonAction("Wyłącz logowanie"); // note: initial text updated later

	public ToggleButton tbtLog;
	
	/**
	 * Returns the log file name. A non-empty name typed in the field is first pushed to XPrintF,
	 * then XPrintF's current name is written back into the field so the two agree. While the field
	 * is still null, "log.txt" is returned.
	 */
	@Override
	public String getName() {
		if(txtLogFileName == null)
			return "log.txt";
		String fname = txtLogFileName.getText();
		if(fname.length()>0)
			XPrintF.setStaticLogFileName(fname);
		fname = XPrintF.getStaticLogFileName();
		txtLogFileName.setText(fname);
		return fname;
	}	
	
	public class ButtonAction extends AbstractAction {
		public ButtonAction(final String name) {
			super(name);
		}

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			boolean save = false;
			for(int i=0; i<10; i++) {
				if(action[i] == null)
					continue;
				// actionClearAll matches every non-null slot and writes 0 to all nine. A device
				// action matches only its own slot; for example, ticking "Power" (index 2) stores
				// 10 at offset 2.
				if(this==action[i] || this==actionClearAll) { 
					Parameter.setNumParam(Parameter.offset(Parameter.SYS_DEBUG_MODEM,i), 
							this==actionClearAll ? 0L :
							(chkBox[i].isSelected() ? 10L : 0L));
					XPrintF.xprintf("%s = %d", Parameter.offset(Parameter.SYS_DEBUG_MODEM,i).name(), 
							Parameter.offset(Parameter.SYS_DEBUG_MODEM,i).value);
					save = true;
				}				
			}	
			// The config write is queued once per click, even when clear-all changes nine
			// parameters.
			if(save) {
				main.comEngine.queueTask(TaskId.WRITE_DEBUG_CONFIG);
				XPrintF.xprintfn(" x ");			
			}
			// These branches run after the parameter loop, and every action then falls through to
			// update. actionToggleLog matches none of them, so its click only reaches update.
			if(this==actionOpenLog) {
				final String fname = getName();
				XPrintF.xprintfn("OPENING LOG FILE \"%s\"", fname);
				final File file = new File(fname);
				// A missing file is only reported; nothing is created.
				if (file.exists()) {
					try {
						Desktop.getDesktop().open(file);
					} catch (IOException e) {
						XPrintF.xeprintfn("ERROR OPENING LOG FILE");
						e.printStackTrace();
					}
				} else {
					XPrintF.xeprintfn("LOG FILE NOT FOUND");
				}
			} else if(this==actionResetLog) {
				XPrintF.xprintfn("RESET LOG");
				final String fname = getName();
				XPrintF.xprintfn("DELETING LOG FILE \"%s\"", fname);
				final File file = new File(fname);
				if (file.exists()) {
					file.delete();
				} else {
					XPrintF.xeprintfn("LOG FILE NOT FOUND");
				}
			} else if(this==toggleTasksDebug) {
				// By the time the action runs, the checkbox has already flipped, so its selection
				// is the new state. Both task flags follow it.
				final boolean newState = chkDebugTasks.isSelected();
				final boolean oldState = MAIN.DEBUG_TASKS;
				MAIN.DEBUG_TASKS = newState;
				MAIN.DEBUG_PARAM_TASKS = newState;
				XPrintF.xprintfn("TASKS DEBUG state %s->%s", oldState, MAIN.DEBUG_TASKS);
			}
			// Resyncs every checkbox from the parameters, so the boxes show stored values rather
			// than the raw clicks.
			update(isDataValid());
		}
	}

	// checkboxes
	int modem;
	int term;
	int reports;
	int queue;
	
	boolean editable;
	JCheckBox chkBox[];
	JCheckBox chkDebugTasks;

	List<JCheckBox> chkBoxT = new ArrayList<JCheckBox>();
	JTextField txtLogFileName;
	JTextField txtState;
	Dimension defSize;
	Button btnReset;
	Button btnOpen;
	Button btnRead;
	Button btnWrite;
	Button actClearAll;

	public DebugPanel(final MAIN main, final boolean editable) {
		super(new BorderLayout());
		this.main = main;
		this.editable = editable;
		JPanel devChkBoxes = new JPanel();
		JPanel termChkBoxes = new JPanel();


		Box vBoxInt = Box.createVerticalBox();
		Box vBoxExt = Box.createVerticalBox();		
		vBoxExt.setBorder(Common.createDefaultBorder("Raporty dodatkowe"));
		add(vBoxInt, BorderLayout.NORTH);
		int i = 0;
		// The order of the lines below fixes the mapping from checkbox to parameter offset.
		chkBox = new JCheckBox[10];
		// device checkboxes
		devChkBoxes.add(new JLabel("Device: "));
		// chkBox[i] takes its index before action[i++] increments, so the checkbox and its action
		// share index i, which is also the Parameter offset.
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Modem")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Com")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Power")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Term")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Params")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Temp")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Reports")));		
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Out")));
		devChkBoxes.add(chkBox[i] = new JCheckBox(action[i++] = new ButtonAction("Queue")));

		// term buttons
		termChkBoxes.add(new JLabel("Terminal: "));
		chkBoxT.add(chkDebugTasks = new JCheckBox(toggleTasksDebug));
		termChkBoxes.add(chkDebugTasks);
		// Starts from the current global flag rather than from a parameter.
		chkDebugTasks.setSelected(MAIN.DEBUG_TASKS);
		
		
		vBoxExt.add(devChkBoxes);
		vBoxExt.add(termChkBoxes);
		
		
		vBoxInt.add(vBoxExt);
		final JPanel log;		
		vBoxInt.add(log = new JPanel());				
		log.add(new JLabel("Stan:", JLabel.RIGHT), BorderLayout.CENTER);
		
		log.add(txtState = new JTextField());
		txtState.setColumns(10);		
		txtState.setHorizontalAlignment(JTextField.CENTER);
		txtState.setEditable(false);
		// Only the active look is set here; the inactive text and colours first appear when update
		// runs.
		if(MAIN.logging) {
			txtState.setText("Aktywne");
			txtState.setBackground(Common.colorRedBackground);
			txtState.setForeground(Color.black);
		}
		
		log.add(Box.createHorizontalStrut(15));
		
		log.setBorder(Common.createDefaultBorder("Logowanie do pliku"));
		log.add(new JLabel("Plik:", JLabel.RIGHT), BorderLayout.CENTER);
		log.add(txtLogFileName = new JTextField(XPrintF.getStaticLogFileName()));
		// update re-enables the name field only while logging is off, so the file cannot be
		// renamed mid-log.
		txtLogFileName.setEnabled(false);
		txtLogFileName.setColumns(20);		
		log.add(Box.createHorizontalStrut(15));
		
		log.add(tbtLog = new ToggleButton(actionToggleLog));
		// Size taken with the toggle's initial text; it is reused for the open and reset buttons
		// and reapplied in update so relabelling does not resize the button.
		defSize = tbtLog.getPreferredSize();
		
		tbtLog.setSelected(MAIN.logging);
		tbtLog.setOpaque(true);
		tbtLog.disableAutoEnable();
		tbtLog.setEnabled(true);
		
		log.add(btnOpen = new Button(actionOpenLog));
		btnOpen.setPreferredSize(defSize);
		log.add(btnReset = new Button(actionResetLog));
		btnReset.setPreferredSize(defSize);
		
		Common.setEditableForAllTextFields(true, devChkBoxes);
		
		final JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		buttons.add(actClearAll = new Button(actionClearAll));
		
		
		add(buttons, BorderLayout.SOUTH);
		
		btnOpen.setEnabled(true);
		actClearAll.setEnabled(true);
		
	}


	@Override
	public void update(final boolean valid) {
		super.update(valid);

		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// Any non-zero level shows as ticked, not just 10.
				for (int i=0; i<10; i++) {
					if (chkBox[i] != null)
						chkBox[i].setSelected(Parameter.offset(Parameter.SYS_DEBUG_MODEM,i).value!=0L);				
				}				

				// The logging controls are restyled only once they exist.
				if (btnReset != null && tbtLog != null) {
					final boolean sel = tbtLog.isSelected();
					tbtLog.setText(sel ? "Wyłącz logowanie" : "Włącz logowanie");
					tbtLog.setPreferredSize(defSize);
					// Deleting the log is enabled only while the toggle is selected.
					btnReset.setMasterEnabled(sel);
					txtLogFileName.setEnabled(!sel);
					txtState.setText(sel ? "Aktywne" : "Wyłączone");
					txtState.setBackground(sel ? Common.colorRedBackground : Common.colorGreenBackground);
					txtState.setForeground(Color.black);
					txtState.setOpaque(sel);					
				}				
			}
		};

		Common.runOnEDT(r);
	}

}
