/*
 * Builds the manipulator settings panel in two forms: a read-only view with read, edit and
 * delete-users buttons, and an editable copy shown inside an edit dialog. The inner SettingsPanel
 * creates the checkboxes and text fields and stores them in this class's fields. setParamsValues
 * later reads those fields to pack the checkbox states into P_KEY_ENABLE and the P_KEY_CFG bit
 * mask. Each button first checks the connection and the firmware revision. Reading and user
 * deletion then run through PleaseWaitDialog, so the device work happens off the event thread
 * while a modal notice is shown.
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

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.ParamTextField;
import ui.components.SubBox;

import util.Common;
import util.RShelper;

public class ManipulatorPanel extends AbstractParamPanel {
	final MAIN main;
	final boolean editable;
	public SettingsPanel settingsPanel;
	private ColoredCheckBox checkP_KEY_ENABLE;
	/**
	 * One checkbox per textLabel entry, where checkbox i mirrors bit i of P_KEY_CFG.
	 */
	private ColoredCheckBox[] signaling;
	
	ParamTextField numerSeryjnyManipulator;
	ParamTextField keyUserTextField;
	ParamTextField onlineManipulatorTextField;
	ParamTextField ileuzytManipulator;
	ParamTextField onlineManipulator;
	ParamTextField onlineSabotaz;
	ParamTextField Userlabel;
	ParamTextField Userlabelprivilege;
	
	public ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");
	public ButtonAction actionEdit = new ButtonAction("Zmie\u0144 ustawienia");
	public ButtonAction actionDeleteUserManipulator = new ButtonAction("Usu\u0144 u\u017cytkownik\u00f3w Manipulatora");
	
	
	/**
	 * There are nine labels, so P_KEY_CFG bits 0 to 8 are shown and written, and the array length
	 * alone sets how many signaling checkboxes are built and saved.
	 */
	private String[] textLabel = new String[] {
			"Migniecie klawiatura przy u\u017cyciu:",
			"D\u017awi\u0119k przy wcisnieciu przycisku:",
			"Pod\u015bwietlenie klawiatury:",
			"D\u017awi\u0119k przu uzbrojeniu/rozbrojeniu:",
			"D\u017awi\u0119k wej\u015bce/wyj\u015bcie:",
			"D\u017awi\u0119k tryb programowania:",
			"D\u017awi\u0119k przy linii medyczne i przeciwpo\u017carowej:",
			"D\u017awi\u0119k \u017ale wprowadzonego kodu:",
			"D\u017awi\u0119k przy linii napdowej:",
		};	
	
	
	/**
	 * All three actions share this class, and actionPerformed picks its branch by comparing itself
	 * with the outer fields actionRead, actionEdit and actionDeleteUserManipulator.
	 */
	public class ButtonAction extends AbstractAction {

		public ButtonAction(String name) {
			super(name);
		}
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Every branch needs a live connection, so this check comes before anything else is
			// opened.
			if (! MAIN.get().isConnected()) {
				JOptionPane.showMessageDialog(MAIN.frame, "Brak po\u0142\u0105czenia z urz\u0105dzeniem", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
				return;
			}
				
			// Firmware older than MAIN.ManipulatorSinceVer cannot use the manipulator, so all
			// three actions stop here.
			if (Parameter.SYS_FIRMWARE_REVISION.getValue() < MAIN.ManipulatorSinceVer) {
				// Revisions are stored times 100, so 215 is printed as 2.15, and the comma replace
				// keeps a dot in locales whose decimal separator is a comma.
				JOptionPane.showMessageDialog(MAIN.frame, 
						"Manipulator jest obs\u0142ugiwany od wersji "+String.format("%.2f", (double)MAIN.ManipulatorSinceVer / 100).replace(',', '.')+"."+"\n"+
				        "Wersja nadajnika "+ String.format("%.2f", (double)Parameter.SYS_FIRMWARE_REVISION.getValue() / 100).replace(',', '.')+
				        " nie obs\u0142uguje Manipulatora.", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
				return;
			}			
			// Editing opens a new ManipulatorPanel built with editable true, which has no buttons
			// or status section, inside the dialog rather than reusing this read-only view.
			if (this == actionEdit) {//Edit?
				GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Edycja ustawie\u0144 manipulatora", new ManipulatorPanel(main, true));
				dialog.setVisible(true);
			} else if (this == actionRead) {//Read?
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// This runs on PleaseWaitDialog's worker thread, and any exception
							// from the task or the debug output ends in the same error dialog.
							Common.executeTask(new ComParamTask(TaskId.READ_MANIPULATOR_SETTINGS));
							RShelper.printfRS("RSDEBUG:  READ_MANIPULATOR_STATUS");
							// Logs P_KEY_CFG in decimal, hex and binary, so a value of 5 gives "5
							// 5 101" and shows which signaling bits are set.
							RShelper.printfRS("RSDEBUG P_KEY_CFG: "+Parameter.P_KEY_CFG.value +" "+ Integer.toString((int)Parameter.P_KEY_CFG.value, 16) + " "+Integer.toString((int)Parameter.P_KEY_CFG.value, 2));

						} catch (Exception e1) {
							JOptionPane.showMessageDialog(MAIN.frame, "Wyst\u0105pi\u0142 b\u0142\u0105d komunikacji z urz\u0105dzeniem podczas odczytywania ustawie\u0144", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
						}
						
					}
				};
				PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
				pleaseWaitDialog.setText("Odczyt ustawie\u0144, prosz\u0119 czeka\u0107");
				pleaseWaitDialog.setVisible(true);
			} else if (this == actionDeleteUserManipulator) { //delete UserManipulator
				deleteUserManipulator();
			}
		}
	}
	
	/**
	 * Clears the programmed-user count on the device, doing the work behind a modal
	 * PleaseWaitDialog.
	 */
	private void deleteUserManipulator(){
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					RShelper.printfRS("RSDEBUG deletUSERMANIPULATORA");
					// Nothing is written when the count is already zero.
					if (Parameter.P_KEY_USERS.value == 0) return;
					Parameter.P_KEY_USERS.setNumParam(0L);
					// The write task is queued ahead of the save task.
					MAIN.getComEngine().queueTask(TaskId.WRITE_MANIPULATOR_SETTINGS);
					main.comEngine.queueTask(TaskId.SAVE_SETTINGS);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(MAIN.frame, "Wyst\u0105pi\u0142 b\u0142\u0105d komunikacji z urz\u0105dzeniem podczas usuwania u\u017cytkownik\u00f3w manipulatora", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Usuwanie u\u017cytkownik\u00f3w manipulatora, prosz\u0119 czeka\u0107");
		pleaseWaitDialog.setVisible(true);
	}

	/**
	 * As an inner class, its constructor fills the outer panel's checkbox and text-field fields,
	 * so the outer constructor must build it before setParamsValues can read them.
	 */
	public class SettingsPanel extends AbstractParamPanel {
		boolean editable;
		/**
		 * The field sits in the WEST of a BorderLayout panel so it keeps its preferred width,
		 * followed by a 5-pixel gap and the optional label.
		 */
		private ParamTextField addPPanel(JPanel cont, Parameter param, int cols, String label) {
			JPanel p;
			cont.add(p = new JPanel(new BorderLayout()));
			Box box = Box.createHorizontalBox();
			p.add(box, BorderLayout.WEST);
			ParamTextField txt;
			box.add(txt = new ParamTextField(param));
			txt.setColumns(cols);
			box.add(Box.createHorizontalStrut(5));
			if (label != null)
				box.add(new JLabel(label));
			return txt;
		}
		private ParamTextField addPPanel(JPanel cont, Parameter param, int cols) {
			return addPPanel(cont, param, cols, null);
		}
		
		public SettingsPanel(boolean editable) {
			super(new FlowLayout());
			this.editable = editable;
			
			Box h2box, vbox;
			add(h2box = Box.createHorizontalBox());
			h2box.add(vbox = Box.createVerticalBox());
			
			JPanel mPanel;		
			vbox.add(mPanel = new JPanel(new GridLayout(0, 2, 10, 6)));
			mPanel.setBorder(Common.createDefaultBorder("Ustawienia manipulatora"));
			mPanel.add(new JLabel("Aktywacja manipulatora:", JLabel.RIGHT));
			// The box is selected only when P_KEY_ENABLE equals exactly 1, and any other value
			// shows it unchecked.
			checkP_KEY_ENABLE = new ColoredCheckBox(Parameter.P_KEY_ENABLE, "") {
				@Override
				public void updateColor() {
					super.updateColor();
					// custom code comes after super.updateColor()
					setSelected(Parameter.P_KEY_ENABLE.value == 1);
				}
			};
			
			// Nesting the checkbox in NORTH and then WEST keeps it at its preferred size in the
			// top-left of the grid cell, instead of being stretched to fill the cell.
			JPanel northPackedPanelP_KEY_ENABLE = new JPanel(new BorderLayout());
			northPackedPanelP_KEY_ENABLE.add(checkP_KEY_ENABLE, BorderLayout.NORTH);
			JPanel northWestPackedPanelP_KEY_ENABLE = new JPanel(new BorderLayout());
			northWestPackedPanelP_KEY_ENABLE.add(northPackedPanelP_KEY_ENABLE, BorderLayout.WEST);
			mPanel.add(northWestPackedPanelP_KEY_ENABLE);
			
			// The read-only view disables the checkbox, and updateColor then sets its initial
			// selection from the parameter.
			checkP_KEY_ENABLE.setEnabled(editable);
			checkP_KEY_ENABLE.updateColor();

			mPanel.add(new JLabel("Numer seryjny obs\u0142ugiwanego manipulatora:", JLabel.RIGHT));
			// Whatever this field accepts is still validated in setParamsValues, which requires an
			// integer from 0 to 65535.
			numerSeryjnyManipulator = addPPanel(mPanel, Parameter.P_KEY_SN, 10);
			numerSeryjnyManipulator.setDocument(new LabeledParamTextField.LimitedDocument(5));
						
			
			JPanel signalingPanel;
			vbox.add(signalingPanel = new JPanel(new GridLayout(0 ,2 , 10, 6)));
			signalingPanel.setBorder(Common.createDefaultBorder("Ustawienia sygnalizacji manipulatora"));
			// Sized from textLabel so that checkbox i and bit i line up. textLabel is an instance
			// field, so it is set before the outer constructor body creates this panel.
			signaling = new ColoredCheckBox[textLabel.length];
			for (int i = 0; i < textLabel.length; i++)  {
				signalingPanel.add(new JLabel(textLabel[i], JLabel.RIGHT));
				// index is captured so each override reads its own bit. For P_KEY_CFG 5 (binary
				// 101), checkboxes 0 and 2 are selected and checkbox 1 is unchecked.
				final int index = i;
				signaling[i] = new ColoredCheckBox(Parameter.P_KEY_CFG, "") {
					@Override
					public void updateColor() {
						super.updateColor();
						// custom code comes after super.updateColor()
					    setSelected( ( (Parameter.P_KEY_CFG.value >> index) & 1) == 1 );
					}
				};
				
				JPanel northPackedPanel = new JPanel(new BorderLayout());
				northPackedPanel.add(signaling[i], BorderLayout.NORTH);
				JPanel northWestPackedPanel = new JPanel(new BorderLayout());
				northWestPackedPanel.add(northPackedPanel, BorderLayout.WEST);
				signalingPanel.add(northWestPackedPanel);
				
				signaling[i].setEnabled(editable);
				signaling[i].updateColor();
			}
			h2box.add(vbox = Box.createVerticalBox());
			// The status section appears only in the read-only view.
			if (!editable) {
				JPanel right;
				vbox.add(right = new JPanel(new GridLayout(0, 1, 10, 6)), BorderLayout.NORTH);
				right.setBorder(Common.createDefaultBorder("Stan manipulatora"));
				
				SubBox sb = new SubBox(right);
				LabeledParamTextField keyUser = new LabeledParamTextField(Parameter.P_KEY_USERS, editable);
				ileuzytManipulator = keyUser.getParamTextField();
				sb.add(new JLabel("Ilo\u015b\u0107 zaprogramowanych u\u017cytkownik\u00f3w:"), keyUser);

				
				JLabel onManiLabel;
					onManiLabel = new JLabel("Manipulator online:", JLabel.RIGHT);
				// Both status fields are bound to P_MANIPULATOR_ONLINE but show different bits:
				// bit 2 here, and bit 0 for onlineSabotaz.
				onlineManipulator = new ParamTextField(Parameter.P_MANIPULATOR_ONLINE) {
					@Override
					public String update() {
						onlineManipulator.setHorizontalAlignment(ParamTextField.LEFT);
						return manipulatorConv(2);
					}					
				};
				sb.add(onManiLabel, onlineManipulator);
				
				JLabel onlinesabotazLabel;
					onlinesabotazLabel = new JLabel("Sabota\u017c manipulatora:", JLabel.RIGHT);
				onlineSabotaz = new ParamTextField(Parameter.P_MANIPULATOR_ONLINE) {
					@Override
					public String update() {
						onlineSabotaz.setHorizontalAlignment(ParamTextField.LEFT);
						return manipulatorConv(0);
					}					
				};
				sb.add(onlinesabotazLabel, onlineSabotaz);
				sb.sort();
			}
			vbox.add(Common.newBoxFiller(""));
			
			// User codes appear only in the read-only view, and only when MAIN.fullControl is set.
			if (!editable && MAIN.fullControl) {	//panel Kody Uzytkownikow
				h2box.add(
						vbox = Box.createVerticalBox());
				JPanel right;
				vbox.add(right = new JPanel(new GridLayout(0, 4, 5, 6)), BorderLayout.NORTH);
				right.setBorder(Common.createDefaultBorder("Kody u\u017cytkownik\u00f3w"));

				SubBox sb = new SubBox(right);
				// Twenty users, each taking the parameters at offset i from P_K0 and from P_P0.
				for (int i=0; i<20; i++) {
					ParamTextField Userkey = new ParamTextField(Parameter.offset("P_K0", i)) {
						@Override
						public String update() {
							// Codes are zero-padded to four digits, so 42 shows as 0042, and a
							// missing parameter shows 0000.
							long v = (parameter == null) ? 0 : parameter.value;
							return String.format("%04d", v);
						}
			
					};
					Userkey.setPreferredSize(new Dimension(35, 50));
					sb.add(new JLabel("User "+(i+1)+":"), Userkey);
					ParamTextField Puser = new ParamTextField(Parameter.offset("P_P0", i));
					sb.add(Puser);
				}
				sb.right().syncW(0).align(0).syncW(1).align(1);
			}
				
			// This runs last so that it reaches every text field added above.
			Common.setEditableForAllTextFields(editable, this);
		}
	}
	

	/**
	 * With editable true the panel gets no buttons; that form is the one used inside the edit
	 * dialog.
	 */
	public ManipulatorPanel(MAIN main, boolean editable) {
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
			buttons.add(new JButton(actionDeleteUserManipulator));
			add(buttons, BorderLayout.SOUTH);
		}
	}
	

	/**
	 * Tests one bit of OPTIONS_WORD: with a value of 6, idx 1 gives true and idx 0 gives false.
	 */
	public boolean getOptBit(int idx) {
		if ((Parameter.OPTIONS_WORD.value & (1<<idx)) != 0)
			return true;
			return false;
	}
	
	/**
	 * Sets or clears bit optionBitIdx of P_KEY_ENABLE from the checkbox, so a selected box at
	 * index 3 ORs in 8. A null checkbox changes nothing.
	 */
	public void setOptionParamCheckBox(JCheckBox chk, int optionBitIdx) {
		if (chk==null) return;
		if (chk.isSelected())
			Parameter.P_KEY_ENABLE.value |= 1L << optionBitIdx;
		else
			Parameter.P_KEY_ENABLE.value &= ~(1L << optionBitIdx);
	}
	
	public void updateOptionParamCheckBox(JCheckBox chk, int optionBitIdx) {
		// Copies bit optionBitIdx of P_KEY_ENABLE into the checkbox, and a null checkbox is
		// ignored.
		boolean state = (Parameter.P_KEY_ENABLE.value & (1<<optionBitIdx)) != 0;
		if (chk==null) return;
		chk.setSelected(state);
	}
	
	/**
	 * Any nonzero value selects the checkbox, and zero clears it.
	 */
	public void updateOptionParamCheckBoxVALUE(JCheckBox chk, long value) {
		if (value == 0 )
			chk.setSelected(false);
		else
			chk.setSelected(true);
	}
	
	/**
	 * Performs the same bit update as setOptionParamCheckBox but on P_KEY_CFG, and is used for the
	 * signaling checkboxes.
	 */
	private void setMOptionParamCheckBoxVALUEP_KEY_CFG(JCheckBox chk, int optionBitIdx) {
		if (chk==null) return;
		if (chk.isSelected())
			Parameter.P_KEY_CFG.value |= 1L << optionBitIdx;
		else
			Parameter.P_KEY_CFG.value &= ~(1L << optionBitIdx);
	}
	
	/**
	 * Writes the whole P_KEY_ENABLE value as 1 or 0. This matches the enable checkbox, which shows
	 * as selected only for exactly 1.
	 */
	private void setOptionParamCheckBoxVALUEP_KEY_ENABLE(JCheckBox chk) {
		if (chk==null) return;
		if (chk.isSelected())
			Parameter.P_KEY_ENABLE.value = 1;
		else
			Parameter.P_KEY_ENABLE.value = 0;
	}
	
	/**
	 * Validates the serial number text, then copies the checkbox states into P_KEY_ENABLE and
	 * P_KEY_CFG before calling super.setParams(). Non-numeric or empty text, or a value outside 0
	 * to 65535, throws an Exception carrying a message for the user, and in that case nothing is
	 * copied.
	 */
	@Override
	public void setParamsValues() throws Exception {
		try{
		int onlineManipulatorValue = Integer.parseInt(numerSeryjnyManipulator.getText());
		if (onlineManipulatorValue < 0 || onlineManipulatorValue > 65535) {
			throw new Exception("Numer seryjny powinie by\u0107 w przedziale od 0 do 65535.");
		}
		}catch(NumberFormatException e){
			throw new Exception("Parametr Numer seryjny obs\u0142ugiwanego manipulatora powinien byc liczba.");
		}
		
		// The checkbox states are copied only for firmware that supports the manipulator.
		if (Parameter.SYS_FIRMWARE_REVISION.getValue() >= MAIN.ManipulatorSinceVer) {	
			setOptionParamCheckBoxVALUEP_KEY_ENABLE(checkP_KEY_ENABLE);
			for (int i = 0; i < textLabel.length; i++)
				setMOptionParamCheckBoxVALUEP_KEY_CFG(signaling[i], i);
		}
		super.setParams();
	}
	
	@Override
	public void update(boolean valid) {
		super.update(valid);
	}
	
	/**
	 * Maps one bit of P_MANIPULATOR_ONLINE to display text: bit 2 gives the connected or
	 * disconnected text, bit 0 gives the active or inactive text, and any other bit gives the
	 * read-error text. For a value of 4, bit 2 is 1 and bit 0 is 0.
	 */
	private static String manipulatorConv(int bit) {
		long bitValue = (Parameter.P_MANIPULATOR_ONLINE.value >> bit) & 1;
		if (bit == 2) {
			if (bitValue == 1)
				return "pod\u0142\u0105czony";
			else 
				return "niepod\u0142\u0105czony";
		} else if (bit == 0) {
			if (bitValue == 1)
				return "aktywny";
			else 
				return "nieaktywny";
		}
		return 	"b\u0142\u0105d odczytu";
	}
	
}
