/*
 * Builds a Swing panel that shows and edits dialer settings bound to Parameter values, in one of
 * two modes. In read-only mode it also has read and change buttons and, when MAIN.fullControl is
 * set, a block of live dialer state. The change button opens a GenericParamEditDialog around a
 * second instance built with editable true. That instance checks the typed values in
 * setParamsValues, stores the checkbox states into their Parameters and then calls the base
 * setParams. The read button runs a READ_DIALER_SETTINGS ComParamTask inside a PleaseWaitDialog.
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.ParamTextField;

import util.Common;

/**
 * One class serves both the display view and the edit view; the constructor's editable flag picks
 * which widgets are added and enabled.
 */
public class DialerPanel extends AbstractParamPanel implements ActionListener {

	/**
	 * Both buttons are always created and wired, but they are added to the panel only in the
	 * read-only view.
	 */
	JButton readSettingsButton;
	JButton saveSettingsButton;

	/**
	 * These fields are read by setParamsValues, so they must be assigned in the constructor
	 * whatever the mode.
	 */
	ParamTextField dialNum1;
	ParamTextField dialNum2;
	ParamTextField minCodeTime;
	ParamTextField maxCodeTime;
	ParamTextField resetTimeout;
	ParamTextField phoneStatus;
	ParamTextField prolocolStatus;
	ParamTextField dtmfWatcher;
	ParamTextField shortestTime;
	ParamTextField longestTime;
	ParamTextField averageTime;
	ParamTextField relay;
	ParamTextField t1r1Status;
	ParamTextField tipRingStatus;
	/**
	 * Each checkbox overrides updateColor so that it also sets its selection from the Parameter
	 * value.
	 */
	ColoredCheckBox confirmationFromStation;
	ColoredCheckBox dtmfFilterActive;
	
	MAIN main;
	
	/**
	 * Label rows and field rows go into two separate one-column grids. Every label and its
	 * matching field must be added under the same condition and in the same order, or the rows
	 * stop lining up.
	 */
	@SuppressWarnings("serial")
	public DialerPanel(MAIN main, boolean editable) {
		super(new BorderLayout());
		this.main = main;
		
		JPanel settingsPanel = new JPanel(new BorderLayout()); 
			settingsPanel.setBorder(BorderFactory.createTitledBorder("Ustawienia dialera"));
			// GridLayout with zero rows and one column grows one row per added component, with 5
			// px between rows.
			JPanel leftGrid = new JPanel(new GridLayout(0,1,0,5));
			JPanel rightGrid = new JPanel(new GridLayout(0,1,0,5));
			settingsPanel.add(leftGrid, BorderLayout.WEST);
			settingsPanel.add(rightGrid, BorderLayout.EAST);
			settingsPanel.add(Box.createHorizontalStrut(20), BorderLayout.CENTER);
			leftGrid.add(new JLabel("Numer 1:", JLabel.RIGHT));
			leftGrid.add(new JLabel("Numer 2:", JLabel.RIGHT));
			leftGrid.add(new JLabel("Potwierdzenie ze stacji:", JLabel.RIGHT));
			// These four labels match the filter checkbox and the three timing fields, which are
			// added to rightGrid under the same fullControl check further down.
			if (MAIN.fullControl) {
				leftGrid.add(new JLabel("Filtr czasowy DTMF:", JLabel.RIGHT));
				leftGrid.add(new JLabel("Minimalny czas trwania kodu:", JLabel.RIGHT));
				leftGrid.add(new JLabel("Maksymalny czas trwania kodu:", JLabel.RIGHT));
				leftGrid.add(new JLabel("Timeout resetu protokołu:", JLabel.RIGHT));
			}
			Box hBox = Box.createHorizontalBox();
			hBox.add(dialNum1 = new ParamTextField(Parameter.DIAL_NUM1));
			dialNum1.setPreferredSize(new Dimension(120, 17));
			hBox.add(Box.createHorizontalStrut(5));
			hBox.add(Box.createHorizontalStrut(5));
			rightGrid.add(hBox);
			hBox = Box.createHorizontalBox();
			hBox.add(dialNum2 = new ParamTextField(Parameter.DIAL_NUM2));
			// Only the width of 120 matters here; the grid sets the row height.
			dialNum2.setPreferredSize(new Dimension(120, 0));
			hBox.add(Box.createHorizontalStrut(5));
			hBox.add(Box.createHorizontalStrut(5));
			rightGrid.add(hBox);
			if (editable) {
				dialNum1.setHorizontalAlignment(JTextField.RIGHT);
				dialNum2.setHorizontalAlignment(JTextField.RIGHT);
			} 
			
			// A Parameter value of exactly 1 checks the box; any other value, such as 0 or 2,
			// clears it.
			confirmationFromStation = new ColoredCheckBox(Parameter.DIAL_CONFIRMATION_FROM_STATION,"") {
                @Override
                public void updateColor() {
                    super.updateColor();
                    setSelected(Parameter.DIAL_CONFIRMATION_FROM_STATION.value==1);
                }                
            };
			JPanel northPackedPanel = new JPanel(new BorderLayout());
			northPackedPanel.add(confirmationFromStation, BorderLayout.NORTH);
			JPanel northWestPackedPanel = new JPanel(new BorderLayout());
			northWestPackedPanel.add(northPackedPanel, BorderLayout.WEST);
			rightGrid.add(northWestPackedPanel);
			// In the read-only view the checkbox only shows the stored value.
			confirmationFromStation.setEnabled(editable);
			dtmfFilterActive = new ColoredCheckBox(Parameter.DIAL_ACTIVE_FILT,"") {
                @Override
                public void updateColor() {
                    super.updateColor();
                    setSelected(Parameter.DIAL_ACTIVE_FILT.value==1);
                }               
            };
            northPackedPanel = new JPanel(new BorderLayout());
            northPackedPanel.add(dtmfFilterActive, BorderLayout.NORTH);
            northWestPackedPanel = new JPanel(new BorderLayout());
            northWestPackedPanel.add(northPackedPanel, BorderLayout.WEST);
            // The checkbox is built in every mode, so the updateColor call at the end of the
            // constructor always has an object. It is shown only with full control.
            if (MAIN.fullControl) {
            	rightGrid.add(northWestPackedPanel);
            }
            dtmfFilterActive.setEnabled(editable);
			
			// The three labeled fields are always created, so minCodeTime, maxCodeTime and
			// resetTimeout are never null, even when the grid does not show them.
			LabeledParamTextField dialMinLPTF = new LabeledParamTextField(Parameter.DIAL_MIN_TIME_CODE, editable);
			LabeledParamTextField dialMaxLPTF = new LabeledParamTextField(Parameter.DIAL_MAX_TIME_CODE, editable);
			LabeledParamTextField dialTimeoutLPTF = new LabeledParamTextField(Parameter.DIAL_TIMEOUT_TO_RESET_PROTOCOL, editable);
			minCodeTime = dialMinLPTF.getParamTextField();
			maxCodeTime = dialMaxLPTF.getParamTextField();
			resetTimeout = dialTimeoutLPTF.getParamTextField();
			JPanel p1 = new JPanel(new BorderLayout());
			p1.add(dialMinLPTF, BorderLayout.WEST);
			if (MAIN.fullControl) {
				rightGrid.add(p1);
			}
			p1 = new JPanel(new BorderLayout());
			p1.add(dialMaxLPTF, BorderLayout.WEST);
			if (MAIN.fullControl) {
				rightGrid.add(p1);
			}
			p1 = new JPanel(new BorderLayout());
			p1.add(dialTimeoutLPTF, BorderLayout.WEST);
			if (MAIN.fullControl) {
				rightGrid.add(p1);
			}
			// The timing fields take dialNum2's preferred width (120) so they line up with the
			// number fields.
			dialMinLPTF.getParamTextField().setPreferredSize(new Dimension((int)dialNum2.getPreferredSize().getWidth(), 0));
			dialMaxLPTF.getParamTextField().setPreferredSize(new Dimension((int)dialNum2.getPreferredSize().getWidth(), 0));
			dialTimeoutLPTF.getParamTextField().setPreferredSize(new Dimension((int)dialNum2.getPreferredSize().getWidth(), 0));
		
		JPanel packedSettingsPanel = new JPanel(new BorderLayout());
			packedSettingsPanel.add(settingsPanel, BorderLayout.WEST);
		this.add(packedSettingsPanel, BorderLayout.NORTH);
		
			JPanel stateLeftCol = new JPanel(new GridLayout(0, 1, 10, 5));
			JPanel stateRightCol = new JPanel(new GridLayout(0, 1, 10, 5));
			JPanel statePanel = new JPanel(new BorderLayout());
			statePanel.setBorder(BorderFactory.createTitledBorder("Stan dialera"));
			stateLeftCol.add(new JLabel("Status telefonu:", JLabel.RIGHT));
			
			ParamTextField ptf;
			// setText is overridden so that the raw numeric text is shown as a state name. For
			// example, "3" goes through dialTelStatusValueToString and "12" gives the default
			// text. Null or non-numeric text throws inside the try and shows "--".
			stateRightCol.add(ptf = new ParamTextField(Parameter.DIAL_TEL_STATUS) {	
				public void setText(String text) {
					try {
						super.setText(dialTelStatusValueToString(Integer.parseInt(text)));
					} catch (Exception e) {
						super.setText("--");
					}
				}
			});
			ptf.setPreferredSize(new Dimension(250, 0));
			stateLeftCol.add(new JLabel("Status protokołu:", JLabel.RIGHT));
			// Uses the same parse-and-map scheme with cidProtocolStatusValueToString; values above
			// 7 fall to its default text.
			stateRightCol.add(new ParamTextField(Parameter.DIAL_CID_PROTOCOL_STATUS) {	
				public void setText(String text) {
					try {
						super.setText(cidProtocolStatusValueToString(Integer.parseInt(text)));
					} catch (Exception e) {
						super.setText("--");
					}
				}
			});
			stateLeftCol.add(new JLabel("DTMF watcher:", JLabel.RIGHT));
			stateRightCol.add(new ParamTextField(Parameter.DIAL_DTMF_CODE_WATCHER));
			stateLeftCol.add(new JLabel("Najkrótszy czas kodu:", JLabel.RIGHT));
			stateRightCol.add(new LabeledParamTextField(Parameter.DIAL_CID_SHORTEST_TIME_CODE, false));
			stateLeftCol.add(new JLabel("Najdłuższy czas kodu:", JLabel.RIGHT));
			stateRightCol.add(new LabeledParamTextField(Parameter.DIAL_CID_LONGEST_TIME_CODE, false));
			stateLeftCol.add(new JLabel("Średni czas kodu:", JLabel.RIGHT));
			stateRightCol.add(new LabeledParamTextField(Parameter.DIAL_CID_AVARAGE_TIME_CODE, false));
			stateLeftCol.add(new JLabel("Przekaźnik:", JLabel.RIGHT));
			// A value of 0 shows "CITY" and any other integer shows "LOCAL"; text that does not
			// parse shows "--".
			stateRightCol.add(new ParamTextField(Parameter.DIAL_RELAY)  {	
				public void setText(String text) {
					try {
						super.setText(Integer.parseInt(text) == 0 ? "CITY" : "LOCAL");
					} catch (Exception e) {
						super.setText("--");
					}
				}
			});
			stateLeftCol.add(new JLabel("T1R1 Status:", JLabel.RIGHT));
			// Maps 0 to one label and any other integer to the other; text that does not parse
			// shows "--".
			stateRightCol.add(new ParamTextField(Parameter.DIAL_SENSOR_T1)  {	
				public void setText(String text) {
					try {
						super.setText(Integer.parseInt(text) == 0 ? "WYŁ" : "ZAŁ");
					} catch (Exception e) {
						super.setText("--");
					}
				}
			});
			stateLeftCol.add(new JLabel("Tip Ring Status:", JLabel.RIGHT));
			stateRightCol.add(new ParamTextField(Parameter.DIAL_SENSOR_TIP)  {	
				public void setText(String text) {
					try {
						super.setText(Integer.parseInt(text) == 0 ? "WYŁ" : "ZAŁ");
					} catch (Exception e) {
						super.setText("--");
					}
				}
			});
			
			statePanel.add(stateLeftCol, BorderLayout.WEST);
			statePanel.add(stateRightCol, BorderLayout.EAST);
			statePanel.add(Box.createHorizontalStrut(10), BorderLayout.CENTER);
		
		JPanel packedStatePanel = new JPanel(new BorderLayout());
		JPanel temp = new JPanel(new BorderLayout());
			temp.add(statePanel, BorderLayout.NORTH);
			packedStatePanel.add(temp, BorderLayout.WEST);
		// The state block appears only in the read-only view with full control, so the edit
		// dialog's copy never shows it.
		if (!editable) {
			if (MAIN.fullControl) {
				add(packedStatePanel, BorderLayout.CENTER);
			}
		}
				
		JPanel buttonsPanel = new JPanel(new FlowLayout()); 
			buttonsPanel.add(readSettingsButton = new JButton("Odczytaj ustawienia")); 
			buttonsPanel.add(saveSettingsButton = new JButton("Zmien ustawienia"));
			readSettingsButton.addActionListener(this);
			saveSettingsButton.addActionListener(this);
		if (!editable) {
			add(buttonsPanel, BorderLayout.SOUTH);
		}
		// Calls the base class update directly, because this class overrides update with an empty
		// body.
		if (editable) {
			super.update(true);
		}
		// Sets both checkboxes from the current Parameter values, so they match the stored state
		// as soon as the panel is built.
		confirmationFromStation.updateColor();
        dtmfFilterActive.updateColor();
		Common.setEditableForAllTextFields(editable, this);
		
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getSource() == readSettingsButton)  readSettingsClicked();
		if (arg0.getSource() == saveSettingsButton)  saveSettingsClicked();
	}

	/**
	 * Builds a new editable panel each time, so the dialog starts from the Parameter values
	 * current at that moment.
	 */
	private void saveSettingsClicked() {
		GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Edycja ustawień dialera", new DialerPanel(main, true));
		dialog.setVisible(true);
	}

	/**
	 * Both overrides are empty. setParamsValues therefore calls super.setParams to reach the base
	 * behaviour.
	 */
	@Override public void setParams() {}
	@Override public void update(boolean valid) {}
	
	/**
	 * Checks run in order and the first failure throws an Exception whose message is meant for the
	 * user. A 15-character number is rejected before any timing check runs.
	 */
	@Override
	public void setParamsValues() throws Exception {
		
		try {
			// The length check throws a bare Exception. The catch below swaps it for the message
			// about the 14-digit limit.
			if (dialNum1.getText().length() < 0 || dialNum1.getText().length()> 14) throw new Exception();
			if (dialNum2.getText().length() < 0 || dialNum2.getText().length()> 14) throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Numer dialera powinien zawierać maksymalnie 14 cyfr");
		}

		
		// The timing fields are checked only with full control; otherwise their contents are
		// ignored here.
		if (MAIN.fullControl) { 
			try {
				// Empty or non-numeric text throws NumberFormatException, which the catch turns
				// into the "must be a number" message. The range and ordering exceptions thrown
				// inside this try are not NumberFormatException, so they pass out with their own
				// messages.
				int minCodeTimeVal = Integer.parseInt(minCodeTime.getText());
				int maxCodeTimeVal = Integer.parseInt(maxCodeTime.getText());
				if ( minCodeTimeVal < 0 || minCodeTimeVal > 65535	||
						maxCodeTimeVal < 0 || maxCodeTimeVal > 65535) {
					throw new Exception("Czas trwania kodu powinien zawierać się w zakresie 0 ms - 65535 ms");
				}
				// For example, min 500 and max 200 passes the 0..65535 range check but fails here;
				// min equal to max is allowed.
				if ( minCodeTimeVal > maxCodeTimeVal ) {
					throw new Exception("Minimalny czas trwania kodu nie może być większy niż maksymalny czas trwania kodu");
				}
			} catch (NumberFormatException e) {
				throw new Exception("Czas trwania kodu powinien być liczbą");
			}

			try {
				int resetTimeoutVal = Integer.parseInt(resetTimeout.getText());
				if (resetTimeoutVal < 0 || resetTimeoutVal > 65535)
					throw new Exception("Timeout resetu protokołu powinien zawierać się w zakresie 0 ms - 65535 ms");
			} catch (NumberFormatException e) {
				throw new Exception("Timeout resetu protokołu powinien być liczbą");
			}
			// The filter flag is written only with full control. Without it, the Parameter keeps
			// its previous value.
			Parameter.DIAL_ACTIVE_FILT.setValue(dtmfFilterActive.isSelected() ? 1 : 0);
		}
		// Written in every mode, and only after all the checks above have passed.
		Parameter.DIAL_CONFIRMATION_FROM_STATION.setValue(confirmationFromStation.isSelected() ? 1 : 0);
		
		// Reached only when every check passed. It goes straight to the base implementation
		// because this class's setParams does nothing.
		super.setParams();
	}
	
	/**
	 * The task runs through the Runnable handed to PleaseWaitDialog. Any exception from
	 * Common.executeTask is caught there and shown as an error dialog over MAIN.frame rather than
	 * passed up.
	 */
	private void readSettingsClicked() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Common.executeTask(new ComParamTask(TaskId.READ_DIALER_SETTINGS));
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Odczyt ustawień, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}
	
	/**
	 * Maps phone status codes 0 to 11 to display text; any other value, negative ones included,
	 * gives the default text.
	 */
	private static String dialTelStatusValueToString(int value) {
		String toReturn = "";
		switch (value) {
		case 0:
			toReturn = "IDLE";
			break;
		case 1:
			toReturn = "WYKRYTO POŁĄCZENIE";
			break;
		case 2:
			toReturn = "SYGNAŁ 400 Hz";
			break;
		case 3:
			toReturn = "WYKRYCIE PIERWSZEJ CYFRY NR";
			break;
		case 4:
			toReturn = "WYŁĄCZENIE 400Hz";
			break;
		case 5:
			toReturn = "FILTROWANIE NUMERU(LOCAL)";
			break;
		case 6:
			toReturn = "SYGN. OCZEKIWANIA";
			break;
		case 7:
			toReturn = "WYŁ. SYGN. OCZEKIWANIA";
			break;
		case 8:
			toReturn = "FILTROWANIE NUMERU (CITY)";
			break;
		case 9:
			toReturn = "ZMIANA STANU PRZEKAŹNIKA";
			break;
		case 10:
			toReturn = "SYGNAŁ OCZEKIWANIA";
			break;
		case 11:
			toReturn = "PROTOKÓŁ CID";
			break;
		default:
			toReturn = "NIEZNANY STAN";
			break;
		}
		return toReturn;
	}
	
	/**
	 * Maps protocol status codes 0 to 7 to state names; anything else gives the default text.
	 */
	private static String cidProtocolStatusValueToString(int value) {
		String protocolStatusStr = "";
		switch (value) {
		case 0:
			protocolStatusStr = "HANDSHAKE";
			break;
		case 1:
			protocolStatusStr = "WAIT_FOR_END_HANDSHAKE";
			break;
		case 2:
			protocolStatusStr = "WAIT_FOR_TRUE_CONNECTION";
			break;
		case 3:
			protocolStatusStr = "WAIT_FOR_DIGITS";
			break;
		case 4:
			protocolStatusStr = "WAIT_FOR_CONFIRMATION_FROM_STATION";
			break;
		case 5:
			protocolStatusStr = "SPEC_KISSOFF";
			break;
		case 6:
			protocolStatusStr = "KISSOFF";
			break;
		case 7:
			protocolStatusStr = "CLEAR";
			break;
		default:
			protocolStatusStr = "UNDEFIND STATE";
			break;
		}
		return protocolStatusStr;
	}
	
}
