/*
 * Shows and edits the device's phone-number settings, all held in shared Parameter objects. The
 * outer panel hosts a SettingsPanel with the base-station, programming and user phone fields. Each
 * UserPhonePanel maps one user onto bits of two packed words: the group map and the client-access
 * mask. Checkbox states are moved into and out of those words, and into OPTIONS_WORD and
 * P_EXTTESTS, by setParams, setParamsValues and update. A read-only instance gets Read and Edit
 * buttons, and Edit opens an editable instance inside a dialog.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.Label;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;

import util.Common;
import util.RShelper;

public class PhonesSettingsPanel extends AbstractParamPanel {
	final MAIN main;
	final boolean editable;
	public SettingsPanel settingsPanel;
	/**
	 * Number of user phone rows. It also sets how many bits each group takes in the group map.
	 */
	public static final int USER_CNT = 10;
	/**
	 * Number of groups a user can belong to. Three groups of ten bits fill bits 0 to 29 of the
	 * group map.
	 */
	public static final int GROUP_NUMBER = 3;
	/**
	 * Filled by SettingsPanel's constructor, one panel per user index in the same order.
	 */
	UserPhonePanel userPanel[] = new UserPhonePanel[USER_CNT];
	
	/**
	 * These checkboxes belong to the outer panel but are built inside SettingsPanel.
	 * UserPhonePanel.update and the outer setParams methods read and write them directly.
	 */
	JCheckBox blockingClientConfirmation;
	JCheckBox allNumberCallTEST;
	JCheckBox allNumberSMSTEST;
	JCheckBox allNumberProgTEST;
	public class UserPhonePanel extends AbstractParamPanel {
		int userIdx;
		boolean editable;
		ColoredCheckBox chkGroup[];
		ColoredCheckBox outputControll;
		// each group occupies USER_CNT consecutive bits of the 32-bit map
		public long encodeUserToGroupMap(long word, int user, int group,boolean state) {
			// Worked example: user 3 in group 2 gives 1 << 3 << 20, which is bit 23. The highest
			// bit used is user 9 in group 2, bit 29, so the 32-bit mask never removes a valid bit.
			long mask = (1L<<user<<(USER_CNT*group)) & 0xFFFFFFFFL;
			if (state) {
				word |= mask;
			} else {
				word &= ~mask;
			}
			word = word & 0xFFFFFFFFL;
			return word;
		}
		
		/**
		 * Uses the same bit position as the encoder, so a value read here matches what
		 * encodeUserToGroupMap wrote for that user and group.
		 */
		public boolean decodeUserToGroupMap(long word, int user, int group) {
			long mask = (1L<<user<<(USER_CNT*group));
			if ((word & mask)!=0) {
				return true;
			}
			return false;
		}
		
		/**
		 * Writes this user's checkbox states back into the shared words. The mutex keeps each
		 * read-modify-write of the group map and CLIENTACCESS from interleaving with other code
		 * that holds the same lock.
		 */
		@Override
		public void setParams() {
			super.setParams();
			synchronized (Parameter.ParameterMutex) {
				for (int gr=0;gr<GROUP_NUMBER;++gr) {
					Parameter.MODEM_PHONE_TO_GROUP_MAP.value = encodeUserToGroupMap(
								Parameter.MODEM_PHONE_TO_GROUP_MAP.value, userIdx, gr, chkGroup[gr].isSelected());
				}

				// CLIENTACCESS holds one bit per user index. Its value is wrapped in a BitSet so
				// that only this user's bit changes.
				BitSet bitset = BitSet.valueOf(new long[] { Parameter.CLIENTACCESS.getValue() });
				if(outputControll.isSelected())
					bitset.set(userIdx);
				else 
					bitset.clear(userIdx);
				
				// BitSet.toLongArray returns an empty array once no bits are set. Without this
				// branch, clearing the last set bit would index an empty array.
				if(bitset.toLongArray().length > 0)
					Parameter.CLIENTACCESS.value = bitset.toLongArray()[0];
				else 
					Parameter.CLIENTACCESS.value = 0;
					
			}
		}
		
		/**
		 * Refreshes this row from the shared words on the event thread. It also refreshes the
		 * enclosing panel's option and periodic-test checkboxes, so every row sets them to the
		 * same values again.
		 */
		@Override
		public void update(boolean valid) {
			super.update(valid);
			Runnable r = new Runnable() {
				public void run() {
					for (int i=0;i<GROUP_NUMBER;++i) {
						chkGroup[i].setSelected(decodeUserToGroupMap(
								Parameter.MODEM_PHONE_TO_GROUP_MAP.value, 
								userIdx, i));
					}
					BitSet bitset = BitSet.valueOf(new long[] { Parameter.CLIENTACCESS.getValue() });
					
					outputControll.setSelected(bitset.get(userIdx));
					
					// Bit 7 of OPTIONS_WORD is inverted on screen: the checkbox is ticked when the
					// bit is clear.
					boolean blockingConfirmation =  (Parameter.OPTIONS_WORD.value & (1L << 7)) != 0;
					blockingClientConfirmation.setSelected(!blockingConfirmation);
					
					boolean stateSMS = (Parameter.P_EXTTESTS.value & (1L << 0)) != 0;
					allNumberSMSTEST.setSelected(stateSMS);

					boolean stateCall = (Parameter.P_EXTTESTS.value & (1L << 1)) != 0;
					allNumberCallTEST.setSelected(stateCall);
					
					boolean stateProg = (Parameter.P_EXTTESTS.value & (1L << 2)) != 0;
					allNumberProgTEST.setSelected(stateProg);
				}
			};
			Common.runOnEDT(r);
		}
		
		/**
		 * Sets each group checkbox's enabled state from this row's editable flag, so on a
		 * read-only row it disables them.
		 */
		public void disableGroup() {
			for (int i=0;i<3;++i) {
				chkGroup[i].setEnabled(editable);
			}
		}
		
		/**
		 * The label mnemonic is the digit of the 1-based user number. For example, index 4 gets
		 * '5', and index 9 (user 10) falls back to '0' because there is no single digit for 10.
		 */
		public UserPhonePanel(int userIdx, boolean editable) {
			super(new FlowLayout());
			this.userIdx = userIdx;
			this.editable = editable;

			setBorder(Common.NegativeBorder(5, 5));

			Box box;
			add(box = Box.createHorizontalBox());

			JLabel l;
			box.add(l = new JLabel(String.format("Użytkownik %d:", userIdx + 1)));
			if (userIdx<9) {
			l.setDisplayedMnemonic('1'+userIdx);
			} else { 
				l.setDisplayedMnemonic('0');
			}			
			// The label goes into the static list shared by all rows, and all listed labels are
			// passed to syncWidth. Every row adds to this one list, so the list holds the labels
			// of each row built so far.
			llist.add(l);
			Common.syncWidth(llist, MAIN.dimH);
			
			box.add(Box.createHorizontalStrut(5));
			
			ParamTextField txt;
			box.add(txt = new ParamTextField(Parameter.offset(Parameter.MODEM_PHONE_USER_0, userIdx)));
			l.setLabelFor(txt);
			txt.setColumns(14);
			txt.setPreferredSize(new Dimension(txt.getPreferredSize().width + 4, MAIN.dimH));

			box.add(Box.createHorizontalStrut(15));
			box.add(new JLabel(String.format("przynależy do grup:", userIdx),SwingConstants.RIGHT));
			box.add(Box.createHorizontalStrut(5));
			   chkGroup = new ColoredCheckBox[GROUP_NUMBER];
			   for (int i=0;i<GROUP_NUMBER;++i) {
				   box.add(Box.createHorizontalStrut(5));
				   box.add(new JLabel(String.format(" %d: ",i+1)));
				   // Each group checkbox is bound to the whole group-map parameter. Its
				   // updateColor override restores all three group selections of this user from
				   // the decoded bits, so the selection always follows the stored word and not the
				   // raw parameter value.
				   box.add(chkGroup[i] = new ColoredCheckBox(Parameter.MODEM_PHONE_TO_GROUP_MAP, "") {
					   public void updateColor() {
						   super.updateColor();
						   Runnable r = new Runnable() {
								public void run() {
									for (int i=0;i<GROUP_NUMBER;++i) {
										chkGroup[i].setSelected(decodeUserToGroupMap(
												Parameter.MODEM_PHONE_TO_GROUP_MAP.value, 
												userIdx, i));
									}
								}
							};
							
							Common.runOnEDT(r);
						   
					   }
				   });
				   chkGroup[i].setEnabled(editable);
			   }
			
			box.add(Box.createHorizontalStrut(15));
			box.add(new JLabel("sterowanie wyjściami: "));
			// Bound to CLIENTACCESS as a whole. On each colour update the selection is reset to
			// this user's single bit.
			box.add(outputControll = new ColoredCheckBox(Parameter.CLIENTACCESS, "") {
				public void updateColor() {
					   super.updateColor();
					   Runnable r = new Runnable() {
							public void run() {
								BitSet bitset = BitSet.valueOf(new long[] { Parameter.CLIENTACCESS.getValue() });
								outputControll.setSelected(bitset.get(userIdx));
							}
						};
						
						Common.runOnEDT(r);
					   
				 }
			});
			
			outputControll.setEnabled(editable);
			if (!editable) {
				Common.setEditableForAllTextFields(false, this);
			}
		}
	}

	public class SettingsPanel extends AbstractParamPanel {
		ParamTextField txtPhoneId;
		ParamTextField txtPhoneSMS1;
		ParamTextField txtPhoneSMS2;
		ParamTextField txtPhoneClient;
		ParamTextField txtServer1IP;
		ParamTextField txtServer1Port;
		ParamTextField txtServer2IP;
		ParamTextField txtServer2Port;

		ParamTextField txtProgServer1IP;
		ParamTextField txtProgServer1Port;

		ParamTextField txtProgramPhone1;
		ParamTextField txtProgramPhone2;
		ParamTextField txtProgramPhone3;
		
		final boolean debug = true;

		ParamTextField txtAccAlarmDelay;
		ParamTextField txtTestRepeatTime;
		ParamComboBox<String> cmbHiddenTestFreq;
		boolean editable;

		public static final boolean DRAW_DEBUG_BORDERS = false;
		
		
		/**
		 * Puts the text field at the west of a BorderLayout holder, so it keeps its preferred
		 * width inside a grid cell instead of stretching. The optional label follows the field
		 * inside the same box.
		 */
		private ParamTextField addPPanel(JPanel cont, Parameter param, int cols, String label) {
			JPanel p;
			cont.add(p = new JPanel(new BorderLayout()));
			Box box = Box.createHorizontalBox();
			p.add(box, BorderLayout.WEST);
			ParamTextField txt;
			box.add(txt = new ParamTextField(param));
			txt.setColumns(cols);
			txt.setEnabled(editable);
			box.add(Box.createHorizontalStrut(5));
			if (label != null) {
				box.add(new JLabel(label));
			}
			return txt;
		}

		private ParamTextField addPPanel(JPanel cont, Parameter param, int cols) {
			return addPPanel(cont, param, cols, null);
		}


		/**
		 * Builds two columns. The left one holds the base-station SMS phones, the programming
		 * phones and the three periodic-test switches, and the right one holds the user rows and
		 * the client-confirmation switch. The reused lbl field carries each label so setLabelFor
		 * can link it to the field returned by addPPanel.
		 */
		public SettingsPanel(boolean editable)
		{
			super(new FlowLayout());
			this.editable = editable;
					
			JPanel phoneBasePanel;
			Box box, vbox;
						
			add( box = Box.createHorizontalBox());
            box.add(vbox = Box.createVerticalBox());	
            
			
			vbox.add(phoneBasePanel = new JPanel(new GridLayout(0, 2, 5, 6)));

			phoneBasePanel.setBorder(Common.createDefaultBorder("Telefony stacji bazowej odbierające SMSy"));
			phoneBasePanel.add(lbl = new Label("Główny telefon SMS:", SwingConstants.RIGHT).setMnemonic(KeyEvent.VK_T));
			lbl.setLabelFor(txtPhoneSMS1 = addPPanel(phoneBasePanel, Parameter.MODEM_PHONE_SMS_0, 14));
			phoneBasePanel.add(lbl = new Label("Zapasowy telefon SMS:", SwingConstants.RIGHT).setMnemonic(KeyEvent.VK_Z));
			lbl.setLabelFor(txtPhoneSMS2 = addPPanel(phoneBasePanel, Parameter.MODEM_PHONE_SMS_1, 14));

			JPanel phoneProgPanel;
			vbox.add(phoneProgPanel = new JPanel(new GridLayout(0, 2, 5, 6)));	
			phoneProgPanel.setBorder(Common.createDefaultBorder("Telefony programujące"));

			phoneProgPanel.add(lbl = new Label("Telefon programujący 1:", SwingConstants.RIGHT).setMnemonic(KeyEvent.VK_P));
			lbl.setLabelFor(txtProgramPhone1 = addPPanel(phoneProgPanel, Parameter.MODEM_PHONE_PROG_0, 14));
			phoneProgPanel.add(lbl = new Label("Telefon programujący 2:", SwingConstants.RIGHT));
			lbl.setLabelFor(txtProgramPhone2 = addPPanel(phoneProgPanel, Parameter.MODEM_PHONE_PROG_1, 14));
			phoneProgPanel.add(lbl = new Label("Telefon programujący 3:", SwingConstants.RIGHT));
			lbl.setLabelFor(txtProgramPhone3 = addPPanel(phoneProgPanel, Parameter.MODEM_PHONE_PROG_2, 14));
			
			
			JPanel phonePanelTEST;
			vbox.add(phonePanelTEST = new JPanel(new GridLayout(3, 2,0,6)));	
			
			phonePanelTEST.setBorder(Common.createDefaultBorder("Wywołanie testu okresowego"));
			JPanel confirmationPanelSMSTest = new JPanel(new BorderLayout(22, 0));
			confirmationPanelSMSTest.setBorder(BorderFactory.createEmptyBorder(0, 36, 0, 0));

			
			confirmationPanelSMSTest.add(new JLabel("Wszystkie numery przez SMS:", SwingConstants.CENTER),
					BorderLayout.WEST);
			JPanel boxPanelSMSTest = new JPanel(new BorderLayout());
			// The three test checkboxes share P_EXTTESTS. Each override reads only its own bit: 0
			// for SMS, 1 for call, 2 for programming phones.
			boxPanelSMSTest.add(allNumberSMSTEST = new ColoredCheckBox(Parameter.P_EXTTESTS, "") {

				public void updateColor() {

					super.updateColor();
					Runnable r = new Runnable() {
				        public void run() {
				        	boolean state =  (Parameter.P_EXTTESTS.value & (1L << 0)) != 0;
				        	allNumberSMSTEST.setSelected(state);
				        }
				    };

				    // Runs at once when already on the event thread, and otherwise queues the
				    // refresh there, because Swing components must only be changed on that thread.
				    if (SwingUtilities.isEventDispatchThread()) {
				        r.run();
				    } else {
				        SwingUtilities.invokeLater(r);
				    }
				}
				
						
			}, BorderLayout.WEST);
			confirmationPanelSMSTest.add(boxPanelSMSTest);
			
			allNumberSMSTEST.setEnabled(editable);
			phonePanelTEST.add(confirmationPanelSMSTest);
			
			
			JPanel confirmationPanelCallTest = new JPanel(new BorderLayout(18, 0));
			confirmationPanelCallTest.setBorder(BorderFactory.createEmptyBorder(0, 36, 0, 5));

			
			confirmationPanelCallTest.add(new JLabel("Wszystkie numery przez CALL:", SwingConstants.CENTER),
					BorderLayout.WEST);
			JPanel boxPanelCallText = new JPanel(new BorderLayout());
			boxPanelCallText.add(allNumberCallTEST = new ColoredCheckBox(Parameter.P_EXTTESTS, "") {

				public void updateColor() {

					super.updateColor();
					
					Runnable r = new Runnable() {
				        public void run() {
				        	boolean state =  (Parameter.P_EXTTESTS.value & (1L << 1)) != 0;
				        	allNumberCallTEST.setSelected(state);
				        }
				    };

				    if (SwingUtilities.isEventDispatchThread()) {
				        r.run();
				    } else {
				        SwingUtilities.invokeLater(r);
				    }
				}
			}, BorderLayout.WEST);
			confirmationPanelCallTest.add(boxPanelCallText, BorderLayout.CENTER);
			allNumberCallTEST.setEnabled(editable);
			phonePanelTEST.add(confirmationPanelCallTest);
			
			
			JPanel confirmationPanelProgTest = new JPanel(new BorderLayout(5, 0));
			confirmationPanelProgTest.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 5));

			
			confirmationPanelProgTest.add(new JLabel("Numery programujące przez CALL:", SwingConstants.CENTER),
					BorderLayout.WEST);
			JPanel boxPanelProgText = new JPanel(new BorderLayout());
			boxPanelProgText.add(allNumberProgTEST = new ColoredCheckBox(Parameter.P_EXTTESTS, "") {

				public void updateColor() {

					super.updateColor();
					
					Runnable r = new Runnable() {
				        public void run() {
				        	boolean state =  (Parameter.P_EXTTESTS.value & (1L << 2)) != 0;
				        	allNumberProgTEST.setSelected(state);
				        }
				    };

				    if (SwingUtilities.isEventDispatchThread()) {
				        r.run();
				    } else {
				        SwingUtilities.invokeLater(r);
				    }
				}
			}, BorderLayout.WEST);
			confirmationPanelProgTest.add(boxPanelProgText, BorderLayout.CENTER);
			allNumberProgTEST.setEnabled(editable);
			phonePanelTEST.add(confirmationPanelProgTest);
			
			vbox.add(Common.newBoxFiller(""));
			
			
			     // The second vertical box becomes the right-hand column next to the first one
			     // inside the same horizontal box.
			     box.add(vbox = Box.createVerticalBox());	
			JPanel phone;
			
			vbox.add(phone = new JPanel(new GridLayout(0, 1,5,6)), BorderLayout.NORTH);
			
			phone.setBorder(Common.createDefaultBorder("Telefony Użytkowników"));
			
			for (int i=0;i<USER_CNT;++i) {
				phone.add(userPanel[i] = new UserPhonePanel(i, editable));
			}

			JPanel confirmationPanel = new JPanel(new BorderLayout());
			confirmationPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 5));

			
			confirmationPanel.add(new JLabel("Potwierdzenie klientowi na sms wykonawczy: ", SwingConstants.RIGHT),BorderLayout.CENTER);
			JPanel boxPanel = new JPanel(new BorderLayout());
			// The selection is the inverse of OPTIONS_WORD bit 7, matching the inversion used when
			// the outer panel writes the word back.
			boxPanel.add(blockingClientConfirmation = new ColoredCheckBox(Parameter.OPTIONS_WORD, "") {

				public void updateColor() {

					super.updateColor();
					
					Runnable r = new Runnable() {
				        public void run() {
				        	boolean blockingConfirmation =  (Parameter.OPTIONS_WORD.value & (1L << 7)) != 0;
				        	blockingClientConfirmation.setSelected(!blockingConfirmation);
				        }
				    };

				    if (SwingUtilities.isEventDispatchThread()) {
				        r.run();
				    } else {
				        SwingUtilities.invokeLater(r);
				    }
				}
			}, BorderLayout.NORTH);
			confirmationPanel.add(boxPanel, BorderLayout.EAST);
			blockingClientConfirmation.setEnabled(editable);
			phone.add(confirmationPanel);
			
			
			vbox.add(Common.newBoxFiller(""));

			if (!editable) {
				Common.setEditableForAllTextFields(false, this);
			}
		}

	}

	/**
	 * actionPerformed tells these two apart by object identity, so each button must use one of
	 * these exact instances.
	 */
	public ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");
	public ButtonAction actionEdit = new ButtonAction("Zmień ustawienia");

	public class ButtonAction extends AbstractAction
	{
		int idxTog;
		
		public ButtonAction(String name) {
			super(name);
		}
		
		public void actionPerformed(ActionEvent arg0)
		{
			// Editing needs a live connection. Without one, an error dialog is shown and no edit
			// dialog opens.
			if (this == actionEdit) {
				if (!MAIN.get().isConnected()) {
					JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The dialog gets a new editable instance of this panel, so the read-only view
				// stays as it is.
				GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Edycja telefonów", new PhonesSettingsPanel(main, true));
				dialog.setVisible(true);
			}
			else if (this == actionRead) {
				// The read task runs inside the wait dialog. Any exception it throws is caught
				// here and shown as a communication-error dialog instead of propagating.
				Runnable r = new Runnable() {
					public void run() {
						try {

							Common.executeTask(new ComParamTask(TaskId.READ_PHONES_SETTINGS));
							
							RShelper.printfRS("RSDEBUG P_EXTTESTS: " + Parameter.P_EXTTESTS.value);
						} catch (Exception e1) {
							JOptionPane.showMessageDialog(
									MAIN.frame,
									"Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd",
									JOptionPane.ERROR_MESSAGE);
							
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
	 * An empty field passes. Otherwise the text must be '+' followed by 6 to 13 digits. For
	 * example, "+48123456789" leaves "48123456789", which has 11 digits and passes, while
	 * "48123456789" fails on the first character. Components that are not ParamTextField always
	 * pass.
	 */
	private InputVerifier inputVerifier = new InputVerifier() {

		@Override
		public boolean verify(JComponent input) {
			if (input instanceof ParamTextField) {
				String text = ((ParamTextField) input).getText();
				if (text.length() == 0) {
					return true;
				}
				if (text.charAt(0) != '+') {
					return false;
				}
				text = text.substring(1);
				if (text.length() > 13 || text.length() < 6) {
					return false;
				}

				// Each byte is widened to int before the digit test, so any byte outside the ASCII
				// digit range fails.
				for (byte c : text.getBytes()) {
					if (!Character.isDigit(c))
						return false;
				}

				return true;

			}
			return true;
		}

	};

	Label lbl;
	/**
	 * Static, so it is shared by every instance of this panel and gathers the user labels of all
	 * of them.
	 */
	static List<JLabel> llist = new ArrayList<JLabel>();
	
	/**
	 * Buttons are added only to the read-only instance. The editable instance is meant to live
	 * inside GenericParamEditDialog.
	 */
	public PhonesSettingsPanel(MAIN main, boolean editable) {
		this.main = main;
		this.editable = editable;
		setLayout(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout());
		add(top, BorderLayout.NORTH);

		top.add(settingsPanel = new SettingsPanel(editable), BorderLayout.WEST);
		if (!editable) {

			JPanel buttons = new JPanel();
			buttons.setLayout(new FlowLayout());
			buttons.add(new JButton(actionRead));
			buttons.add(new JButton(actionEdit));
			add(buttons, BorderLayout.SOUTH);

		}
	}

	/**
	 * Walks the component tree depth-first and appends every ParamTextField found at any depth to
	 * lst. Each Swing component is a Container, so the method recurses into every child.
	 */
	public static void getAllParamTextFields(Container container, ArrayList<ParamTextField> lst) {
		for (Component c : container.getComponents()) {
			if (c instanceof Container) {
				getAllParamTextFields((Container)c, lst);
			}
			if (c instanceof ParamTextField) {
				lst.add((ParamTextField) c);
			}
		}
	}

	/**
	 * If any phone field fails verification, returns without writing anything. Otherwise it syncs
	 * OPTIONS_WORD bit 7 with the inverted checkbox before the base class stores the remaining
	 * parameters.
	 */
	@Override
	public void setParams() {
		ArrayList<ParamTextField> lst = new ArrayList<>();
		getAllParamTextFields(PhonesSettingsPanel.this, lst);
		for (ParamTextField ptf : lst) {
			if (!inputVerifier.verify(ptf)) {
				return;
			}
		}
		
		long optionsWordValue = Parameter.OPTIONS_WORD.value;
		// The XOR runs only when bit 7 is set, so it clears the bit. For example, 0x85 becomes
		// 0x05, while an unchecked box ORs it in and 0x05 becomes 0x85.
		if (blockingClientConfirmation.isSelected()){
			if((optionsWordValue & (1L << 7)) != 0)
				optionsWordValue ^= (1L << 7);
        }
		else 
			optionsWordValue |= (1L << 7);
		
		Parameter.OPTIONS_WORD.setNumParam(optionsWordValue);
		super.setParams();
	}
	
	/**
	 * Same validation as setParams, but a bad number throws, so the caller gets an error message
	 * instead of a silent return. After that, P_EXTTESTS bits 0, 1 and 2 and OPTIONS_WORD bit 7
	 * are set from their checkboxes before the base class stores the rest.
	 */
	@Override
	public void setParamsValues() throws Exception {
		ArrayList<ParamTextField> lst = new ArrayList<>();
		getAllParamTextFields(PhonesSettingsPanel.this, lst);
		for (ParamTextField ptf : lst) {
			if (!inputVerifier.verify(ptf)) {
				throw new Exception("Numer powinien zawierać prefiks np: +48 oraz 4 do 11 kolejnych cyfr");
			}
		}
		
		// Each bit is set when ticked and cleared when not, using the XOR-after-check pattern. For
		// example, 0b111 with SMS unticked becomes 0b110.
		long optionsWordValueAllSMSTest = Parameter.P_EXTTESTS.value;
		if (allNumberSMSTEST.isSelected()){
        	optionsWordValueAllSMSTest |= (1L << 0);
        }
		else if((optionsWordValueAllSMSTest & (1L << 0)) != 0)
				optionsWordValueAllSMSTest ^= (1L << 0);
		
		Parameter.P_EXTTESTS.setNumParam(optionsWordValueAllSMSTest);
		
		// Reads P_EXTTESTS.value again before handling bit 1, instead of reusing the local value
		// from the SMS step.
		long optionsWordValueAllCallTest = Parameter.P_EXTTESTS.value;
		if (allNumberCallTEST.isSelected()){
        	optionsWordValueAllCallTest |= (1L << 1);
        }
		else if((optionsWordValueAllCallTest & (1L << 1)) != 0)
			optionsWordValueAllCallTest ^= (1L << 1);
		
		Parameter.P_EXTTESTS.setNumParam(optionsWordValueAllCallTest);

		long optionsWordValueAllProgTest = Parameter.P_EXTTESTS.value;
		if (allNumberProgTEST.isSelected()){
		  optionsWordValueAllProgTest |= (1L << 2);
	    }
	    else if((optionsWordValueAllProgTest & (1L << 2)) != 0)
				optionsWordValueAllProgTest ^= (1L << 2);
		
	    Parameter.P_EXTTESTS.setNumParam(optionsWordValueAllProgTest);
				
		long optionsWordValue = Parameter.OPTIONS_WORD.value;
		if (blockingClientConfirmation.isSelected()){
			if((optionsWordValue & (1L << 7)) != 0)
				optionsWordValue ^= (1L << 7);
        }
		else 
			optionsWordValue |= (1L << 7);
		
		Parameter.OPTIONS_WORD.setNumParam(optionsWordValue);
		
		super.setParams();
	}
	
	/**
	 * After the base refresh, a read-only instance runs disableGroup on every user row on the
	 * event thread, so its group checkboxes end up disabled.
	 */
	@Override
	public void update(boolean valid) {
		super.update(valid);
		Runnable r = new Runnable() {			
			public void run() {
				
				if(!editable) {
					for (int i=0;i<USER_CNT;++i) {
						userPanel[i].disableGroup();
					}
				}
			}
		};
		
		Common.runOnEDT(r);

	}
}
