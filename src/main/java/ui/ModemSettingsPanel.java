/*
 * Shows and edits GSM modem settings kept in the shared static Parameter values: server domains
 * and ports, APN, PIN, option bits, test intervals and alarm-limit values. A read-only instance
 * carries Read and Edit buttons. Edit opens a GenericParamEditDialog around a second, editable
 * instance, and Read runs a READ_MODEM_SETTINGS task behind a wait dialog. The inner SettingsPanel
 * builds the rows and creates each field for its Parameter. The outer class maps three checkboxes
 * onto OPTIONS_WORD bits 4 and 5 and onto P_JAMMING. setParamsValues checks the entered text in a
 * fixed order before anything is written, and update refreshes the checkboxes on the event thread.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.BitSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;
import ui.components.SubBox;
import ui.components.SubPanel;

import util.Common;
import util.RShelper;

public class ModemSettingsPanel extends AbstractParamPanel {
	/**
	 * Passed on to the edit dialog and to the editable copy of this panel that actionEdit creates.
	 */
	final MAIN main;

	/**
	 * Chosen once in the constructor; a read-only panel gets the button bar, an editable one is
	 * shown inside the dialog.
	 */
	final boolean editable;

	/**
	 * Set in the constructor; the checkbox callbacks and the write methods reach the checkboxes
	 * through it, so it must be assigned before any of them run.
	 */
	public SettingsPanel settingsPanel;

	/**
	 * These fields are filled while SettingsPanel builds its rows, and setParamsValues parses
	 * their text for range checks.
	 */
	ParamTextField modemTimeoutReportGlobal;

	ParamTextField modemRetriesUdp;

	ParamTextField modemTimeoutUDPConfirm;

	ParamTextField modemTimeoutSmsConfirm;

	ParamTextField sysTestInterval;

	ParamTextField modemConnectionTestInterval;

	ParamTextField modemNonconMalfOnDelay;

	ParamTextField outdatedEvents;

	ParamTextField modemAlarmSpamLimitValue;

	ParamTextField modemAlarmSpamLimitWindow;

	ParamTextField modemAlarmSpamLimitBlackout;

	/**
	 * Stays null when SettingsPanel skips the identification section, which happens for an
	 * editable panel over a TCP connection; setParamsValues reads it only when chTCP is false.
	 */
	ParamTextField pinCode;

	ParamTextField txtServer1IP;

	ParamTextField txtServer1Port;

	ParamTextField txtServer2IP;

	ParamTextField txtServer2Port;

	/**
	 * Created even without fullControl, as hidden fields, so the port check in setParamsValues
	 * always has text to parse.
	 */
	ParamTextField txtProgServer1IP;

	ParamTextField txtProgServer1Port;

	ParamTextField modemTimeoutReturnToServerTextField;

	/**
	 * One ButtonAction class serves both buttons; actionPerformed tells them apart by identity.
	 */
	public ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");

	public ButtonAction actionEdit = new ButtonAction("Zmień ustawienia");

	public class ButtonAction extends AbstractAction {
		public ButtonAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Editing needs a live connection; without one an error dialog is shown and no edit
			// dialog opens.
			if (this == actionEdit) {
				if (!MAIN.get().isConnected()) {
					JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The dialog gets a fresh editable panel rather than this read-only one, so the
				// two panels share only the static Parameter values.
				GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Edycja ustawień modemu GSM", new ModemSettingsPanel(main, true));
				dialog.setVisible(true);

			} else if (this == actionRead) {
				// The read runs inside PleaseWaitDialog, and any exception from the task, not only
				// I/O errors, ends in the same communication-error message.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							Common.executeTask(new ComParamTask(TaskId.READ_MODEM_SETTINGS));
							// Debug output of P_JAMMING after each read, sent through RShelper.
							RShelper.printfRS("RSDebug wartość P_JAMMING " + Parameter.P_JAMMING.value);
						} catch (Exception e1) {
							JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd", JOptionPane.ERROR_MESSAGE);
						}
					}
				};
				PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
				pleaseWaitDialog.setText("Odczyt ustawień, proszę czekać");
				pleaseWaitDialog.setVisible(true);
			}
		}
	}

	/**
	 * Builds the two columns of settings. The left column holds identification, servers, APN,
	 * jamming and modem-reset logging; the right column holds intervals and alarm limits. Several
	 * rows depend on MAIN.fullControl and on the firmware revision.
	 */
	public class SettingsPanel extends AbstractParamPanel {
		ParamTextField txtApnName;

		ParamTextField txtApnUser;

		ParamTextField txtApnPassword;

		public JCheckBox chkSMSOnlyMode;

		public JCheckBox chkRecordModemResets;

		public JCheckBox chkJamming;

		ParamTextField txtAccAlarmDelay;

		ParamTextField txtTestRepeatTime;

		ParamComboBox<String> cmbHiddenTestFreq;

		ParamComboBox<String> cmbTestWithSignalInfo;

		/**
		 * Mirrors the constructor argument; the combo box inset overrides read the constructor
		 * parameter directly.
		 */
		boolean editable;

		/**
		 * Puts the field at the WEST of a BorderLayout so it keeps its preferred width instead of
		 * being stretched across the GridLayout cell. An optional label follows after a 5-pixel
		 * gap. Callers replace the document afterwards to cap the length.
		 */
		private ParamTextField addPPanel(JPanel cont, Parameter param, int cols, String label) {
			{
				JPanel p;
				cont.add(p = new JPanel(new BorderLayout()));
				Box box = Box.createHorizontalBox();
				p.add(box, BorderLayout.WEST);
				ParamTextField txt;
				box.add(txt = new ParamTextField(param));
				txt.setColumns(cols);
				box.add(Box.createHorizontalStrut(5));
				if (label != null) {
					box.add(new JLabel(label));
				}
				return txt;
			}
		}

		private ParamTextField addPPanel(JPanel cont, Parameter param, int cols) {
			return addPPanel(cont, param, cols, null);
		}

		public SettingsPanel(final boolean editable) {
			super(new FlowLayout());
			this.editable = editable;
			{
				final Box h2box;
				add(h2box = Box.createHorizontalBox());
				{
					Box vbox;
					h2box.add(vbox = Box.createVerticalBox());
					{
						// When editing over TCP the whole identification section, PIN included, is
						// left out.
						if (editable && MAIN.get().chTCP()) {

						} else {
							final JPanel id;
							vbox.add(id = new JPanel(new GridLayout(0, 2, 5, 6)));
							id.setBorder(Common.createDefaultBorder("Identyfikacja"));
							id.add(new JLabel("PIN: ", SwingConstants.RIGHT));
							pinCode = new ParamTextField(Parameter.PIN_CODE) {
								@Override
								public String update() {
									// The stored value keeps the PIN in its low 16 bits and the
									// bitwise complement of the PIN in bits 16 to 31. Example: PIN
									// 1234 is 0x04D2 and the complement is 0xFB2D, so 0xFB2D04D2
									// decodes back to "1234". Any mismatch shows an empty field,
									// and so does zero or a null parameter, because 0 has
									// complement 0xFFFF in its top half.
									long v = parameter == null ? 0L : parameter.value;
									long pinInv = (~(v >> 16)) & 0xffffL;
									long pin = v & 0xffffL;
									if (pin != pinInv) {
										return "";
									}
									// %04d pads with zeros, so PIN 42 shows as "0042".
									return String.valueOf(String.format("%04d", pin));
								}

								@Override
								public String preSet(String s) {
									return s;
								}
							};
							if (editable) {
								// Only the editable field gets the 4-character document; the
								// verifier below covers text set in other ways.
								pinCode.setDocument(new LabeledParamTextField.LimitedDocument(4));
							}

							// przycina wpisany PIN do 4 znaków
							pinCode.setInputVerifier(new InputVerifier() {
								@Override
								public boolean verify(JComponent input) {
									String pinCode;

									pinCode = ((JTextField) input).getText();
									if (pinCode.length() > 4) {
										((JTextField) input).setText(pinCode.substring(0, 4));
										return true;
									} else {
										return true;
									}
								}
							});

							id.add(new SubPanel(pinCode, 14));
						}
						final JPanel server;
						vbox.add(server = new JPanel(new GridLayout(0, 2, 5, 6)));
						server.setBorder(Common.createDefaultBorder("Serwery"));
						server.add(new JLabel("Wysyłka jedynie przez SMS:", SwingConstants.RIGHT));
						ColoredCheckBox chk;
						// Bound to OPTIONS_WORD, but the shown state comes from bit 4 via
						// updateOptionParamCheckBox each time the colour updates.
						chkSMSOnlyMode = (chk = new ColoredCheckBox(Parameter.OPTIONS_WORD, "") {

							@Override
							public void updateColor() {
								super.updateColor();
								Runnable r = new Runnable() {
									public void run() {
										updateOptionParamCheckBox(settingsPanel.chkSMSOnlyMode, 4);
									}
								};
								// Deferred to the event thread, and it reaches the checkbox
								// through the outer settingsPanel field, not through a local.
								Common.runOnEDT(r);
							}
						});

						// ramka na opcje
						JPanel smsOnlyPanel = new JPanel(new BorderLayout());
						JPanel northPackedPanel = new JPanel(new BorderLayout());
						northPackedPanel.add(chk, BorderLayout.SOUTH);
						smsOnlyPanel.add(northPackedPanel, BorderLayout.WEST);
						server.add(smsOnlyPanel);
						chkSMSOnlyMode.setEnabled(editable);
						server.add(new JLabel("Domena głównego serwera odbiorczego:", SwingConstants.RIGHT));
						txtServer1IP = addPPanel(server, Parameter.MODEM_UDP_SERVER_1_DOMAIN, 21);
						// Each replaced document caps the length: 25 characters for domains and 5
						// for ports, enough for 65535.
						txtServer1IP.setDocument(new LabeledParamTextField.LimitedDocument(25));
						server.add(new JLabel("Port UDP głównego serwera odbiorczego:", SwingConstants.RIGHT));
						txtServer1Port = addPPanel(server, Parameter.MODEM_UDP_SERVER_1_PORT, 21);
						txtServer1Port.setDocument(new LabeledParamTextField.LimitedDocument(5));
						server.add(new JLabel("Domena zapasowego serwera odbiorczego:", SwingConstants.RIGHT));
						txtServer2IP = addPPanel(server, Parameter.MODEM_UDP_SERVER_2_DOMAIN, 21);
						txtServer2IP.setDocument(new LabeledParamTextField.LimitedDocument(25));
						server.add(new JLabel("Port UDP zapasowego serwera odbiorczego:", SwingConstants.RIGHT));
						txtServer2Port = addPPanel(server, Parameter.MODEM_UDP_SERVER_2_PORT, 21);
						txtServer2Port.setDocument(new LabeledParamTextField.LimitedDocument(5));
						// Without fullControl the programming-server fields are created hidden but
						// still added, so they stay in the panel and remain readable.
						if (MAIN.fullControl) {
							server.add(new JLabel("Adres IP serwera programującego:", SwingConstants.RIGHT));
							txtProgServer1IP = addPPanel(server, Parameter.MODEM_CONTROL_SERVER_DOMAIN, 21);
							txtProgServer1IP.setDocument(new LabeledParamTextField.LimitedDocument(25));
							server.add(new JLabel("Port serwera programującego:", SwingConstants.RIGHT));
							txtProgServer1Port = addPPanel(server, Parameter.MODEM_CONTROL_SERVER_PORT, 21);
							txtProgServer1Port.setDocument(new LabeledParamTextField.LimitedDocument(5));
						} else {
							txtProgServer1IP = new ParamTextField(Parameter.MODEM_CONTROL_SERVER_DOMAIN);
							txtProgServer1Port = new ParamTextField(Parameter.MODEM_CONTROL_SERVER_PORT);
							txtProgServer1IP.setVisible(false);
							txtProgServer1Port.setVisible(false);
							server.add(txtProgServer1IP);
							server.add(txtProgServer1Port);
						}
						{
							final JPanel apnPanel;
							vbox.add(apnPanel = new JPanel(new GridLayout(0, 2, 5, 6)));
							apnPanel.setBorder(Common.createDefaultBorder("Ustawienia APN"));
							apnPanel.add(new JLabel("Nazwa APN:", SwingConstants.RIGHT));
							txtApnName = addPPanel(apnPanel, Parameter.MODEM_APN_NAME, 16);
							txtApnName.setDocument(new LabeledParamTextField.LimitedDocument(20));
							apnPanel.add(new JLabel("Użytkownik:", SwingConstants.RIGHT));
							txtApnUser = addPPanel(apnPanel, Parameter.MODEM_APN_USER, 16);
							txtApnUser.setDocument(new LabeledParamTextField.LimitedDocument(10));
							apnPanel.add(new JLabel("Hasło:", SwingConstants.RIGHT));
							txtApnPassword = addPPanel(apnPanel, Parameter.MODEM_APN_PWD, 16);
							txtApnPassword.setDocument(new LabeledParamTextField.LimitedDocument(10));
						}
						{
							ColoredCheckBox chk_jamming;
							final JPanel jamming;
							vbox.add(jamming = new JPanel(new GridLayout(0, 2, 5, 6)));
							jamming.setBorder(Common.createDefaultBorder("Jamming"));
							jamming.add(new JLabel("Włącz tryb jamming:", SwingConstants.RIGHT));
							// Bound to P_JAMMING; the checkbox is synced from the value only when
							// SYS_FIRMWARE_REVISION is above 218.
							chkJamming = (chk_jamming = new ColoredCheckBox(Parameter.P_JAMMING, "") {
								@Override
								public void updateColor() {
									super.updateColor();
									Runnable r = new Runnable() {
										public void run() {
											if (Parameter.SYS_FIRMWARE_REVISION.getValue() > 218) {
												updateOptionParamCheckBoxVALUE(settingsPanel.chkJamming, Parameter.P_JAMMING.value);
											}
										}
									};
									Common.runOnEDT(r);
								}
							});
							JPanel jammingPackedPanel2 = new JPanel(new BorderLayout());
							jammingPackedPanel2.add(chk_jamming, BorderLayout.NORTH);
							JPanel jammingPanel1 = new JPanel(new BorderLayout());
							jammingPanel1.add(jammingPackedPanel2, BorderLayout.WEST);
							jamming.add(jammingPanel1);
							chkJamming.setEnabled(editable);
						}

						// The modem-reset logging row, backed by OPTIONS_WORD bit 5, exists only
						// with fullControl; otherwise chkRecordModemResets stays null, which the
						// option-bit helpers allow for.
						if (MAIN.fullControl) {
							ColoredCheckBox chk_saveResets;
							final JPanel saveResetsPanel;
							vbox.add(saveResetsPanel = new JPanel(new GridLayout(0, 2, 5, 6)));
							saveResetsPanel.setBorder(Common.createDefaultBorder("Zapis resetów modemu"));
							saveResetsPanel.add(new JLabel("Rejestruj resety modemu:", SwingConstants.RIGHT));
							chkRecordModemResets = (chk_saveResets = new ColoredCheckBox(Parameter.OPTIONS_WORD, "") {

								@Override
								public void updateColor() {
									super.updateColor();
									Runnable r = new Runnable() {
										public void run() {
											updateOptionParamCheckBox(settingsPanel.chkRecordModemResets, 5);
										}
									};
									Common.runOnEDT(r);
								}
							});
							JPanel northPackedPanel2 = new JPanel(new BorderLayout());
							northPackedPanel2.add(chk_saveResets, BorderLayout.NORTH);
							JPanel chkRecordModemResetsPanel = new JPanel(new BorderLayout());
							chkRecordModemResetsPanel.add(northPackedPanel2, BorderLayout.WEST);
							saveResetsPanel.add(chkRecordModemResetsPanel);
							chkRecordModemResets.setEnabled(editable);
						}
						vbox.add(Common.newBoxFiller(""));

					}

					h2box.add(vbox = Box.createVerticalBox());
					{
						final JPanel right;
						vbox.add(right = new JPanel(new GridLayout(0, 1, 5, 6)), BorderLayout.NORTH);
						right.setBorder(Common.createDefaultBorder("Interwały"));
						// Read-only combo boxes are disabled, lose their arrow button and get a
						// 5-pixel left inset.
						cmbHiddenTestFreq = new ParamComboBox<String>(
								new String[] { "Brak", "100 minut", "30 sekund", "60 sekund" }, Parameter.SYS_HIDDEN_TEST_INTERVAL_E) {
							@Override
							public Insets getInsets() {
								if (!editable) {
									return new Insets(0, 5, 0, 0);
								}
								return new Insets(0, 0, 0, 0);
							}
						};
						if (!editable) {
							cmbHiddenTestFreq.setEnabled(false);
							Common.removeButtonFromCmb(cmbHiddenTestFreq);
						}
						// Label and field pairs go through SubBox, which is given the right panel
						// here.
						SubBox sb = new SubBox(right);

						// All five fields are created, but the first two rows are added only in
						// read-only mode with fullControl; in edit mode those two values are
						// neither shown nor checked.
						LabeledParamTextField modemTimeOutToServerLPTF = new LabeledParamTextField(Parameter.MODEM_TIMEOUT_RETURN_TO_SERVER_1_MIN, editable);
						modemTimeoutReturnToServerTextField = modemTimeOutToServerLPTF.getParamTextField();
						LabeledParamTextField modemRetriesUdpLPTF = new LabeledParamTextField(Parameter.MODEM_RETRIES_UDP, editable);
						modemRetriesUdp = modemRetriesUdpLPTF.getParamTextField();
						LabeledParamTextField modemTimeoutUdpConfirmLPTF = new LabeledParamTextField(Parameter.MODEM_TIMEOUT_UDPCONFIRM_S, editable);
						modemTimeoutUDPConfirm = modemTimeoutUdpConfirmLPTF.getParamTextField();
						LabeledParamTextField modemTimeoutReportGlobalLPTF = new LabeledParamTextField(Parameter.MODEM_TIMEOUT_REPORT_GLOBAL_S, editable);
						modemTimeoutReportGlobal = modemTimeoutReportGlobalLPTF.getParamTextField();
						LabeledParamTextField modemTimeoutSmsConfirmLPTF = new LabeledParamTextField(Parameter.MODEM_TIMEOUT_SMSCONFIRM_S, editable);
						modemTimeoutSmsConfirm = modemTimeoutSmsConfirmLPTF.getParamTextField();

						// wyświetlanie

						JPanel panel1;
						panel1 = new JPanel(new BorderLayout());
						panel1.add(cmbHiddenTestFreq, BorderLayout.WEST);

						cmbHiddenTestFreq.setPreferredSize(new Dimension(80, 0));
						sb.add(new JLabel("Częstotliwość testów niejawnych:"), panel1);
						if (!editable) {
							if (MAIN.fullControl) {

								sb.add(new JLabel("<html>Czas do powrotu na serwer główny:</html>"), modemTimeOutToServerLPTF);
								sb.add(new JLabel("Maksymalny czas raportowania zdarzenia:"), modemTimeoutReportGlobalLPTF);

							}
						}

						sb.add(new JLabel("Liczba prób wysyłki UDP:"), modemRetriesUdpLPTF);
						sb.add(new JLabel("Czas oczekiwania na potwierdzenie UDP:"), modemTimeoutUdpConfirmLPTF);
						sb.add(new JLabel("Czas oczekiwania na raport SMS:"), modemTimeoutSmsConfirmLPTF);
						LabeledParamTextField sysTestIntervalLPTF = new LabeledParamTextField(Parameter.SYS_TEST_INTERVAL_S, editable);
						sysTestInterval = sysTestIntervalLPTF.getParamTextField();
						sb.add(new JLabel("Czas pomiędzy testami jawnymi:"), sysTestIntervalLPTF);

						cmbTestWithSignalInfo = new ParamComboBox<String>(new String[] { "Stały kod", "Moc sygnału" }, Parameter.SYS_TEST_SIGNALINFO ) {
							@Override
							public Insets getInsets() {
								if (!editable) {
									return new Insets(0, 5, 0, 0);
								}
								return new Insets(0, 0, 0, 0);
							}
						};
						if (!editable) {
							cmbTestWithSignalInfo.setEnabled(false);
							Common.removeButtonFromCmb(cmbTestWithSignalInfo);
						}
						panel1 = new JPanel(new BorderLayout());
						panel1.add(cmbTestWithSignalInfo, BorderLayout.WEST);
						cmbTestWithSignalInfo.setPreferredSize(new Dimension(80, 0));
						sb.add(new JLabel("Rodzaj testu jawnego: "), panel1);

						// Created in every case, but only shown with fullControl, and
						// setParamsValues checks it under the same condition.
						LabeledParamTextField modemConnectionTestIntervalLPTF = new LabeledParamTextField(Parameter.MODEM_CONNECTION_TEST_INTERVAL_S, editable);
						modemConnectionTestInterval = modemConnectionTestIntervalLPTF.getParamTextField();
						if (MAIN.fullControl) {
							sb.add(new JLabel("Czas pomiędzy testami połączenia:"), modemConnectionTestIntervalLPTF);
						}
						LabeledParamTextField modemNonconMalfOnDelayLPTF = new LabeledParamTextField(Parameter.MODEM_NONCON_MALF_ON_DELAY, editable);
						modemNonconMalfOnDelay = modemNonconMalfOnDelayLPTF.getParamTextField();
						sb.add(new JLabel("Czas do sygnalizacji awarii GSM:"), modemNonconMalfOnDelayLPTF);
						ParamTextField outdatedEventsPtf;
						// With firmware below revision 130 any text set here is replaced by "NA".
						outdatedEventsPtf = new ParamTextField(Parameter.OUTDATED_EVENTS) {
							@Override
							public void setText(String s) {
								if (Parameter.SYS_FIRMWARE_REVISION.value >= 130) {
									super.setText(s);
								} else {
									super.setText("NA");
								}
							}
						};
						outdatedEventsPtf.setDocument(new LabeledParamTextField.LimitedDocument(5));
						outdatedEvents = outdatedEventsPtf;

						// In edit mode the row, with its "min" suffix, appears only for firmware
						// 130 or newer, matching the condition under which setParamsValues checks
						// it.
						if (MAIN.fullControl) {
							if (!editable) {
								sb.add(new JLabel("Okres przeterminowania niewysłanych zadarzeń"), outdatedEventsPtf);
							} else {
								if (Parameter.SYS_FIRMWARE_REVISION.value >= 130) {
									JPanel tempPanel = new JPanel(new BorderLayout());
									tempPanel.add(outdatedEventsPtf, BorderLayout.WEST);
									outdatedEventsPtf.setPreferredSize(new Dimension(80, 0));
									JPanel tempPanel2 = new JPanel(new BorderLayout());
									tempPanel2.add(Box.createHorizontalStrut(5), BorderLayout.WEST);
									tempPanel2.add(new JLabel("min"));
									tempPanel.add(tempPanel2);
									sb.add(new JLabel("Okres przeterminowana niewysłanych zadarzeń"), tempPanel);
								}
							}
						}

						// The first sort covers the interval rows; after setParent(right2) the
						// three alarm-limit rows are added and sorted in their own panel.
						sb.sort();
						{
							final JPanel right2;
							vbox.add(right2 = new JPanel(new GridLayout(0, 1, 5, 6)));
							right2.setBorder(Common.createDefaultBorder("Ograniczenie liczby alarmów"));
							sb.setParent(right2);

							LabeledParamTextField modemAlarmSpamLimitValueLPTF = new LabeledParamTextField(Parameter.MODEM_ALARM_SPAM_LIMIT_VALUE_N,
									editable);
							LabeledParamTextField modemAlarmSpamLimitWindowLPTF = new LabeledParamTextField(Parameter.MODEM_ALARM_SPAM_LIMIT_WINDOW_M,
									editable);
							LabeledParamTextField modemAlarmSpamLimitBlackoutLPTF = new LabeledParamTextField(Parameter.MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M,
									editable);
							modemAlarmSpamLimitValue = modemAlarmSpamLimitValueLPTF.getParamTextField();
							modemAlarmSpamLimitWindow = modemAlarmSpamLimitWindowLPTF.getParamTextField();
							modemAlarmSpamLimitBlackout = modemAlarmSpamLimitBlackoutLPTF.getParamTextField();
							sb.add(new JLabel("Maksymalnie: "), modemAlarmSpamLimitValueLPTF);
							sb.add(new JLabel("na linię wysłanych w ciągu: "), modemAlarmSpamLimitWindowLPTF);
							sb.add(new JLabel("Po przekroczenia ignoruj przez: "), modemAlarmSpamLimitBlackoutLPTF);
							sb.sort();

						}
						// The alignment set here is overwritten below by the editable check at the
						// end of the constructor.
						outdatedEventsPtf.setHorizontalAlignment(SwingConstants.LEFT);
						vbox.add(Common.newBoxFiller(""));

					}
				}
			}

			// Read-only mode makes every text field in the panel non-editable in one pass after
			// all rows exist.
			if (!editable) {
				Common.setEditableForAllTextFields(false, this);
			}
			if (editable) {
				outdatedEvents.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				outdatedEvents.setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
	}

	/**
	 * Builds the settings panel at the top-left; only the read-only variant gets the Read and Edit
	 * buttons at the bottom.
	 */
	public ModemSettingsPanel(@SuppressWarnings("HiddenField") final MAIN main, final boolean editable) {
		this.main = main;
		this.editable = editable;
		setLayout(new BorderLayout());
		{
			final JPanel top;
			add(top = new JPanel(new BorderLayout()), BorderLayout.NORTH);
			top.add(settingsPanel = new SettingsPanel(editable), BorderLayout.WEST);
		}
		if (!editable) {
			final JPanel buttons;
			add(buttons = new JPanel(), BorderLayout.SOUTH);
			buttons.setLayout(new FlowLayout());
			buttons.add(new JButton(actionRead));
			buttons.add(new JButton(actionEdit));
		}
	}

	/**
	 * Tests one bit of OPTIONS_WORD; for idx 4 the mask is 1 << 4 = 16.
	 */
	public boolean getOptBit(final int idx) {
		if ((Parameter.OPTIONS_WORD.value & (1 << idx)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the checkbox state into one bit of OPTIONS_WORD and leaves the other bits alone.
	 * Example: value 32 with bit 4 selected becomes 32 | 16 = 48; cleared it becomes 48 & ~16 =
	 * 32. A null checkbox changes nothing.
	 */
	public void setOptionParamCheckBox(final JCheckBox chk, final int optionBitIdx) {
		if (chk == null) {
			return;
		}
		if (chk.isSelected()) {
			Parameter.OPTIONS_WORD.value |= 1L << optionBitIdx;
		} else {
			Parameter.OPTIONS_WORD.value &= ~(1L << optionBitIdx);
		}
	}

	public void updateOptionParamCheckBox(final JCheckBox chk, final int optionBitIdx) {
		// The bit is read before the null check, but a null checkbox still leaves everything
		// unchanged.
		final boolean state = (Parameter.OPTIONS_WORD.value & (1 << optionBitIdx)) != 0;
		if (chk == null) {
			return;
		}
		chk.setSelected(state);
	}

	/**
	 * Writes P_JAMMING as exactly 1 or 0 from the checkbox.
	 */
	public void setOptionParamCheckBoxVALUE(final JCheckBox chk) {
		if (chk == null) {
			return;
		}
		if (chk.isSelected()) {
			Parameter.P_JAMMING.value = 1L;
		} else {
			Parameter.P_JAMMING.value = 0L;
		}
	}


	/**
	 * Any non-zero value selects the box; there is no null check, so chk must exist.
	 */
	public void updateOptionParamCheckBoxVALUE(final JCheckBox chk, final long value) {
		if (value == 0) {
			chk.setSelected(false);
		} else {
			chk.setSelected(true);
		}
	}

	/**
	 * Writes the field values through the base class and then the checkbox-backed bits, without
	 * the checks done in setParamsValues. Jamming is written only above firmware revision 218.
	 */
	@Override
	public void setParams() {
		super.setParams();
		setOptionParamCheckBox(settingsPanel.chkSMSOnlyMode, 4);
		setOptionParamCheckBox(settingsPanel.chkRecordModemResets, 5);
		if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 218){
		setOptionParamCheckBoxVALUE(settingsPanel.chkJamming);
		}

	}

	@Override
	public void setParamsValues() throws Exception {
		// Leaving SMS-only mode over TCP first runs a synchronous READ_OWN_NUMBER_STATUS task,
		// then tests bit 17 of SYS_FLAGS as it stands afterwards. If the bit is clear, saving
		// stops with the message about configuring the own number.
		if (!settingsPanel.chkSMSOnlyMode.isSelected() && MAIN.get().chTCP()) {
			// Odpytujemy urządzenie o status numeru własnego; bez skonfigurowanego numeru nie można przejść w tryb GPRS
			Common.executeTask(new ComParamTask(TaskId.READ_OWN_NUMBER_STATUS));
			BitSet bitset = BitSet.valueOf(new long[] { Parameter.SYS_FLAGS.value });
			if (!bitset.get(17)) {
				throw new Exception("Należy najpierw skonfigurować numer własny, aby przejść w tryb GPRS");
			}
		}
		// The PIN is checked only when chTCP is false, the case in which the identification
		// section is built for the editable panel. Empty text, letters or a negative sign all end
		// in the digits-only message.
		if (!MAIN.get().chTCP()) {
			try {
				int val = Integer.parseInt(pinCode.getText());
				if (val < 0 || val > 9999) {
					throw new NumberFormatException();
				}

			} catch (NumberFormatException e) {
				throw new Exception("Numer PIN powinien zawierać wyłącznie cyfry");
			}
		}
		// A range failure is turned into a NumberFormatException so that all three ports share one
		// message. Example: "70000" and "" both give the 0 - 65535 error.
		try {
			int val = Integer.parseInt(txtServer1Port.getText());
			if (val < 0 || val > 65535) {
				throw new NumberFormatException();
			}
			val = Integer.parseInt(txtServer2Port.getText());
			if (val < 0 || val > 65535) {
				throw new NumberFormatException();
			}
			val = Integer.parseInt(txtProgServer1Port.getText());
			if (val < 0 || val > 65535) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new Exception("Numer portu powinien być liczbą z zakresu 0 - 65535");

		}
		// Range errors are thrown as plain Exception and pass through the NumberFormatException
		// catch unchanged, so the caller gets the specific range message.
		try {
			int value = Integer.parseInt(modemRetriesUdp.getText());
			if (value < 1 || value > 10) {
				throw new Exception("Liczba prób wysyłki UDP powinna zawierać się w zakresie 1 - 10");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Liczba prób wysyłki UDP powinna być liczbą");
		}

		try {
			int value = Integer.parseInt(modemTimeoutUDPConfirm.getText());
			if (value < 1 || value > 60) {
				throw new Exception("Czas oczekiwania na potwierdzenie UDP powinien zawierać się w zakresie 1s - 60s");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new Exception("Czas oczekiwania na potwierdzenie UDP powinien być liczbą");
		}

		try {
			int value = Integer.parseInt(modemTimeoutSmsConfirm.getText());
			if (value < 1 || value > 60) {
				throw new Exception("Czas oczekiwania na raport SMS powinien zawierać się w zakresie 1s - 60s");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Czas oczekiwania na raport SMS powinien być liczbą");
		}

		// The field holds seconds: 60 s to 600000 s is the 1 min to 10000 min range in the
		// message.
		try {
			int value = Integer.parseInt(sysTestInterval.getText());
			if (value < 60 || value > 600000) {
				throw new Exception("Czas pomiędzy testami jawnymi powinien zawierać się w zakresie 1 min - 10000 min");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Czas pomiędzy testami jawnymi powinien być liczbą");
		}

		// Checked only with fullControl, the same condition under which its row is shown.
		if (MAIN.fullControl) {
			try {
				int value = Integer.parseInt(modemConnectionTestInterval.getText());
				if (value < 1 || value > 60) {
					throw new Exception("Czas pomiędzy testami połączenia powinien zawierać się w zakresie 1 s - 60 s");
				}
			} catch (NumberFormatException e) {
				throw new Exception("Czas pomiędzy testami połączenia powinien być liczbą");
			}
		}

		try {
			int value = Integer.parseInt(modemNonconMalfOnDelay.getText());
			if (value < 1 || value > 65535) {
				throw new Exception("Czas do sygnalizacji awarii GSM powinien zawierać się w zakresie 1 min - 65535 min");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Czas sygnalizacji awarii GSM powinien być liczbą");
		}

		// Checked only when the row can be shown in edit mode; on older firmware the field holds
		// "NA" and would never parse.
		if (MAIN.fullControl && Parameter.SYS_FIRMWARE_REVISION.value >= 130) {
			try {
				int value = Integer.parseInt(outdatedEvents.getText());
				if (value < 1 || value > 65535) {
					throw new Exception("Okres przeterminowania niewysłanych zdarzeń powinien zawierać się w zakresie 1 min - 65535 min");
				}
			} catch (NumberFormatException e) {
				throw new Exception("Okres przeterminowania niewysłanych zdarzeń powinien być liczbą");
			}
		}

		// The alarm count starts at 2, while the window and the blackout start at 1 minute.
		try {
			int value = Integer.parseInt(modemAlarmSpamLimitValue.getText());
			if (value < 2 || value > 100) {
				throw new Exception("Maksymalna liczba alarmów powinna zawierać się w zakresie 2 - 100");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Maksymalna liczba alarmów powinna być liczbą");
		}
		try {
			int value = Integer.parseInt(modemAlarmSpamLimitWindow.getText());
			if (value < 1 || value > 200) {
				throw new Exception("Wartość czasu ograniczenia liczby alarmów na linię powinna zawierać się w zakresie 1 min - 200 min");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Wartość czasu ograniczenia liczby alarmów na linię powinna być liczbą");
		}
		try {
			int value = Integer.parseInt(modemAlarmSpamLimitBlackout.getText());
			if (value < 1 || value > 1500) {
				throw new Exception("Czas ignorowania linii po przekroczeniu ograniczenia liczby alarmów powinien zawierać się w zakresie 1 min - 1500 min");
			}
		} catch (NumberFormatException e) {
			throw new Exception("Czas ignorowania linii po przekroczeniu ograniczenia liczby alarmów powinien być liczbą");
		}

		// Values are written only after every check above has passed. A thrown Exception leaves
		// the Parameters untouched, except for what READ_OWN_NUMBER_STATUS itself may have
		// refreshed.
		super.setParams();
		setOptionParamCheckBox(settingsPanel.chkSMSOnlyMode, 4);
		setOptionParamCheckBox(settingsPanel.chkRecordModemResets, 5);

		if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 218) {
			setOptionParamCheckBoxVALUE(settingsPanel.chkJamming);
		}
	}

	@Override
	public void update(final boolean valid) {
		super.update(valid);
		Runnable r = new Runnable() {
			public void run() {
				@SuppressWarnings("synthetic-access") final ModemSettingsPanel modemSettingsPanel = ModemSettingsPanel.this;
				modemSettingsPanel.updateOptionParamCheckBox(settingsPanel.chkSMSOnlyMode, 4);
				modemSettingsPanel.updateOptionParamCheckBox(settingsPanel.chkRecordModemResets, 5);
				if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 218) {
					modemSettingsPanel.updateOptionParamCheckBoxVALUE(settingsPanel.chkJamming, Parameter.P_JAMMING.value);
				}

			}
		};
		Common.runOnEDT(r);
	}
}
