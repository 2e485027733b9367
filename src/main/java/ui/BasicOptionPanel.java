/*
 * Shows a device's basic parameters in a read-only grid. Each field is bound to a Parameter entry,
 * and update(boolean) recomputes the derived strings that two overriding fields return in place of
 * raw values. Button handlers queue tasks on the com engine or run a ParamControl job: changing
 * the password, writing a configuration file to the device, reading every parameter before saving
 * it to a file, and restoring factory defaults. The inner BasicPowerPanel is built read-only
 * inside this panel. Its "change" button opens an editable copy in GenericParamEditDialog, whose
 * setParamsValues packs three check boxes into inverted bits of P_POWERUP, validates the text
 * fields, and only then calls super.setParams().
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rep.Command;
import rep.Database;
import rep.ParamControl;
import rep.ParamIO;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.ParamTextField;
import ui.components.PasswordEditDialog;
import ui.components.SubPanel;

import util.Common;
import util.RShelper;
import util.Time;
import util.XPrintF;

public class BasicOptionPanel extends AbstractParamPanel {
	/**
	 * Used by the password dialog and by changeAlarmDelayClicked to reach the com engine.
	 */
	final MAIN main;
	/**
	 * One action class for this panel's buttons; actionPerformed picks the behaviour by comparing
	 * itself against the action fields, and only actionChangePassword is handled.
	 */
	public class ButtonAction extends AbstractAction {
		public ButtonAction(String name) { 
			super(name);
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (this == actionChangePassword) {
				// The connection check comes first, so the password dialog only opens while a
				// device is connected.
				if (!MAIN.get().isConnected()) {
					JOptionPane.showMessageDialog(MAIN.frame, 
							"Brak połączenia z urządzeniem", 
							"Błąd", JOptionPane.ERROR_MESSAGE);
					return;
				}
				PasswordEditDialog dialog = new PasswordEditDialog(main);
				dialog.setVisible(true);
				// Update password parameter state:
				
				main.comEngine.queueTask(TaskId.READ_BASIC_STATUS);
			}
		}
	}
	/**
	 * The field initializer runs before the constructor body, so the action exists when the
	 * constructor wraps it in a button.
	 */
	public ButtonAction actionChangePassword = new ButtonAction("Zmień hasło");

	public BasicOptionPanel(MAIN main) {
		super(new BorderLayout());

		this.main = main;
		// Zero rows with two columns lets the grid grow as needed, so every label must be followed
		// directly by its field to keep pairs on one row.
		JPanel xPanel = new JPanel(new GridLayout(0,2,5,6));
		xPanel.setBorder(Common.createDefaultBorder("Parametry podstawowe"));
		xPanel.add(new JLabel("Nazwa urządzenia:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.DEVICE_NAME)));
		xPanel.add(new JLabel("Numer seryjny:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.DEVICE_ID)));
		xPanel.add(new JLabel("Wersja firmware:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.SYS_FIRMWARE_REVISION) {
			@Override
			public void setText(String text) {
				try {
					// The raw revision is in hundredths, e.g. "230" becomes 2.30; String.format
					// uses the default locale, so a comma decimal separator is turned back into a
					// dot.
					super.setText(String.format("%.2f", (double)Long.parseLong(text) / 100).replace(',', '.'));		
				} catch (Exception e) {
					// Any parse failure, including null or non-numeric text, shows "--" instead of
					// a number.
					super.setText("--");
				}
			}
			}
		));
		xPanel.add(new JLabel("Data i czas:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.RTC_SEC) {
			@Override
			public void setText(String text) {
				try {
					// Text that is not a number, or does not fit in an int, leaves the field
					// blank.
					int value = Integer.valueOf(text);
					super.setText(Time.secToLocalTimeDate(value));
				} catch (Exception e) {
					super.setText("");
				}
			}
		}));
		
		xPanel.add(new JLabel("Czas od resetu:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.TIMER_S) {
			@Override
			public void setText(String text) {
				try {
					int value = Integer.valueOf(text);
					// Same parsing as the date field, but the seconds are shown through
					// Time.secToDMS.
					super.setText(Time.secToDMS(value));
				} catch (Exception e) {
					super.setText("");
				}
			}
		}));

		xPanel.add(new JLabel("Hasło:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.PSWD_HASH_1) {
			@Override
			public String update() {
				// Shows passwordState, computed in update(boolean) from PSWD_HASH_1, instead of
				// the parameter's own text.
				return passwordState;
			}
		}));
		
		xPanel.add(new JLabel("Numer własny:", JLabel.RIGHT));
		xPanel.add(new SubPanel(new ParamTextField(Parameter.MODEM_PHONE_ID)));
		
		if (MAIN.fullControl) {
			// RTC_SEC appears a second time here, unformatted, next to the recorder's raw index
			// and address values.
			xPanel.add(new JLabel("RTC sekundy:", JLabel.RIGHT));
			xPanel.add(new SubPanel(new ParamTextField(Parameter.RTC_SEC)));

			xPanel.add(new JLabel("Indeks ost. zdarzenia:", JLabel.RIGHT));
			xPanel.add(new SubPanel(new ParamTextField(Parameter.DB_NEXT_IDX)));

			xPanel.add(new JLabel("Adres ost. zdarzenia:", JLabel.RIGHT));
			xPanel.add(new SubPanel(new ParamTextField(Parameter.DB_FREE_RECORD)));
	
			xPanel.add(new JLabel("Początek rejestratora:", JLabel.RIGHT));
			xPanel.add(new SubPanel(new ParamTextField(Parameter.DB_START)));

			xPanel.add(new JLabel("Koniec rejestratora:", JLabel.RIGHT));
			xPanel.add(new SubPanel(new ParamTextField(Parameter.DB_END)));

			xPanel.add(new JLabel("Pojemność rejestratora:", JLabel.RIGHT));
			// Using Parameter.DB_START parameter, component is updated with capacityStr value:
			xPanel.add(new SubPanel(new ParamTextField(Parameter.DB_START) {
				@Override
				public String update() {
					return capacityStr;
				}
			}));
			

		} 	
		// Called after every row has been added, so it reaches all the grid's text fields,
		// including the full-control rows.
		Common.setEditableForAllTextFields(false, xPanel);

		Box xPanelAux = Box.createVerticalBox();
		final JButton saveToFileButton = new JButton("listParamValues");		
		JPanel tempPanel;
		tempPanel = new JPanel(new FlowLayout());
		final JButton loadConfigButton = new JButton("Załaduj ustawienia z pliku");
		saveConfigToFileButton = new JButton("Zapisz ustawienia do pliku");
		final JButton defButton = new JButton("Przywróc ustawienia domyślne");
		saveToFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Parameter.DEVICE_ID.value=0x5000;
				MAIN.getComEngine().queueTask(TaskId.WRITE_ALARM_LINES_CONFIG);
			}
		});
	
		loadConfigButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any answer other than Yes, including closing the dialog, leaves the device
				// untouched.
				int result = JOptionPane.showConfirmDialog(MAIN.frame, 
						"Czy na pewno chcesz zapisać do urządzenia konfigurację z pliku?", 
						"Zapis konfiguracji z pliku", JOptionPane.YES_NO_OPTION); 
			    if (result != JOptionPane.YES_OPTION) return;
				// Nothing is written to the device unless the file loads; on success, the save-all
				// job is built and shown in a JobDialog, and that dialog is passed to startJob.
				if (ParamIO.loadParamsFromFile()) {
					// Plik przeczytany poprawnie, proszę czekać, zapisuję konfigurację w urządzeniu.
					ParamControl.Job job = MAIN.getParamControl().getSaveAllJob();
					JobDialog jobDialog = new JobDialog("Zapis konfiguracji do urządzenia", job);
					jobDialog.setVisible(true);
					MAIN.getParamControl().startJob(job, jobDialog);
				} 
			}
		});
		saveConfigToFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// saveConfigToFile sleeps and polls for several seconds, so it runs on its own
				// thread instead of the event dispatch thread.
				Runnable r = new Runnable() {
					public void run() {
						saveConfigToFile();
					}
				};
				Thread t = new Thread(r);
				t.start();
			}
		});			
		defButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showConfirmDialog(MAIN.frame, 
						"Czy na pewno chcesz przywrócić ustawienia fabryczne?", 
						"Przywracanie ustawień fabrycznych", JOptionPane.YES_NO_OPTION); 
			    if (result != JOptionPane.YES_OPTION) return;
			    // The factory-reset command is first stored in MODEM_COMMAND. The write task is
			    // queued before the execute task so the device runs the command it has just
			    // received.
			    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.ResetSettingsToFactoryDefaults);
				MAIN.getComEngine().queueTask(TaskId.WRITE_MODEM_COMMAND);
				MAIN.getComEngine().queueTask(TaskId.MODEM_EXECUTE_COMMAND);
			}
		});

		// Only the password row goes into the bottom box.
		tempPanel.add( new JLabel("Hasło: "));
		tempPanel.add(new JButton(actionChangePassword));		
		xPanelAux.add(tempPanel);

		JPanel auxPanel = new JPanel(new BorderLayout());
		// Placing the grid in NORTH of a wrapper keeps it at its preferred height instead of
		// stretching down the WEST region.
		auxPanel.add(xPanel, BorderLayout.NORTH);
		add(auxPanel, BorderLayout.WEST);
		
		auxPanel = new JPanel(new BorderLayout());
		// This is the read-only power panel, which carries its own read and change buttons.
		auxPanel.add(new BasicPowerPanel(false), BorderLayout.WEST);
		JPanel auxPanel2 = new JPanel(new BorderLayout());
		auxPanel2.add(auxPanel, BorderLayout.NORTH);
		add(auxPanel2, BorderLayout.CENTER);
		
		add(xPanelAux, BorderLayout.SOUTH);
	}
	/**
	 * Assigned in the constructor before its listener is attached, and used by saveConfigToFile to
	 * disable and re-enable the button.
	 */
	private JButton saveConfigToFileButton;
	/**
	 * Runs on a worker thread and disables the button for its duration. It queues one
	 * READ_PARAMS_ALL task up to five times, one second apart, until the task leaves IDLE. It then
	 * polls every 100 ms while the task is QUEUED or SENT, within the task's timeout. Only RESP_OK
	 * leads to the file being written; each failure path shows an error and re-enables the button.
	 */
	private void saveConfigToFile() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				saveConfigToFileButton.setEnabled(false);
			}
		});
		ComParamTask pt = new ComParamTask(TaskId.READ_PARAMS_ALL, true);
		// Próbuję podjąć zadanie odczytu parametrów przez 5 sekund.
		for (int i=0; i < 5; i++) {
			// A task still IDLE after queueTask was not taken, so the attempt is repeated. If it
			// is accepted on the third try, about two seconds have been slept; five refusals cost
			// about five seconds.
			MAIN.get().comEngine.queueTask(pt);
			if (pt.getState() != ComTask.State.IDLE) {
				// Udało się podjąć zadanie
				break;
			}
			msleep(1000);
		}
		if (pt.getState() == ComTask.State.IDLE) {
			// Nie udało się podjąć zadania odczytu parametrów - błąd, wychodzę.
			JOptionPane.showMessageDialog(null, "Nie udało się pobrać ustawień z urządzenia\n" +
					"spróbuj ponownie za chwilę", 
					"Błąd", JOptionPane.ERROR_MESSAGE);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					saveConfigToFileButton.setEnabled(true);
				}
			});
			return;
		}		
		// If the timeout passes while the task is still QUEUED or SENT, its state is not RESP_OK
		// and the error path below is taken.
		long startTime = System.currentTimeMillis();
		// z timeoutem, jeśli jakiś parametr nie dojdzie z urządzenia, 
		// to może zawiszę no bo nie czekam w nieskończoność.
		while (System.currentTimeMillis() - startTime < pt.getTimeout()) {
			msleep(100);
			// Any state other than QUEUED or SENT ends the wait at once, whether the task
			// succeeded or not.
			if (pt.getState() == ComTask.State.QUEUED ||
				pt.getState() == ComTask.State.SENT) 
				continue;
			break;
		}
		if (pt.getState() != ComTask.State.RESP_OK) {
			JOptionPane.showMessageDialog(null, "Nie udało się pobrać ustawień z urządzenia\n" +
					"spróbuj ponownie za chwilę", 
					"Błąd", JOptionPane.ERROR_MESSAGE);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					saveConfigToFileButton.setEnabled(true);
				}
			});
			return;
		};
		// The file is written from the parameter values the task has just read.
		ParamIO.saveParamsToFile();
		saveConfigToFileButton.setEnabled(true);
	}
	private void msleep(int miliseconds) {
		try {
			// An interrupt is printed and swallowed, so the waiting loops above keep running.
			Thread.sleep(miliseconds);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Asks for minutes in 1–240 and stores them as seconds, e.g. 5 becomes 300, then queues the
	 * config write followed by the save. Cancel returns null, and parseInt then throws, as it does
	 * for text; both are caught and ignored without a message.
	 */
	protected void changeAlarmDelayClicked() {
		String val = JOptionPane.showInputDialog(null, 
				"Powtarzanie alarmu awarii akumulatora", "Wprowadź wartość", JOptionPane.PLAIN_MESSAGE);
		try {
			long v = Integer.parseInt(val);
			if (v < 1 || v > 240) {
				JOptionPane.showMessageDialog(null, 
						"Podaj wartośc z zakresu 1 min - 240 min", "Błąd", JOptionPane.ERROR_MESSAGE);
				return;
			}
			v *= 60;			
			Parameter.POWER_NO_ACC_ALARM_DELAY_S.setNumParam(v);
			main.comEngine.queueTask(TaskId.WRITE_MODEM_CONFIG);
			main.comEngine.queueTask(TaskId.SAVE_SETTINGS);
		} catch (Exception e1) {
		}		
	}
	String versionStr;
	String freeRecStr;
	String dateTimeStr;
	String timeSinceResetStr;
	/**
	 * Filled by update(boolean) and returned by the capacity field in the full-control rows.
	 */
	String capacityStr;
	public static final long TEMP_NO_SENSOR = 0x7fffffffL;
	/**
	 * Filled by update(boolean) and returned by the password field.
	 */
	String passwordState;

	@Override
	public void update(boolean allParams) {
		// Formats the record address as eight hex digits, e.g. 4096 becomes "0x00001000".
		freeRecStr   = String.format("0x%08x", Parameter.DB_FREE_RECORD.value);
		capacityStr = String.format("%d rekordów", Database.capacity());
		
		// Only the exact string "1" counts as set, and the parameter's string must not be null
		// here.
		passwordState = Parameter.PSWD_HASH_1.string.equals("1") ? "USTAWIONE" : "NIEUSTAWIONE";
	}
	/**
	 * A non-static inner class, so every instance needs an enclosing BasicOptionPanel. The
	 * editable flag decides between read-only display with buttons and an editable form for the
	 * edit dialog.
	 */
	public class BasicPowerPanel extends AbstractParamPanel {
		/**
		 * Each field keeps the inner text field of a labelled field for validation in
		 * setParamsValues; powerBatTestPeriod is assigned only when MAIN.hasAC is true.
		 */
		private ParamTextField accLowState,accHighState,powerLowBatAlarmDelay,powerBatAlarmInterval,powerNoAccAlarmDelay,powerBatTestPeriod;
		public JCheckBox startUpLowBattery;
		public JCheckBox startUpAlarmAC;
		public JCheckBox startUpTest;
		public BasicPowerPanel(boolean editable) {
			super(new BorderLayout());			
			setBorder(BorderFactory.createTitledBorder("Zasilanie"));
			JPanel powerPanel = new JPanel();
			powerPanel.setLayout(new GridLayout(0,2, 5, 6));
			
			// Live measurements are shown only in read-only mode; the editable copy lists settings
			// alone.
			if (!editable) {
				powerPanel.add(new JLabel("Temperatura: ", JLabel.RIGHT));
				powerPanel.add(new LabeledParamTextField(Parameter.POWER_TEMP_0, editable));
			
				powerPanel.add(new JLabel("Status zasilania AC: ", JLabel.RIGHT));
				powerPanel.add(new LabeledParamTextField(Parameter.POWER_STATUS, editable));
				
				powerPanel.add(new JLabel("Napięcie akumulatora: ", JLabel.RIGHT));
				powerPanel.add(new LabeledParamTextField(Parameter.POWER_VOLTAGE_M_V, editable));
	
				if (MAIN.hasAC) {
					powerPanel.add(new JLabel("Prąd ładowarki: ", JLabel.RIGHT));
					powerPanel.add(new LabeledParamTextField(Parameter.POWER_CURRENT_M_A, editable));
				}
			}
			JLabel lab;
			
			lab = new JLabel("Niski stan akumulatora", JLabel.RIGHT);
			lab.setBorder(BorderFactory.createEmptyBorder(2,0,2,0));
			powerPanel.add(lab);
			// The local variable shadows the field; the wrapper goes into the grid while the field
			// keeps its inner text field.
			LabeledParamTextField accLowState = new LabeledParamTextField(
					Parameter.ADC_LVL_BAT_LO_M_V, editable);
			this.accLowState = accLowState.getParamTextField();
			powerPanel.add(accLowState);

			powerPanel.add(new JLabel("Wysoki stan akumulatora: ", JLabel.RIGHT));
			LabeledParamTextField accHighState = new LabeledParamTextField(
					Parameter.ADC_LVL_BAT_HI_M_V, editable);
			this.accHighState = accHighState.getParamTextField();
			powerPanel.add(accHighState);
			
			powerPanel.add(new JLabel("Opóźnienie alarmu niskiego stanu aku: ", JLabel.RIGHT));
			LabeledParamTextField powerLowBatAlarmDelay = new LabeledParamTextField(
					Parameter.POWER_LOW_BAT_ALARM_DELAY, editable);
			this.powerLowBatAlarmDelay = powerLowBatAlarmDelay.getParamTextField();
			powerPanel.add(powerLowBatAlarmDelay);

			powerPanel.add(new JLabel("Powtarzanie alarmu niskiego stanu aku:", JLabel.RIGHT));
			LabeledParamTextField powerBatAlarmInterval = new LabeledParamTextField(
					Parameter.BATTERY_ALARM_INTERVAL, editable);
			this.powerBatAlarmInterval = powerBatAlarmInterval.getParamTextField();
			powerPanel.add(powerBatAlarmInterval);
			
			powerPanel.add(new JLabel("Opóźnienie alarmu zasilania AC:", JLabel.RIGHT));
			LabeledParamTextField powerNoAccAlarmDelay = new LabeledParamTextField(
					Parameter.POWER_NO_ACC_ALARM_DELAY_S, editable);
			this.powerNoAccAlarmDelay = powerNoAccAlarmDelay.getParamTextField();
			powerPanel.add(powerNoAccAlarmDelay);
			
			if (MAIN.hasAC) {
				powerPanel.add(new JLabel("Czas pomiędzy testami akumulatora:", JLabel.RIGHT));
				LabeledParamTextField powerBatTestPeriodM = new LabeledParamTextField(
						Parameter.POWER_BAT_TEST_PERIOD_M, editable);
				this.powerBatTestPeriod=powerBatTestPeriodM.getParamTextField();
				powerPanel.add(powerBatTestPeriodM);			
				
			}
			
			//////sygnalizacje po resecie///////////
			
			powerPanel.add(new JLabel("Sygnalizacje po resecie systemu: ", JLabel.RIGHT));
			// The empty label fills the second column, so the header row keeps the label and field
			// pairs aligned.
			powerPanel.add(new JLabel("", JLabel.RIGHT));
			
				
			powerPanel.add(new JLabel("Alarm niskiego stanu baterii ",JLabel.RIGHT));
			
			// Selection is the inverse of bit 0 of P_POWERUP. For example, a value of 0b101 leaves
			// low battery and the periodic test unchecked and the AC alarm checked. The selection
			// change is handed to Common.runOnEDT.
			startUpLowBattery = new ColoredCheckBox(Parameter.P_POWERUP, "") {
				@Override
				public void updateColor() {
					super.updateColor();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							boolean state = (Parameter.P_POWERUP.value & (1<<0)) != 0;
							startUpLowBattery.setSelected(!state);
						}
					};
					Common.runOnEDT(r);
				}				
			};
			
			// The nested BorderLayouts keep the check box at its preferred size, pinned to the
			// lower left of its grid cell.
			JPanel PanelLowBaterry = new JPanel(new BorderLayout());
			JPanel PanelLowBaterry2 =new JPanel(new BorderLayout());
			PanelLowBaterry2.add(startUpLowBattery, BorderLayout.SOUTH);
			PanelLowBaterry.add(PanelLowBaterry2,BorderLayout.WEST);
			powerPanel.add(PanelLowBaterry);
			startUpLowBattery.setEnabled(editable);
					
			powerPanel.add(new JLabel("Alarm braku zasilania ",JLabel.RIGHT));
			
			// Same inverted mapping as above, on bit 1.
			startUpAlarmAC = new ColoredCheckBox(Parameter.P_POWERUP, "") {
				@Override
				public void updateColor() {
					super.updateColor();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							boolean state = (Parameter.P_POWERUP.value & (1<<1)) != 0;
							startUpAlarmAC.setSelected(!state);
						}
					};
					Common.runOnEDT(r);
				}
			};
			
			JPanel PanelAlarmAC = new JPanel(new BorderLayout());
			JPanel PanelAlarmAC2 =new JPanel(new BorderLayout());
			PanelAlarmAC2.add(startUpAlarmAC, BorderLayout.SOUTH);
			PanelAlarmAC.add(PanelAlarmAC2,BorderLayout.WEST);
			powerPanel.add(PanelAlarmAC);
			startUpAlarmAC.setEnabled(editable);
		
			powerPanel.add(new JLabel("Test okresowy ",JLabel.RIGHT));
			
			// Same inverted mapping, on bit 2.
			startUpTest = new ColoredCheckBox(Parameter.P_POWERUP, "") {
				@Override
				public void updateColor() {
					super.updateColor();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							boolean state = (Parameter.P_POWERUP.value & (1<<2)) != 0;
							startUpTest.setSelected(!state);
						}
					};
					Common.runOnEDT(r);
				}
			};
			
			JPanel PanelTest = new JPanel(new BorderLayout());
			JPanel PanelTest2 =new JPanel(new BorderLayout());
			PanelTest2.add(startUpTest, BorderLayout.SOUTH);
			PanelTest.add(PanelTest2,BorderLayout.WEST);
			powerPanel.add(PanelTest);
			startUpTest.setEnabled(editable);
			
			// The editable copy takes its check box states from the current P_POWERUP once, when
			// it is built.
			if (editable) {
				updateOptionParamCheckBoxPower(startUpLowBattery, 0);
				updateOptionParamCheckBoxPower(startUpAlarmAC, 1);
				updateOptionParamCheckBoxPower(startUpTest, 2);
				
			}
			
			this.add(powerPanel, BorderLayout.CENTER);
			JPanel buttonPanel = new JPanel(new FlowLayout());
			JButton readSettingsButton = new JButton("Odczytaj ustawienia");
			JButton changeSettingsButton = new JButton("Zmień ustawienia");
			readSettingsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!MAIN.get().isConnected()) {
						JOptionPane.showMessageDialog(MAIN.frame, 
								"Brak połączenia z urządzeniem", 
								"Błąd", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// The read runs inside PleaseWaitDialog; any exception from Common.executeTask
					// shows an error dialog instead of propagating.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								Common.executeTask(new ComParamTask(TaskId.READ_BASIC_POWER_SETTINGS));
								
								RShelper.printfRS("RSdebug: P_POWERUP: "+Parameter.P_POWERUP.value);
								RShelper.printfRS("RSdebug: POWER_BAT_TEST_PERIOD_M: "+Parameter.POWER_BAT_TEST_PERIOD_M.value);
								RShelper.printfRS("RSdebug: POWER_STATUS AC: "+(Parameter.POWER_STATUS.value>>12));
								// A revision value of 230 is firmware 2.30 in the format shown
								// above.
								if (Parameter.SYS_FIRMWARE_REVISION.getValue()>=230 && MAIN.fullControl && MAIN.isCR) {
								XPrintF.xprintfn("!!!!RSdebug: P_FLASH_VERIFY_ERROR: "+Parameter.P_FLASH_VERIFY_ERROR.value);
								XPrintF.xprintfn("!!!!RSdebug: P_FLASH_FFFF_ERROR: "+Parameter.P_FLASH_FFFF_ERROR.value);
								XPrintF.xprintfn("!!!!RSdebug: P_FLASH_CORRECTED_ERROR: "+(Parameter.P_FLASH_CORRECTED_ERROR.value>>12));
								}
							} catch (Exception e) {
								JOptionPane.showMessageDialog(MAIN.frame, 
										"Wystąpił błąd komunikacji z urządzeniem " +
										"podczas odczytywania ustawień", 
										"Błąd", JOptionPane.ERROR_MESSAGE);
							}							
						}
					};
					PleaseWaitDialog dialog = new PleaseWaitDialog(r, MAIN.frame);
					dialog.setText("Odczyt ustawień, proszę czekać");
					dialog.setVisible(true);					
				}
			});
			changeSettingsButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!MAIN.get().isConnected()) {
						JOptionPane.showMessageDialog(MAIN.frame, 
								"Brak połączenia z urządzeniem", 
								"Błąd", JOptionPane.ERROR_MESSAGE);
						return;
					}					
					// Opens a separate editable BasicPowerPanel with its own fields; this
					// read-only instance is not changed by the dialog.
					GenericParamEditDialog dialog = new GenericParamEditDialog(MAIN.get(),
							"Zmiana ustawień zasilania",  new BasicPowerPanel(true));
					dialog.setVisible(true);
				}
			});
			buttonPanel.add(readSettingsButton);
			buttonPanel.add(changeSettingsButton);
			// The button row is added only in read-only mode, so the editable copy in the dialog
			// has no nested read or change buttons.
			if (!editable)
				this.add(buttonPanel, BorderLayout.SOUTH);
			Common.setEditableForAllTextFields(editable, this);
		}
		// nadpisana metoda parenta
		@Override
		public void setParams() {
			super.setParams();
		}
		@Override
		public void setParamsValues() throws Exception {
			try {
				// zapis zmienionych chcekboksów w polu parametru
				setOptionParamCheckBoxPower(startUpLowBattery,0);
				setOptionParamCheckBoxPower(startUpAlarmAC,	 1);
				setOptionParamCheckBoxPower(startUpTest,	 2);
				
				// Battery thresholds are in millivolts, e.g. 12500 passes and 10500 throws.
				long l = Long.parseLong(accLowState.getText());
				if (l < 11000 || l > 14000) {
					throw new Exception("Niski stan akumulatora powinien zawierać się w zakresie 11000mV - 14000mV");
				}
				l = Long.parseLong(accHighState.getText());
				if (l < 11000 || l > 14000) {
					throw new Exception("Wysoki stan akumulatora powinien zawierać się w zakresie 11000mV - 14000mV");
				}
				l = Long.parseLong(powerLowBatAlarmDelay.getText());
				if (l < 1 || l > 0xFFFF) {
					throw new Exception("Opóźnienie alarmu niskiego stanu akumulatora powinno zawierać " +
							"się w zakresie 1s - 65535s");
				}
				l = Long.parseLong(powerBatAlarmInterval.getText());
				if (l < 1 || l > 1440) {
					throw new Exception("Powtarzanie alarmu niskiego stanu akumulatora powinno zawierać " +
							"się w zakresie 1min - 1440min");
				}
				l = Long.parseLong(powerNoAccAlarmDelay.getText());
				
				// The AC alarm delay is stored in seconds, so 1–240 minutes means 60–14400.
				if (l < 1*60 || l > 240*60) {
					throw new Exception("Opóźnienie alarmu zasilania AC powinno zawierać " +
							"się w zakresie 1min - 240min");
				}
				
				if (l < 1*60 || l > 240*60) {
					throw new Exception("Opóźnienie alarmu zasilania powinno zawierać " +
							"się w zakresie 1min - 240min");
				}
				// Sprawdzam czy widełki są dobrze ustawione
				if (Long.parseLong(accLowState.getText()) > Long.parseLong(accHighState.getText())){
					throw new Exception("Niski stan akumulatora nie może być większy niż wysoki stan akumulatora");
				}
				if (MAIN.hasAC) {				
					// Without AC, l still holds the AC delay checked above, already within
					// 60–14400, so the next check passes.
					l = Long.parseLong(powerBatTestPeriod.getText());
				}
				if (l < 0 || l > 0xFFFF) {
					throw new Exception("Czas pomiędzy testami akumulatora powinien zawierać " +
							"się w zakresie 0 - 65535min. Ustawienie 0 oznacza wyłączenie testów baterii.");
				}
				
				
			} catch (NumberFormatException e) {
				throw new Exception("Wprowadzane wartości powinny być liczbami");
			}
			super.setParams();
		}
		
		// Metody odpowiadające za kopołowanie stanów multi parametru w pole parametru i na odwrót
		
		/** Ustala stan bitu w jednym z  pól parametru opcji nadzędnych */
		public void updateOptionParamCheckBoxPower(JCheckBox chk, int optionBitIdx) {
			// The bit is read before the null check; a clear bit selects the check box and a set
			// bit clears it.
			boolean state = (Parameter.P_POWERUP.value & (1 << optionBitIdx)) != 0;
			if (chk == null)
			return;
			chk.setSelected(!state);
		}
		
		/** Ustala stan bitu w jednym z  pól parametru opcji nadzędnych na podstawie
		 *   zaznaczenia check_boxa */
		public void setOptionParamCheckBoxPower(JCheckBox chk, int optionBitIdx) {
			if (chk == null)
				return;
			// Selected clears the bit and unselected sets it, using a long mask. For example, bit
			// 1 with the check box selected turns 0b010 into 0b000.
			if (chk.isSelected())
				Parameter.P_POWERUP.value &= ~(1L << optionBitIdx);
			else
				Parameter.P_POWERUP.value |= (1L << optionBitIdx);	
		}
		
	}	

}
