/*
 * Hosts one parameter panel in a modal dialog over the main frame and turns its buttons into
 * device operations. One Action class serves all three buttons and tells them apart by identity. A
 * plain save, except on the codes table, runs saveClicked on a new thread. saveClicked maps the
 * panel's type to a read and write task pair and builds a runnable that reads, applies the panel's
 * values under the shared mutex, writes, saves, rereads and compares. The other save paths call
 * the panel's setParams and close.
 */
package ui.components;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rep.ParamKeyValue;
import rep.Parameter;

import ui.BasicOptionPanel;
import ui.CodesTablePanel;
import ui.DialerPanel;
import ui.InputPanel;
import ui.ManipulatorPanel;
import ui.ModemSettingsPanel;
import ui.OutputsPanel;
import ui.PhonesSettingsPanel;
import ui.PleaseWaitDialog;
import ui.PowerPanel;
import ui.RemotesPanel;

import util.Common;
import util.XPrintF;

public class GenericParamEditDialog extends JDialog {
	/**
	 * Field initializers run before the constructor body, so these exist when the buttons are
	 * built, and actionPerformed's identity checks rely on these exact instances.
	 */
	public Action actionSaveSend = new Action("Zapisz do urządzenia");
	public Action actionSave = new Action("Zapisz zmiany");
	public Action actionCancel = new Action("Anuluj");
	
	/**
	 * Set to 1 by the codes-table save and by save-and-send; nothing shown here resets it.
	 */
	private int specialCommand = 0;
	
	public class Action extends AbstractAction {

		public Action(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The codes table applies its values through setParams and closes at once, while every
			// other panel goes through the device round-trip in saveClicked on a separate thread.
			if (this == actionSave) {
				if (panel instanceof CodesTablePanel) {
					specialCommand = 1;
					panel.setParams();
					MAIN.get().mainPanel.codesPanel.updateInfo();
					setVisible(false);
					dispose();
				} else {
					new Thread(new Runnable(){
						@Override
						public void run() {
							saveClicked();
						}}).start();
				}
			}

			if (this == actionSaveSend) {
				specialCommand = 1;
					// Skips the device round-trip in saveClicked: the panel is flagged, applies
					// its own values, and the dialog closes at once.
					panel.setSpecialAction(1);
					panel.setParams();
				MAIN.get().mainPanel.codesPanel.updateInfo();
				setVisible(false);
				dispose();
				return;
			}

			if (this == actionCancel) {
				XPrintF.xprintfn("Cancel");
				setVisible(false);
				dispose();
			}

		}
	}

	/**
	 * Panel types not listed fall back to the basic power tasks, and a panel matching two
	 * instanceof checks takes the first.
	 */
	public void saveClicked() {
		TaskId readTaskId = null;
		TaskId writeTaskId = null;
		if (panel instanceof BasicOptionPanel.BasicPowerPanel) {
			readTaskId = TaskId.READ_BASIC_POWER_SETTINGS;
			writeTaskId = TaskId.WRITE_BASIC_POWER_SETTINGS;
		} else if (panel instanceof InputPanel.InputLinesPanel) {
			readTaskId = TaskId.READ_INPUT_SETTINGS;
			writeTaskId = TaskId.WRITE_INPUT_SETTINGS;
		} else if (panel instanceof OutputsPanel) {
			readTaskId = TaskId.READ_OUTPUT_SETTINGS;
			writeTaskId = TaskId.WRITE_OUTPUT_SETTINGS;
		} else if (panel instanceof PhonesSettingsPanel) {
			readTaskId = TaskId.READ_PHONES_SETTINGS;
			writeTaskId = TaskId.WRITE_PHONES_SETTINGS;
		} else if (panel instanceof ModemSettingsPanel) {
			readTaskId = TaskId.READ_MODEM_SETTINGS;
			writeTaskId = TaskId.WRITE_MODEM_SETTINGS;
		} else if (panel instanceof PowerPanel) {
			readTaskId = TaskId.READ_POWER_SETTINGS;
			writeTaskId = TaskId.WRITE_POWER_SETTINGS;
		} else if (panel instanceof DialerPanel) {
			readTaskId = TaskId.READ_DIALER_SETTINGS;
			writeTaskId = TaskId.WRITE_DIALER_SETTINGS;
		} else if (panel instanceof RemotesPanel) {
			readTaskId = TaskId.READ_REMOTES_SETTINGS;
			writeTaskId = TaskId.WRITE_REMOTES_SETTINGS;
		} else if (panel instanceof ManipulatorPanel) {
			readTaskId = TaskId.READ_MANIPULATOR_SETTINGS;
			writeTaskId = TaskId.WRITE_MANIPULATOR_SETTINGS;
		} else {
			readTaskId = TaskId.READ_BASIC_POWER_SETTINGS;
			writeTaskId = TaskId.WRITE_BASIC_POWER_SETTINGS;
		}
		
		final TaskId readTaskId2 = readTaskId;
		final TaskId writeTaskId2 = writeTaskId;
		
		Runnable r = new Runnable() {
			@Override public void run() {
				try {
					Common.executeTask(new ComParamTask(readTaskId2));
					
					ArrayList<ParamKeyValue> listBefore;
					// Applying the panel's values and taking the snapshot share one lock on
					// ParameterMutex, so the snapshot holds exactly what was set.
					synchronized (Parameter.ParameterMutex) {
						panel.setParamsValues();
						listBefore = Parameter.getCurrentValues();
					}
					Common.executeTask(new ComParamTask(writeTaskId2));
					Common.executeTask(new ComTask(TaskId.SAVE_SETTINGS));
					// After the write and save, the group is reread and compared with the
					// snapshot. The dialog closes only if every step returns without throwing;
					// otherwise the error is shown and the dialog stays open.
					msleep(100);
					Common.executeTask(new ComParamTask(readTaskId2));
					ArrayList<ParamKeyValue> listAfter = Parameter.getCurrentValues();
					
					Parameter.checkParamsListEquals(listBefore, listAfter);
					
					setVisible(false);
					dispose();
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(MAIN.frame, e.getMessage(), "Błąd podczas wgrywania parametrów", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		// The runnable is handed to PleaseWaitDialog with this dialog, not run here.
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, this);
		pleaseWaitDialog.setVisible(true);
	}
	
	private void msleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	final MAIN main;
	final AbstractParamPanel panel;

	public GenericParamEditDialog(MAIN main, String title,
			AbstractParamPanel panel) {
		this(main, title, null, panel);
	}

	public GenericParamEditDialog(MAIN main, String title, String okCaption,
			AbstractParamPanel panel) {
		this(main, title, okCaption, panel, 0);
	}

	public GenericParamEditDialog(MAIN main, String title, String okCaption,
			AbstractParamPanel panel, int option) {
		super(MAIN.frame, title, true);

		panel.setGenericParamEditDialog(this);

		setLocationRelativeTo(MAIN.frame);
		Dimension dim = getPreferredSize();
		this.main = main;
		this.panel = panel;

		// Closing the window takes the cancel path. The null event is fine because actionPerformed
		// compares only the action itself.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				actionCancel.actionPerformed(null);
			}
		});

		setLayout(new BorderLayout());

		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());

		// Option 1 puts the save-and-send button first; any other value leaves it out.
		if (option==1) {
			buttons.add(new JButton(actionSaveSend));
		}
		
		if (okCaption != null) {
			actionSave.putValue(Action.NAME, okCaption);
		}
		buttons.add(new JButton(actionSave));
		buttons.add(new JButton(actionCancel));

		buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		add(panel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		// Panel contents are updated before pack so the packed size fits them.
		panel.update(true);

		pack();

		dim = getSize();
		// setLocationRelativeTo ran while the dialog was still unsized, so this shifts left by
		// half the packed width and up by half the frame height, plus 30. A start of (500, 400)
		// with width 300 and frame height 600 ends at (350, 130).
		setLocation(getLocation().x - dim.width/2, 30 + (getLocation().y	- MAIN.frame.getSize().height/2));
	}
}
