/*
 * Builds the Swing view of a device's alarm input lines, with buttons below it to read and edit
 * the settings. The read action runs a communication task behind a please-wait dialog. The edit
 * action opens a dialog that holds a second, editable InputLinesPanel. InputLinesPanel lays out
 * one InputSection per alarm line, and shows the arming, timed-line and trigger-level controls
 * only when MAIN.isCA is set. Its setParamsValues checks every field and throws an Exception with
 * a user-facing message at the first bad value. Only after all checks pass does it write the
 * parameters, packing per-line flags into bit masks.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import rep.LineType;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.ParamTextField;
import ui.components.TextField;

import util.Common;

public class InputPanel extends AbstractParamPanel {

	final MAIN main;
	public TriggerLevelsPanel triggerLevels;
	TextField resTxt;
	JToggleButton btnCont;

	/**
	 * Number of alarm lines, and so of InputSection rows: 4 when MAIN.hasDialer is true, otherwise
	 * 8.
	 */
	public static final int alarmLines = MAIN.hasDialer ? 4 : 8;

	InputLinesPanel linesPanel;

	public ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");
	public ButtonAction actionEditSettings = new ButtonAction("Zmień ustawienia");

	/**
	 * One action class serves both buttons, and actionPerformed tells them apart by comparing this
	 * with the two instance fields.
	 */
	@SuppressWarnings("serial")
	public class ButtonAction extends AbstractAction {
		public ButtonAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			if (this == actionRead) {
				// The read is wrapped in a Runnable handed to PleaseWaitDialog, and any exception
				// from the task becomes an error dialog instead of propagating.
				Runnable r = new Runnable() {
					public void run() {
						try {
							Common.executeTask(new ComParamTask(TaskId.READ_INPUT_SETTINGS));
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(MAIN.frame,
									"Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				};
				PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
				pleaseWaitDialog.setText("Odczyt ustawień, proszę czekać");
				pleaseWaitDialog.setVisible(true);

			} else if (this == actionEditSettings) {
				// Editing needs a live connection; without one the user sees an error and no
				// dialog opens.
				if (!MAIN.get().isConnected()) {
					JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				// When the outer panel reports itself not valid, the settings are read first by
				// calling the read action directly with a null event, which its handler never
				// uses.
				if (isValid() == false) {
					actionRead.actionPerformed(null);
				}
				// The dialog gets a fresh editable InputLinesPanel, separate from the read-only
				// one shown in this panel.
				GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Zmiana ustawień linii alarmowych",
						new InputLinesPanel(true));
				dialog.setVisible(true);

			}

		}
	}

	/**
	 * Read-only display of the SYS_TAMPER parameter inside a titled border.
	 */
	public class TamperPanel extends JPanel {
		public TamperPanel() {
			super(new BorderLayout());
			setBorder(BorderFactory.createTitledBorder("Linia sabotażu"));
			Box tamperBox = Box.createHorizontalBox();
			tamperBox.add(new JLabel(" Stan linii sabotażu:", SwingConstants.RIGHT));
			tamperBox.add(Box.createHorizontalStrut(25));

			ParamTextField tamperTextField = new ParamTextField(Parameter.SYS_TAMPER) {
				// Maps the raw parameter text to a label: "0" shows the shorted-line text, "1" the
				// open-line text, and anything else "---".
				public void setText(String text) {
					if (text.equals("0")) {
						super.setText("Linia zwarta");
					} else if (text.equals("1")) {
						super.setText("Linia rozwarta");
					} else {
						super.setText("---");
					}
				}
			};

			// Caps the width at 160 while keeping the preferred height, so the horizontal box does
			// not stretch the field across the row.
			tamperTextField.setMaximumSize(new Dimension(160, tamperTextField.getPreferredSize().height));
			tamperBox.setBorder(new EmptyBorder(10, 10, 10, 10));
			tamperBox.add(tamperTextField);
			add(tamperBox, BorderLayout.CENTER);
		}
	}

	public class InputLinesPanel extends AbstractParamPanel {

		InputSection[] inputSec;
		TextField txtArmDelay;
		TextField txtDisarmDelay;
		TextField txtTimedSens;
		JCheckBox counterResetAlarmCheckBox;

		ParamTextField timedInputSens;
		ParamTextField armingDelayTextField;
		ParamTextField disarmingDelayTextField;

		/**
		 * The editable flag decides whether the text fields and the checkbox accept input, and the
		 * tamper panel is added only in the read-only variant.
		 */
		public InputLinesPanel(boolean editable) {
			setLayout(new BorderLayout());

			final String title = String.format("Linie wejściowe");

			Box mainvBox = Box.createVerticalBox();
			Box inputAndTamperVBox;
			Box hBox, hBox2;
			mainvBox.add(hBox2 = Box.createHorizontalBox(), BorderLayout.WEST);

			inputAndTamperVBox = Box.createVerticalBox();
			Box vBox = Box.createVerticalBox();
			inputAndTamperVBox.add(vBox);
			hBox2.add(inputAndTamperVBox);
			vBox.setBorder(Common.createDefaultBorder(title));

			inputSec = new InputSection[alarmLines];
			for (int i = 0; i < alarmLines; i++) {
				vBox.add(inputSec[i] = new InputSection(i, editable));
			}

			JPanel northTamperPanel = new JPanel(new BorderLayout());
			northTamperPanel.add(new TamperPanel(), BorderLayout.NORTH);
			if (!editable)
				inputAndTamperVBox.add(northTamperPanel);

			inputSec[0].getCmbMode().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (LineType.isArmingLine((LineType) inputSec[0].getCmbMode().getSelectedItem())) {
						inputSec[2].addTrackingLines();
					} else {
						inputSec[2].removeTrackingLines();
					}

				}

			});

			hBox2.add(Box.createVerticalStrut(5));
			JPanel panel1 = new JPanel(new GridLayout(1, 0, 5, 6));
			// The arming group, timed-line group and trigger levels are built in every case, but
			// they are added to the layout only when MAIN.isCA is set.
			if (MAIN.isCA)
				mainvBox.add(panel1);
			panel1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
					"Dotyczy jedynie trybu z uzbrajaniem (linia 1 ustawiona jako uzbrajająca)"),
					BorderFactory.createEmptyBorder(3, 5, 3, 0)));

			panel1.add(hBox = Box.createHorizontalBox());
			hBox.add(new JLabel("Czas uzbrajania (czas na wyjście): ", SwingConstants.RIGHT));
			JPanel armingDelayPanel = new JPanel(new BorderLayout());
			LabeledParamTextField armingDelayLPTF = new LabeledParamTextField(Parameter.SYS_ARMING_DELAY_S, editable);
			armingDelayPanel.add(armingDelayLPTF, BorderLayout.WEST);
			// The inner ParamTextFields are kept so that setParamsValues can read and range-check
			// their text.
			armingDelayTextField = armingDelayLPTF.getParamTextField();
			armingDelayPanel.setPreferredSize(new Dimension(0, 20));
			hBox.add(armingDelayPanel);

			panel1.add(hBox = Box.createHorizontalBox());
			hBox.add(new JLabel("Opóźnienie linii 2 na rozbrojenie (czas na wejście): ", SwingConstants.RIGHT));
			JPanel disarmingDelayPanel = new JPanel(new BorderLayout());
			LabeledParamTextField disarmingDelayLPTF = new LabeledParamTextField(Parameter.SYS_DISARMING_DELAY_S,
					editable);
			disarmingDelayPanel.add(disarmingDelayLPTF, BorderLayout.WEST);
			disarmingDelayTextField = disarmingDelayLPTF.getParamTextField();
			hBox.add(disarmingDelayPanel);

			hBox2.add(Box.createVerticalStrut(5));
			JPanel timeLinesPanel = new JPanel(new GridLayout(1, 0, 5, 6));
			if (MAIN.isCA)
				mainvBox.add(timeLinesPanel);
			timeLinesPanel.setBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Dotyczy jedynie wejść czasowych"),
							BorderFactory.createEmptyBorder(3, 5, 3, 0)));
			timeLinesPanel.add(hBox = Box.createHorizontalBox());
			hBox.add(new JLabel("Czas aktywacji linii czasowych: ", SwingConstants.RIGHT));

			JPanel timedInputsSensPanel = new JPanel(new BorderLayout());
			LabeledParamTextField timedInputSensLPTF = new LabeledParamTextField(Parameter.ADC_TIMED_INPUTS_SENS_DS,
					editable);
			timedInputsSensPanel.add(timedInputSensLPTF, BorderLayout.WEST);
			timedInputSens = timedInputSensLPTF.getParamTextField();
			hBox.add(timedInputsSensPanel);

			timeLinesPanel.add(hBox = Box.createHorizontalBox());
			hBox.add(new JLabel("Reset licznika generuje alarm powrotu:"));
			hBox.add(counterResetAlarmCheckBox = new ColoredCheckBox(Parameter.EVENT_ON_RESET_LINE, "") {
				// The selection is applied on the event dispatch thread: directly if the call is
				// already on it, otherwise queued with invokeLater.
				public void updateColor() {
					super.updateColor();
					// bit 0 cleared means the reset alarm is enabled
					final boolean isSelected = (Parameter.EVENT_ON_RESET_LINE.getValue()
							& 1L) == 0;

					Runnable r = new Runnable() {
						@Override
						public void run() {
							counterResetAlarmCheckBox.setSelected(isSelected);
						}

					};

					if (SwingUtilities.isEventDispatchThread()) {
						r.run();
					} else
						SwingUtilities.invokeLater(r);
				}

			});
			counterResetAlarmCheckBox.setEnabled(editable);

			if (MAIN.isCA)
				mainvBox.add(triggerLevels = new TriggerLevelsPanel(main, editable));

			add(mainvBox);
			// Applied last so that it reaches every text field added above.
			Common.setEditableForAllTextFields(editable, this);

		}

		/**
		 * Refreshes the base fields, then syncs the checkbox from bit 0 of EVENT_ON_RESET_LINE in
		 * the same way as updateColor. For example, a value of 6 (bit 0 clear) checks the box and
		 * 7 unchecks it.
		 */
		public void update(boolean valid) {
			super.update(valid);
			final boolean isSelected = (Parameter.EVENT_ON_RESET_LINE.getValue()
					& 1L) == 0;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					counterResetAlarmCheckBox.setSelected(isSelected);
				}

			};

			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else
				SwingUtilities.invokeLater(r);
		}

		/**
		 * Does nothing; parameters are written by setParamsValues, which calls the base setParams
		 * after validation.
		 */
		public void setParams() {
		}

		/**
		 * Runs every check before writing anything, so a thrown Exception leaves the parameters as
		 * they were.
		 */
		public void setParamsValues() throws Exception {
			for (int i = 0; i < inputSec.length; i++) {
				final int lineType = ((LineType) inputSec[i].getCmbMode().getSelectedItem()).code;
				try {
					// A comma is accepted as the decimal separator, so "0,5" parses to 0.5.
					double value = Double.parseDouble(inputSec[i].getTxtSensText().replace(',', '.'));
					// For the six timed line types the field holds a time of 60 to 172800 seconds.
					// For all other types it holds a sensitivity of 0.01 to 300 seconds.
					if (lineType == LineType.Timed_NO.code || lineType == LineType.Timed_NC.code
							|| lineType == LineType.Timed_1EOL_NC.code || lineType == LineType.Timed_1EOL_NO.code
							|| lineType == LineType.Timed_2EOL_NC.code || lineType == LineType.Timed_2EOL_NO.code) {
						if (value < 60 || value > 172800)
							throw new Exception("Czas linii wejściowej " + (i + 1) + " powinien zawierać się w zakresie 60s - 172800s");
					} else {
						if (value < 0.01 || value > 300)
							throw new Exception("Czułośc linii wejściowej " + (i + 1) + " powinna zawierać się w zakresie 0,01s - 300s");
					}
				} catch (NumberFormatException e) {
					// When parsing fails, the same type test picks between the time message and
					// the sensitivity message.
					if (lineType == LineType.Timed_NO.code || lineType == LineType.Timed_NC.code
							|| lineType == LineType.Timed_1EOL_NC.code || lineType == LineType.Timed_1EOL_NO.code
							|| lineType == LineType.Timed_2EOL_NC.code || lineType == LineType.Timed_2EOL_NO.code)
						throw new Exception("Czas linii " + (i + 1) + " powinien być liczbą");
					else
						throw new Exception("Czułość linii " + (i + 1) + " powinna być liczbą");
				}
			}

			if (MAIN.isCA) {
				try {
					if (Parameter.SYS_FIRMWARE_REVISION.getValue() < 218) {

						try {
							if (inputSec[0].getCmbMode().getSelectedItem().toString()
									.equals(LineType.AlarmLineArming_Remote_Manipulator.name)) {

								throw new Exception();
							}
						} catch (Exception ex) {
							throw new Exception("Wersja nadajnika " + Parameter.SYS_FIRMWARE_REVISION.getValue()
									+ " nie obsługuje wejścia " + LineType.AlarmLineArming_Remote_Manipulator.name);
						}
					}

					// The activation time for timed lines accepts 0.01 to 300 seconds and takes a
					// comma as the decimal point.
					double value = Double.parseDouble(timedInputSens.getText().replace(',', '.'));
					if (value < 0.01 || value > 300)
						throw new Exception(
								"Czas aktywacji linii czasowych powinien zawierać się w zakresie 0,01s - 300s");
				} catch (NumberFormatException e) {
					throw new Exception("Czas aktywacji linii czasowych powinien być liczbą");
				}

				try {
					// Both delays are whole seconds: exit 1 to 180 and entry 1 to 120. A decimal
					// such as "1.5" fails parsing and is reported as not a number.
					int value = Integer.parseInt(armingDelayTextField.getText());
					if (value < 1 || value > 180)
						throw new Exception("Czas na wyjście powinien zawierać się w zakresie 1s - 180s");
				} catch (NumberFormatException e) {
					throw new Exception("Czas na wyjście powinien być liczbą");
				}

				try {
					int value = Integer.parseInt(disarmingDelayTextField.getText());
					if (value < 1 || value > 120)
						throw new Exception(
								"Opóźnienie linii 2 na rozbrojenie (czas na wejście) powinno zawierać się w zakresie 1s - 120s");
				} catch (NumberFormatException e) {
					throw new Exception("Opóźnienie linii 2 na rozbrojenie (czas na wejście) powinno być liczbą");
				}
			}
			// Reached only after all checks above have passed.
			super.setParams();

			long quietLines = 0;

			for (int i = 0; i < inputSec.length; i++)
				if (inputSec[i].isQuiet())
					quietLines |= 1l << i;
			Parameter.QUIET_LINES.setNumParam(quietLines);

			long blockedLines = Parameter.BLOCKED_LINES.getValue();
			// Clears the low 8 bits, one per possible line, and keeps the higher bits of
			// BLOCKED_LINES as read; bit i is then set for each blocking section. With 4 lines,
			// bits 4 to 7 stay cleared.
			blockedLines &= ~0xffl;

			for (int i = 0; i < inputSec.length; i++)
				if (inputSec[i].isBlocking())
					blockedLines |= 1l << i;

			Parameter.BLOCKED_LINES.setValue(blockedLines);

			// Writes the inverse of the checkbox into bit 0 directly on the value field, leaving
			// the other bits unchanged.
			if (counterResetAlarmCheckBox.isSelected()) {
				Parameter.EVENT_ON_RESET_LINE.value &= ~1L;
			} else {
				Parameter.EVENT_ON_RESET_LINE.value |= 1L;
			}
		}

	}

	/**
	 * main is assigned before the lines panel is built because InputLinesPanel passes it to
	 * TriggerLevelsPanel when MAIN.isCA is set.
	 */
	public InputPanel(MAIN main, boolean editable) {
		super(new BorderLayout());
		this.main = main;

		linesPanel = new InputLinesPanel(editable);

		linesPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel subPanel2 = new JPanel();
		subPanel2.setLayout(new BorderLayout());
		subPanel2.add(linesPanel, BorderLayout.CENTER);

		add(subPanel2, BorderLayout.CENTER);
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new FlowLayout());
		btnPanel.add(new JButton(actionRead));
		btnPanel.add(new JButton(actionEditSettings));
		add(btnPanel, BorderLayout.SOUTH);

	}

}
