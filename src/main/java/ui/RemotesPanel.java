/*
 * Builds a Swing panel with six remote slots, where each row binds a name field, two
 * button-function combo boxes and a read-only serial field to indexed KEELOQ_REMOTE parameters.
 * The class is built in one of two modes. The read-only view adds a button bar whose handlers
 * check the connection and then run device tasks through a PleaseWaitDialog. The edit button opens
 * a dialog that wraps a fresh editable instance. All rows register their components in one shared
 * SubBox so that column widths can be set across rows once every row exists.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rep.Command;
import rep.Parameter;
import rep.PilotFunctionType;

import ui.components.AbstractParamPanel;
import ui.components.GenericParamEditDialog;
import ui.components.Label;
import ui.components.LabeledParamTextField;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;
import ui.components.SubBox;

import util.Common;
import util.RShelper;

public class RemotesPanel extends AbstractParamPanel {
	public class ButtonAction extends AbstractAction {
		public ButtonAction(String name) {
			super(name);
		}
		int idxTog;
		@Override
		public void actionPerformed( ActionEvent e ) {
		}
	}
	
	final MAIN main;
	final boolean editable;
	/**
	 * Sets both the number of rows built and the size of remotePanel; row index i is the slot
	 * offset passed to Parameter.offset and picks the row's mnemonic key.
	 */
	public static final int REMOTE_CNT = 6;
	RemotePanel remotePanel[] = new RemotePanel[REMOTE_CNT];
	private JButton readButton;
	private JButton editButton;
	private JButton eraseButton;
	private JButton learnButton;
    /**
     * The five buttons are created only by a read-only instance; in an editable instance they stay
     * null, and setButtonsEnabled is reached only from their listeners.
     */
    private JButton hcsProgamButton;
    public ButtonAction actionActLearn= new ButtonAction("Act Learn");
    Label lbl;
	static List<JLabel> llist = new ArrayList<>();
	/**
	 * Shared by every row: each RemotePanel constructor points it at itself and adds its
	 * components, so the width calls in the outer constructor see all six rows.
	 */
	SubBox sb = new SubBox(this);
	
	/**
	 * One row for slot remoteIdx, with the name, two function combos and serial field all bound to
	 * that slot's parameters.
	 */
	public class RemotePanel extends AbstractParamPanel {
		JCheckBox enabled;
		boolean editable;
		int remoteIdx;
		ParamTextField txtName;
		ParamTextField txtSerial;
		ParamTextField txtActive;
		ParamTextField txtActiveCode;

		@Override
		public void setParams() {
			super.setParams();
		}
		@Override
		public void update( boolean valid ) {
			super.update( valid );
		}
		public RemotePanel(final int remoteIdx, final boolean editable) {
			super(new FlowLayout());
			this.remoteIdx = remoteIdx;
			this.editable=editable;
			setBorder(Common.NegativeBorder(5, 5));
			Box box;
			add(box = Box.createHorizontalBox());
			
			// Points the shared SubBox at this row before this row's components are added to it.
			sb.setParent(this);
			ParamComboBox<PilotFunctionType> pcb1,pcb2;
			JLabel l;
			// The slot-0 parameter name together with remoteIdx selects which remote's
			// first-button function this combo edits.
			pcb1=new ParamComboBox<PilotFunctionType>(PilotFunctionType.outputTypeValues(), Parameter
					.offset("KEELOQ_REMOTE_0_FUN_0",remoteIdx)){
				@Override
				public Insets getInsets() {
					// A read-only combo gets a 5-pixel left inset; an editable combo gets none.
					if(!editable) return new Insets( 0,5,0,0);
					return new Insets(0, 0, 0, 0);
				}
			};
			pcb2=new ParamComboBox<PilotFunctionType>(PilotFunctionType.outputTypeValues(), Parameter
					.offset("KEELOQ_REMOTE_0_FUN_1", remoteIdx)){
				@Override
				public Insets getInsets() {
					if(!editable) return  new Insets(0,5,0,0);
					return new Insets(0, 0, 0, 0);
				}
			};
			pcb1.setEnabled(editable);
			pcb2.setEnabled(editable);
			// When editable, UNKNOWN is always removed so it cannot be chosen, and the three
			// arm-related functions are removed unless MAIN.isCA. When read-only, every item stays
			// so any stored value can still be shown.
			if(editable) {
				if(!MAIN.isCA) {
					pcb1.removeItem(PilotFunctionType.ALLWAYS_ARM);
					pcb2.removeItem(PilotFunctionType.ALLWAYS_ARM);
					pcb1.removeItem(PilotFunctionType.ALLWAYS_DISARM);
					pcb2.removeItem(PilotFunctionType.ALLWAYS_DISARM);
					pcb1.removeItem(PilotFunctionType.CHANGE_ARM_STATE);
					pcb2.removeItem(PilotFunctionType.CHANGE_ARM_STATE);
				}
				pcb1.removeItem(PilotFunctionType.UNKNOWN);
				pcb2.removeItem(PilotFunctionType.UNKNOWN);
			} else {
				Common.removeButtonFromCmb(pcb1);
				Common.removeButtonFromCmb(pcb2);
			}
			// box.add returns the component it adds, so each field goes into both the row's Box
			// and the SubBox, while the labels go only into the SubBox. The row number shown is
			// remoteIdx+1, so the slots read 1 to 6.
			sb.add(l = new JLabel(String.format("%d:  nazwa:", remoteIdx+1)), box.add(txtName=new ParamTextField(Parameter.offset("KEELOQ_REMOTE_0_NAME", remoteIdx))),
					new JLabel(" przycisk 1:"), box.add(pcb1), new JLabel(" przycisk 2:"), box.add(pcb2),
					new JLabel(" serial:"), box.add(txtSerial = new ParamTextField(Parameter.offset("KEELOQ_REMOTE_0_SERIAL_NO", remoteIdx))));
			// Replaces the field's document so the name accepts at most 20 characters.
			txtName.setDocument(new LabeledParamTextField.LimitedDocument(20));
			// The serial number is always display-only, even in the editable dialog.
			txtSerial.setEnabled(false);
			// VK_1 to VK_9 are consecutive key codes, so row 0 gets key 1 and row 5 gets key 6.
			l.setDisplayedMnemonic(KeyEvent.VK_1+remoteIdx);
			l.setLabelFor(txtName);
			if(!editable)
			Common.setEditableForAllTextFields(false, this);
		}
	}
	public RemotesPanel(final MAIN main, final boolean editable) {
		super(new BorderLayout());
		this.main = main;
		this.editable=editable;
		Box hbox; add(hbox=Box.createHorizontalBox(), BorderLayout.NORTH);
		hbox.add(Common.newBoxFiller(""));
		// Zero rows and one column lets the grid grow one row for each RemotePanel added below.
		JPanel remotesListPanel; hbox.add(remotesListPanel = new JPanel(new GridLayout(0, 1, 5, 6)));
		hbox.add(Common.newBoxFiller(""));
		remotesListPanel.setBorder(Common.createDefaultBorder("Piloty Keeloq"));
		
		for(int i=0;i<REMOTE_CNT;i++) {
			remotePanel[i] = new RemotePanel(i,editable);
			remotesListPanel.add(remotePanel[i]);
		}

        // Runs only after the loop, so the column widths are taken with all REMOTE_CNT rows
        // registered in the SubBox.
        sb.minW(90).syncW(1).minW(30).syncW(3).syncW(5).minW(70).syncW(7).minW(40).syncW(9).minW(150).syncW(11);
        
		JPanel remotesSettingsPanel = new JPanel(new GridLayout(0, 5, 10, 10));
		// The BorderLayout NORTH/WEST nesting inside a FlowLayout keeps the settings grid at its
		// preferred size instead of stretching it over the CENTER area.
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(remotesSettingsPanel,BorderLayout.NORTH);
		JPanel westPanel = new JPanel(new BorderLayout());
		westPanel.add(northPanel, BorderLayout.WEST);
		JPanel flowLayoutPanel = new JPanel(new FlowLayout());
		flowLayoutPanel.add(westPanel);
		add(flowLayoutPanel, BorderLayout.CENTER);
		// Only the read-only view gets a button bar; the editable copy shown in the edit dialog
		// has none.
		if(!editable) {
			JPanel buttons = new JPanel();
			buttons.setLayout( new FlowLayout() );
			buttons.add(readButton = new JButton("Odczytaj ustawienia"));
			buttons.add(editButton = new JButton("Zmień ustawienia"));
			buttons.add(eraseButton=new JButton("Kasuj piloty"));
			learnButton = new JButton("Wejście w tryb nauki pilotów");
			buttons.add(learnButton);
			hcsProgamButton = new JButton("Progarmuj HCS");
			// The HCS button is always constructed, so its listener and setButtonsEnabled can use
			// it, but it is added to the bar only under MAIN.fullControl.
			if(MAIN.fullControl)
				buttons.add(hcsProgamButton);
			add(buttons, BorderLayout.SOUTH);
			hcsProgamButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The listener runs on the EDT and setButtonsEnabled only queues work with
					// invokeLater. The disable therefore takes effect when the EDT next processes
					// queued events, and the re-enable is queued right after the handler returns.
					setButtonsEnabled(false);
					hcsProgramButtonClicked();
					setButtonsEnabled(true);
				}
			});

			readButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setButtonsEnabled(false);
					readButtonClicked();
					setButtonsEnabled(true);
				}
			});
			editButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setButtonsEnabled(false);
					editButtonClicked();
					setButtonsEnabled(true);
				}
			});
			learnButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setButtonsEnabled(false);
					learnButtonClicked();
					setButtonsEnabled(true);
				}
			});
			eraseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setButtonsEnabled(false);
					eraseButtonClicked();
					setButtonsEnabled(true);
				}
			});
		}
	}
	/**
	 * Checks the connection, then sends the erase-all command through the same three steps used by
	 * learn and HCS programming.
	 */
	private void eraseButtonClicked() {
		System.err.println("erase button clicked");
		if (!MAIN.get().isConnected()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				try {
					// modem command: erase remotes
					Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.REMOTES_ERASE_ALL);
					Common.executeTask( new ComParamTask( TaskId.WRITE_MODEM_COMMAND ) );
					Common.executeTask( new ComTask( TaskId.MODEM_EXECUTE_COMMAND ) );
				} catch (Exception e) {
					JOptionPane.showMessageDialog( MAIN.frame,
							"Wystąpił błąd komunikacji z urządzeniem podczas usuwania pilotów", "Błąd",
							JOptionPane.ERROR_MESSAGE );
				}
			}
		};
		// The Runnable is handed to PleaseWaitDialog, which is shown with the progress text.
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Usuwanie pilotów, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}
	private void learnButtonClicked() {
		System.err.println("learn clicked");
		// Learn mode is refused over TCP before the connection is even checked.
		if(MAIN.get().chTCP()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Nie można uruchomić trybu nauki pilotów przez TCP", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!MAIN.get().isConnected()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				try {
					System.err.println("ucze");
					// modem command: enter remote learning mode
					Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.REMOTES_ACT_LEARN);
					Common.executeTask( new ComParamTask( TaskId.WRITE_MODEM_COMMAND ) );
					Common.executeTask( new ComTask( TaskId.MODEM_EXECUTE_COMMAND ) );
				} catch (Exception e) {
					JOptionPane.showMessageDialog( MAIN.frame,
							"Wystąpił błąd komunikacji z urządzeniem podczas nauki pilotów", "Błąd",
							JOptionPane.ERROR_MESSAGE );
				}
			}
		};
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Tryb nauki pilotów");
		pleaseWaitDialog.setVisible(true);
	}
	/**
	 * Posts the change to the EDT and touches all five buttons, so it must only be called on a
	 * read-only instance, where they exist.
	 */
	private void setButtonsEnabled(final boolean enabled) {
		SwingUtilities.invokeLater( new Runnable() {
			
			@Override
			public void run() {
				readButton.setEnabled( enabled );
				editButton.setEnabled( enabled );
				eraseButton.setEnabled( enabled );
				learnButton.setEnabled( enabled );
				hcsProgamButton.setEnabled( enabled );
			} });
	}
	private void editButtonClicked() {
		RShelper.printfRS("edit clicked");
		if (!MAIN.get().isConnected()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Edits happen in a separate editable RemotesPanel inside GenericParamEditDialog, not in
		// this read-only view.
		GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Zmiana ustawień pilotów", new RemotesPanel(main,true));

		dialog.setVisible(true);
	}
	/**
	 * Same connection check and write-then-execute sequence as erase, but with the
	 * REMOTES_HCS_PROGARM command.
	 */
	private void hcsProgramButtonClicked() {
		RShelper.printfRS("hcs progarm button clicked");
		if (!MAIN.get().isConnected()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				try {
					System.err.println("programuj hcs run");
					// modem command: program HCS
					Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.REMOTES_HCS_PROGARM);
					Common.executeTask( new ComParamTask( TaskId.WRITE_MODEM_COMMAND ) );
					Common.executeTask( new ComTask( TaskId.MODEM_EXECUTE_COMMAND ) );
				} catch (Exception e) {
					JOptionPane.showMessageDialog( MAIN.frame,
							"Wystąpił błąd komunikacji z urządzeniem podczas usuwania pilotów", "Błąd",
							JOptionPane.ERROR_MESSAGE );
				}
			}
		};
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Programowanie HCS, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}
	/**
	 * A read needs no modem command: a single parameter task reads the remote settings.
	 */
	private void readButtonClicked() {
		RShelper.printfRS("read clicked");
		if (!MAIN.get().isConnected()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				try {
					Common.executeTask(new ComParamTask(TaskId.READ_REMOTES_SETTINGS));
				} catch (Exception e) {
					JOptionPane.showMessageDialog(MAIN.frame,
							"Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Odczyt ustawień, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}

	@Override
	public void setParams() {
		super.setParams();
		// Saves through the main window's remotesPanel rather than this instance, so an editable
		// copy in the dialog still saves using the main panel.
		main.paramControl.saveParameters(main.mainPanel.remotesPanel);
	}

	@Override
	public void setParamsValues() throws Exception {
		super.setParams();
	}

	@Override
	public void update( final boolean valid ) {
		// Passes valid to the base update, then schedules a pass over the REMOTE_CNT slots on the
		// EDT through Common.runOnEDT.
		super.update( valid );
        Runnable r = new Runnable() {
			@Override
			public void run() {
				for ( int i = 0; i < REMOTE_CNT; i++ ) {
				}
			}

		};
		Common.runOnEDT( r );
	}
}
