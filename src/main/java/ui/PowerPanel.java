package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rep.Command;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.SubBox;
import ui.components.TextField;

import util.Common;

public class PowerPanel extends AbstractParamPanel {

	final MAIN main;
	
	/**
	 * Sentinel that PowerInfoPanel.update compares POWER_TEMP_0 against; on a match the
	 * temperature text becomes "--" instead of a scaled number.
	 */
	public static final long TEMP_NO_SENSOR = 0x7fffffff;

	public static final int minW = 60;

	
	/**
	 * Set once in the constructor: true builds the edit-dialog variant with editable current-limit
	 * fields, and false builds the read-only view with info panels and action buttons.
	 */
	final boolean editable; 
	
	CorrSubPanel currCorr;
	CurrentLimitPanel currLimit;
	PowerInfoPanel infoPanel;
	BatteryInfoPanel batteryPanel;

	public final ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");
	public final ButtonAction actionEdit = new ButtonAction("Zmień ustawienia");
	public final ButtonAction actionTestVoltage = new ButtonAction("Test napięcia");
	public final ButtonAction actionTestCurrent = new ButtonAction("Pomiar prądu");
	
	/**
	 * One action class serves all four buttons, and actionPerformed tells them apart by comparing
	 * itself with the public action fields.
	 */
	public class ButtonAction extends AbstractAction {
		public ButtonAction(String name) {
			super(name);
		}

		@Override
    	public void actionPerformed(ActionEvent e) {
    		// Zero means no modem command, and only the two test actions set a nonzero code, so
    		// read and edit skip the final block.
    		long cmd = 0;
    	
    		if (this == actionRead) {
    			// The read runs inside the Runnable handed to PleaseWaitDialog, and any exception
    			// from the task is shown as an error dialog rather than thrown on.
    			Runnable r = new Runnable() {
    				@Override
    	            public void run() {
    					try {	
    						Common.executeTask(new ComParamTask(TaskId.READ_POWER_SETTINGS));
    					} catch (Exception e1) {
    						JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd", JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			};

    			PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
    			pleaseWaitDialog.setText("Odczyt ustawień, proszę czekać");
    			pleaseWaitDialog.setVisible(true);
    			
    		} else if (this == actionEdit) {
    			// The dialog gets a new PowerPanel built with editable true, so it holds the
    			// editable current-limit panel but no info panels or buttons.
    			GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Zmiana korekty prądu ładowania", new PowerPanel(main, true));
    			dialog.setVisible(true);
    		}
    		// modem command codes for the voltage and current tests
    		if (this == actionTestVoltage) {
    			cmd = Command.BATTERY_VOLTAGE_TEST;
    		}
    		if (this == actionTestCurrent) {
    			cmd = Command.BATTERY_CURRENT_TEST;
    		}
    		
    		// The code goes into the MODEM_COMMAND parameter first, then the write task is queued
    		// before the execute task.
    		if (cmd != 0) {
    			Parameter.setNumParam(Parameter.MODEM_COMMAND, cmd);
    			main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
    			main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
    		}
		}
	}

	public class CurrentLimitPanel extends AbstractParamPanel {

		boolean editable;
		TextField txtMaxCurrent;
		TextField txtCurrentLimit;
		
		CurrentLimitPanel(boolean editable) {
			super(new GridLayout(0, 1, 5, 6));
			
			setBorder(Common.createDefaultBorder("Maksymalny prąd ładowarki"));
			this.editable = editable;
			
			sb.setParent(this);
			
			sb.add(new JLabel("Maksymalny prąd:"), new LabeledParamTextField(Parameter.POWER_MAX_CURRENT_M_A, editable));
			// The temperature-adjusted limit is read-only data, so it appears only in the
			// read-only view.
			if (!editable) {
				sb.add(new JLabel("<html>Po uwzględnieniu temp.:</html>"), new LabeledParamTextField(Parameter.POWER_CURRENT_LIMIT_M_A, false));
			}
		}
	}	

	public class PowerInfoPanel extends AbstractParamPanel {
		
		String sTemp;

		PowerInfoPanel() {
			super(new GridLayout(0, 1, 5, 6));
			
			setBorder(Common.createDefaultBorder("Zasilanie"));
			sb.setParent(this);
					
			sb.add(new JLabel("Napięcie aktualne:"), new LabeledParamTextField(Parameter.POWER_VOLTAGE_M_V, false));
			sb.add(new JLabel("Napięcie zadane:"), new LabeledParamTextField(Parameter.POWER_TARGET_VDC_M_V, false));
			sb.add(new JLabel("Prąd ładowarki:"), new LabeledParamTextField(Parameter.POWER_CURRENT_M_A, false));
			sb.add(new JLabel("DAC:"), new LabeledParamTextField(Parameter.POWER_DAC, false));
			sb.add(new JLabel("Temperatura:"), new LabeledParamTextField(Parameter.POWER_TEMP_0, false));
						
			Common.setEditableForAllTextFields(false, this);
		}
		
		@Override
		public void update(boolean valid) {
			
			// A value of 25500 gives the text "25.5" by dividing by 1000.0, and the sentinel gives
			// "--"; sTemp is set before super.update runs.
			long temp = Parameter.POWER_TEMP_0.value;
		
			if (temp == PowerPanel.TEMP_NO_SENSOR) {
				sTemp = "--";
			} else {
				sTemp = "" + (Parameter.POWER_TEMP_0.value / 1000.0);
			}
			
			super.update(valid);
		} 
	}

	public class BatteryInfoPanel extends AbstractParamPanel {
		
		String sTemp;

		BatteryInfoPanel() {
			super(new GridLayout(0, 1, 5, 6));
			
			setBorder(Common.createDefaultBorder("Akumulator"));
			sb.setParent(this);
					
			sb.add(new JLabel("Napięcie testu:"), new LabeledParamTextField(Parameter.POWER_BAT_VOLTAGE_M_V, false));
			sb.add(new JLabel("Prąd szacunkowy:"), new LabeledParamTextField(Parameter.POWER_BAT_CURRENT_M_A, false));
					
			Common.setEditableForAllTextFields(false, this);
		}
		
		@Override
		public void update(boolean valid) {
			super.update(valid);
		} 
	}
	
	/**
	 * Shared by the outer panel and every inner panel: each inner constructor calls sb.setParent
	 * and adds its label and field rows here. It is set as a field initializer, so it already
	 * exists when the constructor body builds the inner panels.
	 */
	SubBox sb = new SubBox(this);

	
	public PowerPanel(MAIN main, boolean editable) {

		super(new BorderLayout());
		
		this.main = main;
		this.editable = editable;
				
		JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		add(pan);
		
		Box box, leftVBox;
		
		pan.add(box = Box.createHorizontalBox(), BorderLayout.NORTH);
		box.add(leftVBox = Box.createVerticalBox());
		
		if (!editable) {
			leftVBox.add(infoPanel = new PowerInfoPanel());
		}

		if (!editable) {
			leftVBox.add(batteryPanel = new BatteryInfoPanel());
		}


		leftVBox.add(currLimit = new CurrentLimitPanel(editable));
		// Width and sort are applied after the current-limit panel is added, so they cover the
		// rows that all the inner panels have added to sb by then.
		sb.minW(PowerPanel.minW).sort();
		
		leftVBox.add(Common.newBoxFiller(""));
	
		Box rightVBox = Box.createVerticalBox();
	
		// The temperature and current table appears only when MAIN.fullControl is set. It receives
		// the parameter ids of the first temperature and current entries and the id of
		// POWER_CT_CNT.
		if (MAIN.fullControl) {
			rightVBox.add(currCorr = new CorrSubPanel("<html>Ograniczenie prądu ładowania w zależności<br>od temperatury</html>", 
					"Temperatura [°C]", "t", Parameter.POWER_CT_0_TEMP_D_C.id, 1, 
					"Maxymalny prąd [mA]", "I", Parameter.POWER_CT_0_CURRENT_M_A.id, 0, 
					Parameter.POWER_CT_CNT.id, editable));
		}
			
		rightVBox.add(Box.createVerticalStrut(5));
			
		//dopisek
		Box hBox;
		rightVBox.add(hBox = Box.createHorizontalBox());
		if (MAIN.fullControl) {
			hBox.add(new JLabel("<html>Żeby ograniczenie zależne od temperatury było uwzględnione<br>wymagane są przynajmniej dwie pary wartości.<br>Brane pod uwagę są jedynie wartości zaznaczone.</html>"));
		}
		
		rightVBox.add(Common.newBoxFiller(""));
		
		// In the read-only view the right column sits beside the left one and the buttons go to
		// the bottom edge. In edit mode the right column stacks under the left one.
		if (!editable) {
			
			box.add(rightVBox);
			JPanel btnPanel = new JPanel();
			
			btnPanel.setLayout(new FlowLayout());
			btnPanel.add(new JButton(actionTestVoltage));
			btnPanel.add(new JButton(actionTestCurrent));
			btnPanel.add(new JButton(actionRead));
			btnPanel.add(new JButton(actionEdit));
			add(btnPanel, BorderLayout.SOUTH);
		} else {
			leftVBox.add(rightVBox);
		}

	
		
		// Called after every inner panel exists, so every text field follows the panel's mode.
		Common.setEditableForAllTextFields(editable, this);
	}
	
	@Override
	public void setParams() {	
		super.setParams();
		main.paramControl.saveParameters(main.mainPanel.powerPanel);
	}

	@Override
	public void setParamsValues() {
		super.setParams();
	}
	
}
