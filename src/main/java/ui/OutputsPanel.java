/*
 * Builds a Swing panel that shows and edits the settings of two device outputs, each in an
 * OutputPanel whose combo box and text fields are bound to Parameter entries offset by the output
 * index. Choosing an output type reorders and relabels the time fields, shows or hides them and
 * the CLIP checkbox, and picks the picture in the image canvas. The outer panel owns the blocking
 * and CLIP checkboxes and the per-output field references, which the inner panels fill in while
 * they are built. In read-only mode two buttons appear: one reads settings from the device, the
 * other reads them and then opens an editable copy of this panel in a dialog. setParamsValues
 * validates the typed times and writes everything into Parameter values, while setParams writes
 * without validation and also queues the write and save tasks.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.BitSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import rep.OutputType;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.GenericParamEditDialog;
import ui.components.LabeledParamTextField;
import ui.components.OutputImageCanvas;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;
import ui.components.SubBox;

import util.Common;

public class OutputsPanel extends AbstractParamPanel {

	/**
	 * Editable instances enable the combos, checkboxes and text fields; read-only instances show
	 * live state fields and the read/change buttons instead.
	 */
	final MAIN main;
	final boolean editable;
	/**
	 * Inner panels for output 1 (index 0) and output 2 (index 1).
	 */
	OutputPanel out1, out2;
	
	/**
	 * Filled by the OutputPanel constructors according to index, so setParamsValues can read each
	 * output's typed text directly.
	 */
	private ParamTextField
		out1ImpulsDuration,
		out1ImpulsOffDuration,
		out2ImpulsDuration,
		out2ImpulsOffDuration,
		out1Duration,
		out2Duration;
	private ParamComboBox<OutputType> cmbType1, cmbType2;
	
	//Akcje przycisków
	public final ButtonAction actionRead=new ButtonAction("Odczytaj ustawienia");
	/**
	 * Both actions share one class; actionPerformed tells them apart by identity against these two
	 * fields.
	 */
	public final ButtonAction actionChange=new ButtonAction("Zmień ustawienia");
	
	//Obsługa przycisków 
	public class ButtonAction extends AbstractAction{

		public ButtonAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if(this==actionRead){
				// The read runs inside a PleaseWaitDialog, and any exception from the task is
				// reported as a communication error message.
				Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try{
						Common.executeTask(new ComParamTask(TaskId.READ_OUTPUT_SETTINGS));
					} catch (Exception e) {
						JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji z urządzeniem podczas odczytywania ustawień", "Błąd", JOptionPane.ERROR_MESSAGE);
					}		
					}
				};
				PleaseWaitDialog dialog = new PleaseWaitDialog(runnable, MAIN.frame);
				dialog.setText("Odczyt ustawień, proszę czekać");
				dialog.setVisible(true);
			}
			else if(this==actionChange){
				// Without a connection nothing is queued and no dialog opens.
				if(!MAIN.get().isConnected()){
					JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The task is queued on the communication engine here and only polled below, so
				// its state is still read after the wait dialog closes.
				final ComTask task = new ComParamTask(TaskId.READ_OUTPUT_SETTINGS);
				main.comEngine.queueTask(task);
				// wait for the read off the event thread, behind the please-wait dialog
				PleaseWaitDialog waitDialog = new PleaseWaitDialog(new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms for at most 15 seconds and stops early on a good response
					// or a failure; a reply after 340 ms ends the loop on the check near 400 ms.
					long startTime = System.currentTimeMillis();
					while(System.currentTimeMillis()-startTime<15000){
						msleep(100);
						if(task.getState()==ComTask.State.RESP_OK || task.isFailed())
							break;
					}
				}
				}, MAIN.frame);
				waitDialog.setText("Odczyt ustawień, proszę czekać");
				waitDialog.setVisible(true);
	
				// Only a successful read opens the edit dialog, which wraps a new editable
				// OutputsPanel; a timeout or a failure shows the retry message instead.
				if(task.getState()==ComTask.State.RESP_OK){
					GenericParamEditDialog dialog = new GenericParamEditDialog(main, "Zmiana ustawień wyjść", new OutputsPanel(main, true));
					dialog.setVisible(true);
				}
				else JOptionPane.showMessageDialog(null, "Nie udało się pobrać ustawień z urządzenia\nspróbuj ponownie za chwilę", "Błąd", JOptionPane.ERROR_MESSAGE);
			}
			
		}

		/**
		 * An interrupt is printed and swallowed, so the polling loop keeps running until its own
		 * time limit.
		 */
		private void msleep(int ms){
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	//Blokady wyjść i reakcji na CLIP
	private ColoredCheckBox 
		out1BlockedCheckBox,
		out2BlockedCheckBox,
		out1DisableClipCheckBox,
		out2DisableClipCheckBox;

	
	/**
	 * One output's controls, with idx 0 or 1 choosing the Parameter offsets and which outer fields
	 * and checkboxes it binds to.
	 */
	public class OutputPanel extends JPanel{
		private JPanel durationTextFieldsPanel;
		ParamTextField ptfPhysState, ptfLogicState, ptfDuration;
		public ParamComboBox<OutputType> cmbType;
		private OutputImageCanvas imageCanvas;

		private JPanel right;
		private JPanel checkBoxesPanel;
		LabeledParamTextField outImpulsDurationLPTF, outImpulsOffDurationLPTF, durationLPTF;
		ColoredCheckBox disableClipCheckBox;
		JLabel outImpulsDurationLabel, outImpulsDurationOffLabel, durationLabel, disableClipLabel;
		boolean editable; 
		int idx;

		public OutputPanel(int idx, boolean editable){
			super(new BorderLayout());
			this.editable=editable;
			this.idx=idx;

			imageCanvas=new OutputImageCanvas();
			// Picture 0 is shown until a type selection calls lineTypeChanged.
			imageCanvas.setImageNumber(0);

			JPanel north=new JPanel(new GridLayout(0, 1, 5, 6));

			JPanel left=new JPanel(new BorderLayout());
			left.add(north, BorderLayout.NORTH);
			right=new JPanel(new BorderLayout());
			this.add(left, BorderLayout.WEST);
			this.add(right, BorderLayout.EAST);

			JPanel imageCanvasPanel=new JPanel(new FlowLayout());
			imageCanvasPanel.add(imageCanvas);
			right.add(imageCanvasPanel, BorderLayout.NORTH);

			//Typ wyjścia
			cmbType=new ParamComboBox<OutputType>(OutputType.outputValues(),Parameter.offset(Parameter.OUTPUT_0_TYPE, idx)){
				// The read-only combo gets a 5 pixel left inset, the editable one none.
				public Insets getInsets(){
					if(!editable) return new Insets(0,5,0,0);
					else return new Insets(0, 0, 0, 0);
				}
			};
			// Any idx other than 0 or 1 leaves the outer combo fields unset, which setParamsValues
			// needs for both outputs.
			if(idx==0) cmbType1=cmbType;
			if(idx==1) cmbType2=cmbType;
			 
			// Read-only combos also get an Unknown entry and are passed to
			// Common.removeButtonFromCmb.
			if(!editable) {
				cmbType.addItem(OutputType.Unknown);
				Common.removeButtonFromCmb(cmbType);
			}

			checkBoxesPanel = new JPanel(new FlowLayout());

			checkBoxesPanel.add(new JLabel("Blokowanie wyjścia:"));
			// The checkboxes are created by the outer constructor before the inner panels, so they
			// already exist here and stay owned by the outer panel.
			if(idx==0) checkBoxesPanel.add(out1BlockedCheckBox);
			if(idx==1) checkBoxesPanel.add(out2BlockedCheckBox);

			disableClipLabel = new JLabel("Wyłączenie reakcji na CLIP:");
			checkBoxesPanel.add(disableClipLabel);
			// Keeping the outer checkbox in disableClipCheckBox lets setClipVisible hide the same
			// component that setParams reads.
			if(idx==0){
				disableClipCheckBox = out1DisableClipCheckBox;
				checkBoxesPanel.add(disableClipCheckBox);
			}
			if(idx==1){
				checkBoxesPanel.add(disableClipCheckBox=out2DisableClipCheckBox);
			}

			//Akcja gdy zmieniono typ wyjścia
			cmbType.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Every selection change goes to lineTypeChanged, which rearranges the time
					// fields and swaps the picture.
					OutputType type = (OutputType) cmbType.getSelectedItem();
					lineTypeChanged(type);
				}
			});

			cmbType.setEnabled(editable);

			// Shows bit 0 of the state bits; a raw value of 3 gives the grounded text here and the
			// active text in the field below.
			ptfPhysState=new ParamTextField(Parameter.offset(Parameter.SYS_OUTPUT_0_STATE_BITS, idx)) {

				@Override
				public String update() {
					// A missing parameter shows an empty field instead of a state.
					if(parameter==null) return "";
					long raw=parameter.value;
					boolean driver=(raw&1)>0;
					return String.format("%s", driver ? "zwarte do masy" : "wysoka impedancja");
				}

			};		
			// Uses bit 1 of the same state word; with raw 1 the output shows as inactive even
			// though bit 0 is set.
			ptfLogicState=new ParamTextField(Parameter.offset(Parameter.SYS_OUTPUT_0_STATE_BITS, idx)) {

				@Override
				public String update() {
					if(parameter==null) return "";
					long raw=parameter.value;
					boolean active=(raw&2)>0;
					return String.format("%sktywne", active ? "a" : "niea");
				}

			};
			// Shows TIMER_S minus this output's toggle time with an " s" suffix; TIMER_S 500 and a
			// toggle time of 480 give "20 s".
			ptfDuration = new ParamTextField(Parameter.offset(Parameter.SYS_OUTPUT_0_TOGGLE_TIME_US, idx)) {
				@Override
				public String postUpdate(String text) {
					return Parameter.TIMER_S.value - Parameter.offset(Parameter.SYS_OUTPUT_0_TOGGLE_TIME_US, idx).value + " s";
				}
			};

			// The SubBox rows are added here; physical state and the state duration appear only
			// when read-only and MAIN.fullControl is set, logical state whenever read-only.
			SubBox sb=new SubBox(north);
			sb.add(new JLabel("Typ:"), cmbType);
			sb.reset();
			if(!editable && MAIN.fullControl)sb.add(new JLabel("Fizyczny stan:"), ptfPhysState);
			if(!editable)sb.add(new JLabel("Logiczny stan:"), ptfLogicState);
			{
				// These 10 by 10 sizes are set before sorting; the preferred size is replaced with
				// 150 by 20 at the end of the constructor.
				ptfPhysState.setMaximumSize(new Dimension(10, 10));
				ptfPhysState.setMinimumSize(new Dimension(10, 10));
				ptfPhysState.setPreferredSize(new Dimension(10, 10));
				ptfPhysState.setSize(new Dimension(10, 10));
			}

			// The output duration is offset by idx, while the impulse fields below are offset by
			// idx*2, so output 2 uses the entry two positions past output 1's.
			durationLPTF = new LabeledParamTextField(Parameter.offset(Parameter.OUTPUT_0_DURATION_MS, idx), editable);
			if(idx==0)out1Duration=durationLPTF.getParamTextField();
			if(idx==1)out2Duration=durationLPTF.getParamTextField();

			if(!editable && MAIN.fullControl)sb.add(new JLabel("Stan trwa:"), ptfDuration);

			// The checkbox row is appended as the last row of the north grid.
			north.add(checkBoxesPanel, BorderLayout.SOUTH);

			//Trzy pola tekstowe z przerwami na wyjściach
			outImpulsDurationLPTF = new LabeledParamTextField(Parameter.offset(Parameter.OUT_IMPULSDURATION1, idx*2), editable);
			JPanel inputDurationPanel = new JPanel(new BorderLayout());
			inputDurationPanel.add(outImpulsDurationLPTF);
			if(idx==0)out1ImpulsDuration=outImpulsDurationLPTF.getParamTextField();
			if(idx==1)out2ImpulsDuration=outImpulsDurationLPTF.getParamTextField();

			outImpulsOffDurationLPTF = new LabeledParamTextField(Parameter.offset(Parameter.OUT_IMPULSOFFDURATION1, idx*2), editable);
			JPanel inputOffDurationPanel = new JPanel(new BorderLayout());
			inputOffDurationPanel.add(outImpulsOffDurationLPTF);
			if(idx==0)out1ImpulsOffDuration=outImpulsOffDurationLPTF.getParamTextField();
			if(idx==1)out2ImpulsOffDuration=outImpulsOffDurationLPTF.getParamTextField();

			// The initial order is impulse, off, duration under labels x, y and z; lineTypeChanged
			// rebuilds this order and sets the real labels.
			durationTextFieldsPanel = new JPanel(new FlowLayout());
			durationTextFieldsPanel.add(outImpulsDurationLabel = new JLabel("x:"));
			durationTextFieldsPanel.add(outImpulsDurationLPTF);
			durationTextFieldsPanel.add(Box.createHorizontalStrut(5));
			durationTextFieldsPanel.add(outImpulsDurationOffLabel = new JLabel("y:"));
			durationTextFieldsPanel.add(outImpulsOffDurationLPTF);
			durationTextFieldsPanel.add(Box.createHorizontalStrut(5));
			durationTextFieldsPanel.add(durationLabel = new JLabel("z:"));
			durationTextFieldsPanel.add(durationLPTF);
			right.add(durationTextFieldsPanel, BorderLayout.SOUTH);	

			// Adds 20 pixels of width and 10 of height to the right column's natural size.
			right.setPreferredSize(new Dimension(right.getPreferredSize().width+20, right.getPreferredSize().height+10));

			// In read-only mode every text field inside this panel is made non-editable through
			// Common.
			if(!editable){
				Common.setEditableForAllTextFields(false, this);
			}

			sb.right().minW(20).sort();

			// Shared width for the three state fields; the three time fields get 70 pixels.
			int width=150;
			ptfPhysState.setPreferredSize(new Dimension(width, 20));
			ptfDuration.setPreferredSize(new Dimension(width, 20));
			ptfLogicState.setPreferredSize(new Dimension(width, 20));
			durationLPTF.setPreferredSize(new Dimension(70, 20));
			outImpulsDurationLPTF.setPreferredSize(new Dimension(70, 20));
			outImpulsOffDurationLPTF.setPreferredSize(new Dimension(70, 20));
			ptfLogicState.setHorizontalAlignment(JTextField.LEFT);
			ptfDuration.setHorizontalAlignment(JTextField.LEFT);
			ptfPhysState.setHorizontalAlignment(JTextField.LEFT);
			setPreferredSize(new Dimension(getPreferredSize().width + 10, getPreferredSize().height));
		} 

		/**
		 * Wybór innego typu wyjścia. Układa pola czasów i ustawia obrazek pokazujący zasadę pracy wyjścia.
		 */
		protected void lineTypeChanged(final OutputType type) {

			// EntryDelay swaps the two impulse fields, so the off-duration field sits under the
			// first label and the impulse field under the second; every other type keeps impulse
			// first.
			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					durationTextFieldsPanel.removeAll();
					durationTextFieldsPanel.add(outImpulsDurationLabel);
					if (type == OutputType.EntryDelay) {
						durationTextFieldsPanel.add(outImpulsOffDurationLPTF);
					} else {
						durationTextFieldsPanel.add(outImpulsDurationLPTF);
					}
					durationTextFieldsPanel.add(Box.createHorizontalStrut(5));
					durationTextFieldsPanel.add(outImpulsDurationOffLabel);
					if (type == OutputType.EntryDelay) {
						durationTextFieldsPanel.add(outImpulsDurationLPTF);
					} else {
						durationTextFieldsPanel.add(outImpulsOffDurationLPTF);
					}
					durationTextFieldsPanel.add(Box.createHorizontalStrut(5));
					durationTextFieldsPanel.add(durationLabel);
					durationTextFieldsPanel.add(durationLPTF);
					durationTextFieldsPanel.validate();
				}
			};
			Common.runOnEDT(runnable);

			// Every field starts hidden and labelled "x", so a type that does not set them leaves
			// the field hidden.
			boolean outImpulsDurationVisible = false;
			boolean outImpulsOffDurationVisible = false;
			boolean durationVisible = false;

			String outImpulsDurationLabel="x";
			String outImpulsOffDurationLabel="x";
			String durationLabel="x";

			int pictureNumber = -1;

			// Each case picks a picture number and which fields to show; SirenArmingChanged, for
			// example, shows the impulse field as "x:" and the duration field as "y:", hides the
			// off field and shows picture 12.
			switch(type){
			case ExitDelay:			
				pictureNumber=4;
				outImpulsDurationVisible=true;
				outImpulsOffDurationVisible=true;
				outImpulsDurationLabel="x";
				outImpulsOffDurationLabel="y";
				break;
			case EntryDelay:
				pictureNumber=3;
				outImpulsDurationVisible=true;
				outImpulsOffDurationVisible=true;
				outImpulsDurationLabel="x";
				outImpulsOffDurationLabel="y";
				break;
			case Mirror:
				pictureNumber=5;
				break;
			case Assult:
				pictureNumber=6;
				durationVisible=true;
				break;
			case Disarmed:			
				pictureNumber=8;
				break;
			case Sabotage:			
				pictureNumber=9;
				break;
			case LowBat:		
				pictureNumber=10;
				break;
			case Siren:			
				pictureNumber=11;
				durationVisible=true;
				break;
			case Acknowledge:
				pictureNumber=7;
				durationVisible=true;
				break;
			case ArmingChanged:			
				pictureNumber=13;
				outImpulsDurationVisible=true;
				break;
			case Armed:				
				pictureNumber=14;
				break;
			case RemoteControlBistabile:
				pictureNumber=15;
				break;
			case SirenArmingChanged:		
				pictureNumber=12;
				outImpulsDurationVisible=true;
				durationVisible=true;
				outImpulsDurationLabel="x";
				durationLabel="y";					
				break;
			case RemoteControlMonostabile:			
				pictureNumber=16;
				durationVisible=true;
				break;
			case GeneralFault:				
				pictureNumber=2;
				break;
			case RadioFault:				
				pictureNumber=0;
				break;
			case NoAck:				
				pictureNumber=1;
				break;
			case OUT_JAMMING:
				pictureNumber = 15;
				break;
			// Types not listed show no picture (-1) and hide all three time fields.
			default: {
				pictureNumber=-1;
				outImpulsDurationVisible=false;
				outImpulsOffDurationVisible=false;
				durationVisible=false;
			}
			}

			// The colon is added once here, so every case sets only the bare letter.
			outImpulsDurationLabel+=":";
			outImpulsOffDurationLabel+=":";
			durationLabel+=":";

			updateDurationPanel(outImpulsDurationVisible, outImpulsOffDurationVisible, durationVisible, outImpulsDurationLabel, outImpulsOffDurationLabel, durationLabel, pictureNumber);


			// The CLIP checkbox and its label are shown only for the two remote control types.
			if(type==OutputType.RemoteControlBistabile || type == OutputType.RemoteControlMonostabile)
				setClipVisible(true);
			else
				setClipVisible(false);
		}

		//ustawiamy widoczność disableClip w danej linii
		private void setClipVisible(final boolean visible) {
			// Runs at once on the event thread, or is posted to it from any other thread.
			Runnable runnable=new Runnable() {
				@Override
				public void run() {
					disableClipCheckBox.setVisible(visible);
					disableClipLabel.setVisible(visible);
				}
			};
			if(SwingUtilities.isEventDispatchThread()) runnable.run();
			else SwingUtilities.invokeLater(runnable);
		}


		/**
		 * Applies the visibility flags, label texts and picture chosen in lineTypeChanged; each
		 * label shares its field's flag, so a hidden field never leaves a label behind.
		 */
		private void updateDurationPanel(final boolean impulsDurationVislible, final boolean impulsOffDurationVisible, final boolean outputDurationVisible, final String impulsDurationLabel, final String impulsOffDurationLabel, final String outputDurationLabel, final int pictureNumber) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					outImpulsDurationLPTF.setVisible(impulsDurationVislible);
					outImpulsOffDurationLPTF.setVisible(impulsOffDurationVisible);
					durationLPTF.setVisible(outputDurationVisible);
					outImpulsDurationLabel.setVisible(impulsDurationVislible);
					outImpulsDurationOffLabel.setVisible(impulsOffDurationVisible);
					durationLabel.setVisible(outputDurationVisible);
					outImpulsDurationLabel.setText(impulsDurationLabel);
					outImpulsDurationOffLabel.setText(impulsOffDurationLabel);
					durationLabel.setText(outputDurationLabel);

					imageCanvas.setImageNumber(pictureNumber);
					imageCanvas.repaint();
				}
			};
			if(SwingUtilities.isEventDispatchThread()) runnable.run();
			else SwingUtilities.invokeLater(runnable);
		}

	}

	/**
	 * The checkboxes must be built before the OutputPanels, which take them from these fields
	 * while they are constructed.
	 */
	public OutputsPanel(MAIN main, boolean editable) {
		this.main = main;
		setLayout(new BorderLayout());
		this.editable=editable;

		JPanel north = new JPanel(new BorderLayout());
		add(north, BorderLayout.NORTH);

		// Both blocking boxes use the same BLOCKED_LINES parameter; the bit for each output is
		// handled in updateBlockedLines and in the two set methods.
		out1BlockedCheckBox = new ColoredCheckBox(Parameter.BLOCKED_LINES, "");
		out1DisableClipCheckBox = new ColoredCheckBox(Parameter.LINE1_CLIP_BLOCKING, "");
		out2BlockedCheckBox = new ColoredCheckBox(Parameter.BLOCKED_LINES, "");
		out2DisableClipCheckBox = new ColoredCheckBox(Parameter.LINE2_CLIP_BLOCKING, "");

		// The checkboxes can be clicked only in the editable copy, and black text is set on each.
		out1BlockedCheckBox.setEnabled(editable);
		out1BlockedCheckBox.setForeground(Color.BLACK);

		out1DisableClipCheckBox.setEnabled(editable);
		out1DisableClipCheckBox.setForeground(Color.BLACK);

		out2BlockedCheckBox.setEnabled(editable);
		out2BlockedCheckBox.setForeground(Color.BLACK);

		out2DisableClipCheckBox.setEnabled(editable);
		out2DisableClipCheckBox.setForeground(Color.BLACK);

		Box vBox=Box.createVerticalBox();

		//Wyjście 1
		JPanel output1Panel=new JPanel(new BorderLayout());
		output1Panel.setBorder(BorderFactory.createTitledBorder("Wyjście 1"));
		output1Panel.add(out1=new OutputPanel(0, editable), BorderLayout.NORTH);
		vBox.add(output1Panel);

		//Wyjście 2
		JPanel output2Panel=new JPanel(new BorderLayout());
		output2Panel.setBorder(BorderFactory.createTitledBorder("Wyjście 2"));
		output2Panel.add(out2=new OutputPanel(1, editable), BorderLayout.NORTH);
		vBox.add(output2Panel);

		north.add(vBox, BorderLayout.WEST);
		// Loads the checkbox states from the current Parameter values when the panel is built.
		updateBlockedLines();
		updateClipCheckBoxes();

		// Only the read-only panel gets the read and change buttons; the editable copy is used
		// inside the edit dialog.
		if(!editable){
			JPanel buttons = new JPanel(new FlowLayout());
			buttons.add(new JButton(actionRead));
			buttons.add(new JButton(actionChange));
			add(buttons, BorderLayout.SOUTH);	
		}

	}

	/**
	 * Writes without range checks, then queues the write of the output settings followed by the
	 * save task.
	 */
	public void setParams(){
		super.setParams();
		// Keeps all other bits of BLOCKED_LINES and replaces only the two output bits; 0x301 with
		// only output 2 checked becomes 0x001, then 0x201.
		long blockingLines=Parameter.BLOCKED_LINES.getValue();

		//unset
		blockingLines&=0xfffffcffL; 
		if(out1BlockedCheckBox.isSelected()) blockingLines|=0x100; 
		if(out2BlockedCheckBox.isSelected()){
			blockingLines|=0x200;
		}

		// The CLIP parameter is inverted against the checkbox: checked writes 0, unchecked writes
		// 1.
		if(out1DisableClipCheckBox.isSelected()) Parameter.LINE1_CLIP_BLOCKING.setValue(0);
		else Parameter.LINE1_CLIP_BLOCKING.setValue(1);
		if(out2DisableClipCheckBox.isSelected()) Parameter.LINE2_CLIP_BLOCKING.setValue(0);
		else Parameter.LINE2_CLIP_BLOCKING.setValue(1);

		Parameter.BLOCKED_LINES.setValue(blockingLines);
		main.comEngine.queueTask(TaskId.WRITE_OUTPUT_SETTINGS);
		main.comEngine.queueTask(TaskId.SAVE_SETTINGS);

	}

	/**
	 * Checks every typed time first and throws an Exception whose message names the field and the
	 * rule; no Parameter value is written unless all checks pass.
	 */
	public void setParamsValues() throws Exception {
		double out1ImpDur=0, out1OffImpDur=0, out2ImpDur=0, out2OffImpDur=0;
		String problemParameterName="";
		// Firmware above revision 218 skips this check; older firmware rejects JAMMING on either
		// output, and the catch turns the inner throw into the firmware message.
		if(Parameter.SYS_FIRMWARE_REVISION.getValue()>218){
		} else {
			try{
				OutputType output1Type = (OutputType) cmbType1.getSelectedItem();
				OutputType output2Type = (OutputType) cmbType2.getSelectedItem();
				if(output1Type==OutputType.OUT_JAMMING || output2Type==OutputType.OUT_JAMMING) throw new Exception();
			} catch (Exception e){
				throw new Exception("Wersja nadajnika "+Parameter.SYS_FIRMWARE_REVISION.getValue()+" nie obsługuje wyjścia JAMMING");
			}	
		}

		// The 0.01 to 2.5 second impulse checks run only when the revision is at least 150 and
		// MAIN.isCA is set.
		if(Parameter.SYS_FIRMWARE_REVISION.getValue()>=150 && MAIN.isCA){

			try{
				OutputType output1Type = (OutputType) cmbType1.getSelectedItem();
				OutputType output2Type = (OutputType) cmbType2.getSelectedItem();

				// The name is set before each parse so the catch blocks can report the right
				// field; EntryDelay moves the impulse field under the "y" label, which is why its
				// name flips here.
				problemParameterName = (output1Type==OutputType.EntryDelay ? "y" :"x");
				problemParameterName += " dla wyjścia 1";
				
				// A comma is accepted as the decimal mark; "0,005" parses to 0.005 and fails the
				// range check.
				out1ImpDur=Double.parseDouble(out1ImpulsDuration.getText().replace(',', '.'));
				if(out1ImpDur<0.01 || out1ImpDur>2.5) throw new Exception();
				
				problemParameterName = (output1Type==OutputType.EntryDelay ? "x" :"y");
				problemParameterName += " dla wyjścia 1";
				out1OffImpDur=Double.parseDouble(out1ImpulsOffDuration.getText().replace(',', '.'));
				if(out1OffImpDur<0.01 || out1OffImpDur>2.5) throw new Exception();
				
				problemParameterName = (output2Type==OutputType.EntryDelay ? "y" :"x");
				problemParameterName += " dla wyjścia 2";
				out2ImpDur=Double.parseDouble(out2ImpulsDuration.getText().replace(',', '.'));
				if(out2ImpDur<0.01 || out2ImpDur>2.5) throw new Exception();
				
				problemParameterName = (output2Type==OutputType.EntryDelay ? "x" :"y");
				problemParameterName += " dla wyjścia 2";
				out2OffImpDur=Double.parseDouble(out2ImpulsOffDuration.getText().replace(',', '.'));
				if(out2OffImpDur<0.01 || out2OffImpDur>2.5) throw new Exception();
	
			} catch (NumberFormatException e){
				// NumberFormatException must be caught before the general Exception, or bad text
				// would be reported as out of range.
				throw new Exception("Wartość parametru "+problemParameterName+" powinna być liczbą");
			} catch (Exception e){
				throw new Exception("Wartość parametru "+problemParameterName+" powinna zawierać się w zakresie 0,01s - 2,5s");
			}
			
		}
		// The 0.01 to 180 second duration check runs for both outputs on every revision;
		// SirenArmingChanged shows this field as "y".
		try{
			OutputType output1Type = (OutputType) cmbType1.getSelectedItem();
			OutputType output2Type = (OutputType) cmbType2.getSelectedItem();

			problemParameterName = (output1Type==OutputType.SirenArmingChanged ? "y ":"x ");
			problemParameterName += "dla wyjścia 1";
			double val = Double.parseDouble(out1Duration.getText().replace(',', '.'));
			if(val<0.01 || val>180) throw new Exception();
			
			problemParameterName = (output2Type==OutputType.SirenArmingChanged ? "y ":"x ");
			problemParameterName += "dla wyjścia 2";
			val = Double.parseDouble(out2Duration.getText().replace(',', '.'));
			if(val<0.01 || val>180) throw new Exception();

		} catch (NumberFormatException e){
			throw new Exception("Wartość parametru "+problemParameterName+" powininna być liczbą");
		} catch (Exception e){
			throw new Exception("Wartość parametru "+problemParameterName+" powinna zawierać się w zakresie 0,01s - 180s");
		}

		// Reached only after every check above has passed.
		super.setParams();

		if(Parameter.SYS_FIRMWARE_REVISION.getValue()>=150 && MAIN.isCA){
			// Stores the impulse times in hundredths of a second, rounded: 0.25 s gives 25 and
			// 0.125 s gives 13.
			Parameter.OUT_IMPULSDURATION1.setValue((int)Math.round(out1ImpDur*100));
			Parameter.OUT_IMPULSDURATION2.setValue((int)Math.round(out2ImpDur*100));
			Parameter.OUT_IMPULSOFFDURATION1.setValue((int)Math.round(out1OffImpDur*100));
			Parameter.OUT_IMPULSOFFDURATION2.setValue((int)Math.round(out2OffImpDur*100));
		}

		// Same bit and CLIP handling as setParams, but no write or save task is queued here.
		long blockingLines=Parameter.BLOCKED_LINES.getValue();

		//unset
		blockingLines&=0xfffffcffL; 
		if(out1BlockedCheckBox.isSelected()) blockingLines|=0x100;
		if(out2BlockedCheckBox.isSelected()) blockingLines|=0x200;

		if(out1DisableClipCheckBox.isSelected()) Parameter.LINE1_CLIP_BLOCKING.setValue(0);
		else Parameter.LINE1_CLIP_BLOCKING.setValue(1);
		if(out2DisableClipCheckBox.isSelected()) Parameter.LINE2_CLIP_BLOCKING.setValue(0);
		else Parameter.LINE2_CLIP_BLOCKING.setValue(1);

		Parameter.BLOCKED_LINES.setValue(blockingLines);
	}

	public void updateBlockedLines(){
		// Bit 8 of BLOCKED_LINES drives output 1's box and bit 9 drives output 2's; a value of
		// 0x300 checks both.
		final BitSet blocked=BitSet.valueOf(new long[]{Parameter.BLOCKED_LINES.getValue()});

		// The values are read on the calling thread, and only the checkbox updates are posted to
		// the event thread.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				out1BlockedCheckBox.setSelected(blocked.get(8));
				out2BlockedCheckBox.setSelected(blocked.get(9));		
			}

		});
	}

	// Jeśli jest 0 to pole jest zaznaczone (lineXClipBlocking=true)
	// Jeśli jest 1 to pole nie jest zaznaczone (lineXClipBlocking=false)
	public void updateClipCheckBoxes(){
		// Any value other than 1, not just 0, leaves the box checked.
		final boolean line1ClipBlocking;

		if(Parameter.LINE1_CLIP_BLOCKING.getValue()==1) 
			line1ClipBlocking=false;
		else line1ClipBlocking=true;

		final boolean line2ClipBlocking;
		if(Parameter.LINE2_CLIP_BLOCKING.getValue()==1) 
			line2ClipBlocking=false;
		else line2ClipBlocking=true;

		// The decision is made on the calling thread; only the setSelected calls are posted to the
		// event thread.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				out1DisableClipCheckBox.setSelected(line1ClipBlocking);
				out2DisableClipCheckBox.setSelected(line2ClipBlocking);		
			}

		});
	}
}
