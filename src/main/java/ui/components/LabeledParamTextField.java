/*
 * Builds a labelled row for one device parameter: a text field sized and length-limited per
 * parameter, plus, when editable, a unit label to its right. Editable fields convert between the
 * stored and shown value in setText and getText, so two second-based settings are edited in
 * minutes. Read-only fields instead format the value through processText, with the unit and a
 * decimal comma. Width and limit come from a chain of checks on the parameter's identity and id
 * range, where a later match overrides an earlier one.
 */
package ui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import rep.Parameter;

public class LabeledParamTextField extends JPanel {
	/**
	 * Equals Integer.MAX_VALUE; a POWER_TEMP_0 reading of exactly this makes processValue throw,
	 * so the field shows "--".
	 */
	public static final long TEMP_NO_SENSOR = 2147483647L;
	private ParamTextField paramTextField;
	/**
	 * Zero means no limit, because the LimitedDocument is installed only when this is non-zero.
	 */
	private int charactersLimit = 0;
	
	public LabeledParamTextField(Parameter parameter, boolean editable) {
		super(new BorderLayout());
		

		// Default width in pixels for parameters that none of the checks below match.
		int width = 80;

		if (parameter.getId() >= 33 && parameter.getId() <= 40) {
			width = 75;
			charactersLimit = 9;
		}
		if (parameter.getId() >= 10020 && parameter.getId() <= 10027) {
			width = 50;
		}
		
		if (parameter == Parameter.SYS_ARMING_DELAY_S || parameter == Parameter.SYS_DISARMING_DELAY_S) {
			width = 35;
			charactersLimit = 3;
		}

		if (parameter == Parameter.MODEM_ALARM_SPAM_LIMIT_VALUE_N || parameter == Parameter.MODEM_ALARM_SPAM_LIMIT_WINDOW_M) {
			charactersLimit = 3;
		}
		
		if (parameter == Parameter.ADC_TIMED_INPUTS_SENS_DS) {
			width = 65;
			charactersLimit = 6;
		}
		if (parameter == Parameter.OUTPUT_0_DURATION_MS || parameter == Parameter.OUTPUT_1_DURATION_MS) {
			width = 50;
		}
		if (parameter == Parameter.OUT_IMPULSDURATION1 || parameter == Parameter.OUT_IMPULSDURATION2 || parameter == Parameter.OUT_IMPULSOFFDURATION1 || parameter == Parameter.OUT_IMPULSOFFDURATION2) {
			width = 50;
		}
		
		if (parameter == Parameter.ADC_LVL_BAT_LO_M_V || parameter == Parameter.ADC_LVL_BAT_HI_M_V || parameter == Parameter.POWER_LOW_BAT_ALARM_DELAY)
			charactersLimit = 5;
		
		if (parameter == Parameter.SYS_TEST_INTERVAL_S || parameter == Parameter.MODEM_NONCON_MALF_ON_DELAY)
			charactersLimit = 5;
		
		if (parameter == Parameter.BATTERY_ALARM_INTERVAL || parameter == Parameter.MODEM_TIMEOUT_REPORT_GLOBAL_S || parameter == Parameter.MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M)
			charactersLimit = 4;
		
		if (parameter == Parameter.POWER_BAT_TEST_PERIOD_M)
			charactersLimit = 5;
		
		if (parameter == Parameter.POWER_NO_ACC_ALARM_DELAY_S)
			charactersLimit = 3;
		
		if (parameter == Parameter.MODEM_TIMEOUT_RETURN_TO_SERVER_1_MIN)
			charactersLimit = 2;

		if (parameter == Parameter.MODEM_RETRIES_UDP)
			charactersLimit = 2;

		if (parameter == Parameter.MODEM_TIMEOUT_UDPCONFIRM_S || parameter == Parameter.MODEM_TIMEOUT_SMSCONFIRM_S)
			charactersLimit = 2;

		if (parameter == Parameter.MODEM_CONNECTION_TEST_INTERVAL_S)
			charactersLimit = 2;

		if (editable)

			{
				paramTextField = new ParamTextField(parameter) {
					@Override
					public String getText() {
						// For the two minute-shown parameters, callers reading the field get
						// seconds back although the user typed minutes.
						return formatText(parameter, super.getText());
					}

					@Override
					public void setText(String t) {
						try {
							super.setText(processValue(t, parameter));
						} catch (Exception e) {
							// Any parse failure, such as non-numeric text, shows "--" instead.
							super.setText("--");
						}
					}
				};
				if (charactersLimit != 0) {
					paramTextField.setDocument(new LimitedDocument(
							charactersLimit));
				}

				// Height 0 is harmless, since BorderLayout gives WEST its preferred width and
				// stretches its height.
				paramTextField.setPreferredSize(new Dimension(width, 0));
				add(paramTextField, BorderLayout.WEST);
				
				
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(Box.createHorizontalStrut(5), BorderLayout.WEST);
				panel.add(new JLabel(getUnitName(parameter)), BorderLayout.CENTER);
				
				add(panel, BorderLayout.CENTER);
				
				paramTextField.setHorizontalAlignment(SwingConstants.RIGHT);
				
			} else {
			// Read-only text goes through processText, which puts the unit inside the field
			// itself, so no separate label is added.
			paramTextField = new ParamTextField(parameter) {
				@Override
				public void setText(String t) {
					super.setText(processText(parameter, t));
				}
			};
			paramTextField.setPreferredSize(new Dimension(width, 0));
			add(paramTextField, BorderLayout.CENTER);
		}
	}

	/**
	 * Checks run in order and the first match wins; unmatched parameters get an empty unit.
	 */
	private String getUnitName(Parameter parameter) {
		if (parameter == Parameter.MODEM_TIMEOUT_REPORT_GLOBAL_S
				|| parameter == Parameter.MODEM_TIMEOUT_UDPCONFIRM_S
				|| parameter == Parameter.MODEM_TIMEOUT_SMSCONFIRM_S
				|| parameter == Parameter.MODEM_CONNECTION_TEST_INTERVAL_S
				|| parameter == Parameter.SYS_ARMING_DELAY_S
				|| parameter == Parameter.SYS_DISARMING_DELAY_S
				|| parameter == Parameter.ADC_TIMED_INPUTS_SENS_DS
				|| parameter == Parameter.OUTPUT_0_DURATION_MS
				|| parameter == Parameter.OUTPUT_1_DURATION_MS
				|| parameter == Parameter.POWER_LOW_BAT_ALARM_DELAY)
			return "s";

		if (parameter == Parameter.SYS_TEST_INTERVAL_S || parameter == Parameter.MODEM_NONCON_MALF_ON_DELAY || parameter == Parameter.BATTERY_ALARM_INTERVAL || parameter == Parameter.POWER_NO_ACC_ALARM_DELAY_S || parameter == Parameter.MODEM_TIMEOUT_RETURN_TO_SERVER_1_MIN || parameter == Parameter.POWER_BAT_TEST_PERIOD_M)
			return "min";
		
		if (parameter == Parameter.MODEM_ALARM_SPAM_LIMIT_VALUE_N)
			return "alarmów";
		if (parameter == Parameter.MODEM_ALARM_SPAM_LIMIT_WINDOW_M || parameter == Parameter.MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M)
			return "minut";

		if (parameter.getId() >= 33 && parameter.getId() <= 40)
			return "s";

		if (parameter.getId() >= 10020 && parameter.getId() <= 10027)
			return "mV";

		if (parameter == Parameter.POWER_VOLTAGE_M_V || parameter == Parameter.POWER_TARGET_VDC_M_V || parameter == Parameter.POWER_BAT_VOLTAGE_M_V || parameter == Parameter.ADC_LVL_BAT_LO_M_V || parameter == Parameter.ADC_LVL_BAT_HI_M_V)
			return "mV";

		if (parameter == Parameter.POWER_CURRENT_M_A || parameter == Parameter.POWER_BAT_CURRENT_M_A || parameter == Parameter.POWER_MAX_CURRENT_M_A || parameter == Parameter.POWER_CURRENT_LIMIT_M_A)
			return "mA";

		if (parameter == Parameter.POWER_DAC)
			return "/4096";

		if (parameter == Parameter.POWER_TEMP_0)
			return "°C";

		if (parameter == Parameter.OUT_IMPULSDURATION1 || parameter == Parameter.OUT_IMPULSDURATION2 || parameter == Parameter.OUT_IMPULSOFFDURATION1 || parameter == Parameter.OUT_IMPULSOFFDURATION2)
			return "s";

		if (parameter == Parameter.DIAL_CID_SHORTEST_TIME_CODE
				|| parameter == Parameter.DIAL_CID_LONGEST_TIME_CODE
				|| parameter == Parameter.DIAL_CID_AVARAGE_TIME_CODE
				|| parameter == Parameter.DIAL_MIN_TIME_CODE
				|| parameter == Parameter.DIAL_MAX_TIME_CODE
				|| parameter == Parameter.DIAL_TIMEOUT_TO_RESET_PROTOCOL) {

			return "ms";
		}

		
		return "";
	}
	
	
	
	/**
	 * Validates with a decimal dot, converts, then switches back to a comma for display:
	 * POWER_TEMP_0 "23500" gives "23.5", then "23,5 °C". Non-numeric text or any conversion
	 * failure gives "--".
	 */
	private String processText(Parameter parameter, String text) {
		String s = new String(text);
		s = s.replace(',', '.');

		try {
			Double.parseDouble(s);
			s = processValue(s, parameter);
		} catch (Exception e) {
			return "--";
		}

		s = s + " " + getUnitName(parameter);
		
		s = s.replace('.', ',');
		return s;
	}

	/**
	 * Turns a stored value into its display form. Both minute conversions use integer division, so
	 * 90 shows as 1, and formatText turns that back into 60.
	 */
	private String processValue(String s, Parameter parameter) throws Exception {
		if (parameter == Parameter.SYS_TEST_INTERVAL_S)
			return Integer.toString(Integer.parseInt(s) / 60);

		if (parameter == Parameter.POWER_TEMP_0) {
			if (Long.parseLong(s) == TEMP_NO_SENSOR) {
				throw new Exception();
			}

			return Double.toString(Double.parseDouble(s) / 1000.0);
		}
	
		if (parameter == Parameter.POWER_NO_ACC_ALARM_DELAY_S) {
			return Integer.toString(Integer.parseInt(s) / 60);
		}

		// Stored in hundredths: "250" becomes "2.5".
		if (parameter == Parameter.OUT_IMPULSDURATION1 || parameter == Parameter.OUT_IMPULSDURATION2 || parameter == Parameter.OUT_IMPULSOFFDURATION1 || parameter == Parameter.OUT_IMPULSOFFDURATION2)
			return Double.toString(Integer.parseInt(s) / 100.0);

		// Ignores the text passed in and reads POWER_STATUS.value itself. Firmware revisions below
		// 228 give "brak informacji"; otherwise the value shifted right by 12 gives "brak" when it
		// is exactly 1 and "podłączone" for anything else.
		if (parameter == Parameter.POWER_STATUS) {
			if (Parameter.SYS_FIRMWARE_REVISION.getValue() < 228)
				return "brak informacji";

			return (Parameter.POWER_STATUS.value >> 12 == 1) ? "brak"
					: "podłączone";
		}
		
		return s;
	}

	/**
	 * Inverse of the minute conversions in processValue; other parameters pass through unchanged,
	 * and a non-integer entry for these two throws NumberFormatException to the caller.
	 */
	private String formatText(Parameter parameter, String s) {
		if (parameter == Parameter.SYS_TEST_INTERVAL_S)
			return Integer.toString(Integer.parseInt(s) * 60);
		
		if (parameter == Parameter.POWER_NO_ACC_ALARM_DELAY_S) {
			return Integer.toString(Integer.parseInt(s) * 60);
		}

		return s;
	}

	public ParamTextField getParamTextField() {
		return paramTextField;
	}
	
	/**
	 * Accepts an insertion only if the whole string fits. With limit 9 and 7 characters present, a
	 * 2-character paste is kept, but a 3-character one is dropped entirely rather than truncated.
	 * A null string is ignored.
	 */
	public static class LimitedDocument extends PlainDocument {

		private int limit;

		public LimitedDocument(int limit) {
			this.limit = limit;
		}

		@Override
		public void insertString(int offset, String str, AttributeSet attr)
				throws BadLocationException {
			if (str == null)
				return;
			if ((getLength() + str.length()) <= limit) {
				super.insertString(offset, str, attr);
			}
		}

	}
	
	
}
