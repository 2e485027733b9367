/*
 * Builds one Swing row for a single alarm input line, chosen by a zero-based index, and binds each
 * control to that line's parameters through Parameter.offset(base, index). Editable rows let the
 * user pick the line type, set the delay, and toggle the blocking and (on CA builds) quiet flags.
 * Read-only rows disable those controls and add voltage and state fields instead. update(valid)
 * rebuilds lineStateStr from the current parameter values before calling super.update, and the
 * state field's own update hands that string back. addTrackingLines and removeTrackingLines change
 * the combo's tracking entries, running the change directly on the event thread or queuing it with
 * invokeLater.
 */
package ui;

import ctrl.MAIN;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import rep.LineState;
import rep.LineType;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.LabeledParamTextField;
import ui.components.ParamComboBox;
import ui.components.ParamTextField;
import ui.components.SubPanel;

import util.Common;
import util.XPrintF;

public class InputSection extends AbstractParamPanel {
    public static int VOLTAGE_TXT_WIDTH = 40;
    public static int STATE_TXT_WIDTH = 65;
    ParamComboBox<LineType> cmbMode;
    ParamTextField txtSens;
    Label lblSens, lblTimeout;
    ColoredCheckBox blockingCheckBox, silentCheckBox;
    int index;
    boolean editable;
    String lineStateStr;
    JLabel lbl;
    /**
     * JLabel whose update() sets its text from the combo's selected LineType; the setText call is
     * passed to Common.runOnEDT instead of running inline.
     */
    class Label extends JLabel{
        Label(String txt, int c){super(txt, c);}
        void update(){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Requires a selected item, because the cast result is dereferenced directly.
                    int lineType = ((LineType)cmbMode.getSelectedItem()).code;
                    // Only the six Timed variants get the countdown text; every other type,
                    // Unknown included, gets the sensitivity text.
                    if(lineType == LineType.Timed_NO.code || lineType == LineType.Timed_NC.code ||
                       lineType == LineType.Timed_1EOL_NC.code ||  lineType == LineType.Timed_1EOL_NO.code ||
                       lineType == LineType.Timed_2EOL_NC.code || lineType == LineType.Timed_2EOL_NO.code){
                        setText("odliczanie: ");
                    }else setText("czułość: ");
                }
            };
            Common.runOnEDT(r);
        }
    }
    static java.util.List<JLabel> list1 = new ArrayList<>();
    /**
     * idx is the zero-based line number used to offset every per-line parameter. editable chooses
     * between the configuration layout (active controls, Tab-on-Enter) and the monitoring layout
     * (disabled controls plus voltage and state fields).
     */
    public InputSection(int idx, boolean editable){
        this.editable = editable;
        int smallGap = 5, bigGap = 6;
        index = idx;
        JPanel secPanel;
        add(secPanel = new JPanel(new BorderLayout()));
        Box box;
        secPanel.add(box = Box.createHorizontalBox(), BorderLayout.NORTH);
        // The visible number is one-based, so index 0 shows " 1: ".
        box.add(lbl = new JLabel(String.format(" %d: ", idx+1), SwingConstants.RIGHT));
        box.add(Box.createHorizontalStrut(smallGap));
        // Items come from LineType.selectableValues(index), and the selection is bound to this
        // line's ADC_LINE_0_TYPE slot. The inset override adds a small left gap only for read-only
        // rows.
        cmbMode = new ParamComboBox<LineType>(LineType.selectableValues(index), Parameter.offset(Parameter.ADC_LINE_0_TYPE, index)){
            public Insets getInsets(){
                if(!editable) return new Insets(0, smallGap, 0, 0);
                else return new Insets(0, 0, 0, 0);
            }
        };
        // Read-only rows get Unknown as an extra item and pass through Common.removeButtonFromCmb,
        // while setEnabled below disables the combo.
        if(!editable){
            cmbMode.addItem(LineType.Unknown);
            Common.removeButtonFromCmb(cmbMode);
        }
        cmbMode.setEditable(false);
        cmbMode.setEnabled(editable);
        if(MAIN.isCA && idx == 2 && LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value)){
            for(LineType type : LineType.values())
                if(LineType.isTrackingLine(type))cmbMode.addItem(type);
        }
        // Every selection change refreshes the lblSens text so it matches the new type.
        cmbMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                lblSens.update();
            }
        });
        box.add(cmbMode);
        box.add(Box.createHorizontalStrut(bigGap));
        box.add(lblSens = new Label("czułość: ", SwingConstants.RIGHT));
        // lblTimeout is not added to the box. It exists so syncWidth gives both labels one width,
        // and it is then hidden.
        lblTimeout = new Label("odliczanie: ", SwingConstants.RIGHT);
        Common.syncWidth(Arrays.asList(new Label[]{lblSens, lblTimeout}), MAIN.dimH);
        lblTimeout.setVisible(false);
        box.add(Box.createHorizontalStrut(5));
        // The delay field is bound to ADC_LINE_0_DELAY_DS offset by idx. Its inner text field
        // becomes txtSens, which is used for the Enter and focus handling and by getTxtSensText.
        LabeledParamTextField labeledParamTextField = new LabeledParamTextField(Parameter.offset(Parameter.ADC_LINE_0_DELAY_DS, idx), editable);
        box.add(labeledParamTextField);
        txtSens = labeledParamTextField.getParamTextField();
        box.add(Box.createHorizontalStrut(25));
        
        box.add(blockingCheckBox = new ColoredCheckBox(Parameter.BLOCKED_LINES, "Blokowanie"){
            public void updateColor(){
                super.updateColor();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // If the runnable runs on any thread other than the event thread, it logs
                        // and leaves the checkbox unchanged.
                        if(SwingUtilities.isEventDispatchThread() == false){
                            XPrintF.xprintfn("NOT EDT!");
                            return;
                        }
                        BitSet lineBlocked = BitSet.valueOf(new long[]{Parameter.BLOCKED_LINES.getValue()});
                        blockingCheckBox.setSelected(lineBlocked.get(index));
                    }
                };
                Common.runOnEDT(r);
            }
        }
        );
        // Called once so the checkbox starts with the mask's current bit.
        blockingCheckBox.updateColor();
        box.add(new JLabel(" Blokowanie"));
        box.add(Box.createHorizontalStrut(25));
        // The quiet checkbox follows the same pattern, reading bit `index` of QUIET_LINES.value.
        // It is always created so isQuiet can read it, but it is added to the row only on CA
        // builds.
        silentCheckBox = new ColoredCheckBox(Parameter.QUIET_LINES, ""){
            public void updateColor(){
                super.updateColor();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if(SwingUtilities.isEventDispatchThread() == false){
                            XPrintF.xprintfn("NOT EDT!");
                            return;
                        }
                        BitSet lineQuiet = BitSet.valueOf(new long[]{Parameter.QUIET_LINES.value});
                        silentCheckBox.setSelected(lineQuiet.get(index));
                    }
                };
                Common.runOnEDT(r);
            }
        };
        if(MAIN.isCA){
            box.add(silentCheckBox);
            silentCheckBox.updateColor();
            box.add(new JLabel(" Linia cicha"));
            box.add(Box.createHorizontalStrut(10));
        }
        blockingCheckBox.setEnabled(editable);
        silentCheckBox.setEnabled(editable);
        blockingCheckBox.setForeground(Color.BLACK);
        silentCheckBox.setForeground(Color.BLACK);
        // In editable rows, pressing Enter in the delay field makes a Robot press and release Tab,
        // so focus moves to the next component. If the Robot cannot be created, the stack trace is
        // printed and nothing else happens.
        if(editable) {
            ActionListener al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        Robot robot = new Robot();
                        robot.keyPress(KeyEvent.VK_TAB);
                        robot.keyRelease(KeyEvent.VK_TAB);
                    } catch (AWTException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            txtSens.addActionListener(al);
            // One listener is shared by the delay field and the combo, but it only acts when the
            // delay field gains focus.
            FocusListener fl = new FocusListener(){
                @Override
                public void focusGained(FocusEvent event) {
                    if(event.getComponent() == txtSens){
                        // selectAll is queued with invokeLater so it runs after the focus change
                        // finishes, which lets typing replace the whole value.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                txtSens.selectAll();
                            }
                        });
                    }
                }
                @Override
                public void focusLost(FocusEvent event) {}
            };
            txtSens.addFocusListener(fl);
            cmbMode.addFocusListener(fl);
        }else{
            // Read-only rows add the voltage field, bound to ADC_LINE_0_VOLTAGE_M_V offset by idx.
            box.add(Box.createHorizontalStrut(bigGap));
            box.add(new JLabel("napięcie: ", SwingConstants.RIGHT));
            box.add(new LabeledParamTextField(Parameter.offset(Parameter.ADC_LINE_0_VOLTAGE_M_V, idx), editable));
            box.add(Box.createHorizontalStrut(15));
            
            box.add(new JLabel("stan: ", SwingConstants.RIGHT));
            // The state field overrides update to return lineStateStr instead of its bound
            // parameter, so it shows whatever update(valid) last built.
            box.add(
                new SubPanel(
                    new ParamTextField(Parameter.offset(Parameter.ADC_ALARM_LINE_0_CURR_COND_TYPE, idx)){
                        public String update(){
                            return lineStateStr;
                        }
                    }, 40)
            );
            // editable is false on this path, so every text field in the panel is made read-only.
            Common.setEditableForAllTextFields(editable, this);
        }
    }
    public String getTxtSensText(){
        return txtSens.getText();
    }
    /**
     * Collects the tracking types in LineType.values() order, then drops those already in the
     * combo so repeated calls add no duplicates. The scan of current items runs on the calling
     * thread; only the insertion runs on the event thread.
     */
    public void addTrackingLines(){
        LinkedHashSet<LineType> typesToAdd = new LinkedHashSet<LineType>();
        for(LineType type : LineType.values()){
            if(LineType.isTrackingLine(type)){
                typesToAdd.add(type);
            }
        }
        for(int i=0;i<cmbMode.getItemCount();i++){
            if(typesToAdd.contains(cmbMode.getItemAt(i))){
                typesToAdd.remove(cmbMode.getItemAt(i));
            }
        }
        Runnable r = new Runnable(){
            public void run(){
                for(LineType type : typesToAdd){
                    cmbMode.addItem(type);
                }
            }
        };
        if(SwingUtilities.isEventDispatchThread())r.run();
        else SwingUtilities.invokeLater(r);
    }
    /**
     * Walks the items from the end so that a removal does not shift indices not yet visited.
     */
    public void removeTrackingLines(){
        HashSet<LineType> typesToRemove = new HashSet<LineType>();
        for(LineType type : LineType.values()){
            if(LineType.isTrackingLine(type)){
                typesToRemove.add(type);
            }
        }
        Runnable r = new Runnable(){
            public void run(){
                for(int i = cmbMode.getItemCount() - 1; i >= 0; i--){
                    if(typesToRemove.contains(cmbMode.getItemAt(i))){
                        cmbMode.removeItemAt(i);
                        // After each removal, if the selection is still a tracking type, the first
                        // item is selected instead.
                        LineType selectedLineType = (LineType)cmbMode.getSelectedItem();
                        if(selectedLineType == LineType.Tracking_NC ||
                           selectedLineType == LineType.Tracking_NC_1EOL ||
                           selectedLineType == LineType.Tracking_NC_2EOL ||
                           selectedLineType == LineType.Tracking_NO ||
                           selectedLineType == LineType.Tracking_NO_1EOL ||
                           selectedLineType == LineType.Tracking_NO_2EOL
                        ){
                            cmbMode.setSelectedIndex(0);
                        }
                    }
                }
            }
        };
        if(SwingUtilities.isEventDispatchThread())r.run();
        else SwingUtilities.invokeLater(r);
    }
    @Override
    public void update(boolean valid) {
        int lineType = (int)Parameter.offset(Parameter.ADC_LINE_0_TYPE, index).value;
        // Only read-only rows build a state text. The branches are tested in order and the first
        // match wins.
        if(editable == false){
            int lineState = (int)Parameter.offset(Parameter.ADC_ALARM_LINE_0_CURR_COND_TYPE, index).value;
            // This line is itself an arming line. Armed shows the state name, arming shows the
            // countdown, and otherwise the disarmed text is shown.
            if(LineType.isArmingLine(lineType)){
                if(Parameter.SYS_ARMED.value == 1){
                    lineStateStr = "System uzbrojony (" + LineState.get(lineState).name + ")";
                }else if(Parameter.SYS_ARMING.value == 1){
                    // The first number is TIMER_S minus SYS_ARMING_TRIG_TIME_S, floored at 0. For
                    // example, a timer of 130, a trigger at 120 and a delay of 30 give "(10/30s)".
                    long rem = Math.max(0, Parameter.TIMER_S.value - Parameter.SYS_ARMING_TRIG_TIME_S.value);
                    lineStateStr = String.format("Uzbrajanie (%d/%ds)", rem, Parameter.SYS_ARMING_DELAY_S.value);
                }else{
                	//---- ARMING LINE || DISARMED ----
                	lineStateStr = "System rozbrojony (" + LineState.get(lineState).name;
                    // For 2EOL arming types, an Inactive state gets an extra suffix that depends
                    // on whether the type is NO or NC.
                    if(LineType.get(lineType) == LineType.Arming_NO_2EOL &&
                        LineState.get(lineState) == LineState.Inactive){
                        lineStateStr += ", 2EOL otwarte";
                    }
                    if(LineType.get(lineType) == LineType.Arming_NC_2EOL &&
                        LineState.get(lineState) == LineState.Inactive){
                        lineStateStr += ", 2EOL zamknięty";
                    }
                    lineStateStr += ")";
                }
            }else if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value) && 
                     Parameter.SYS_ARMED.value == 0 && 
                     !LineType.isTimedLine(lineType) &&
                     !LineType.isTrackingLine(lineType)){
            	//---- 24H LINE / ARMING LINE || DISARMED ----
                lineStateStr = new StringBuilder(LineType.is24hLine(lineType) == true ? "" : "System rozbrojony (").append(LineState.get(lineState).name).toString();
                
                if((LineType.get(lineType) == LineType._2EOL_NO || LineType.get(lineType) == LineType.Alarm24H_NO_2EOL) &&
                   LineState.get(lineState) == LineState.Inactive){
                    lineStateStr += ", 2EOL otwarte";
                }
                if((LineType.get(lineType) == LineType._2EOL_NC || LineType.get(lineType) == LineType.Alarm24H_NC_2EOL) &&
                   LineState.get(lineState) == LineState.Inactive){
                    lineStateStr += ", 2EOL zamknięty";
                }
                if(LineType.is24hLine(lineType) == false) lineStateStr += ")";
            }else if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value) && 
                     Parameter.SYS_ARMED.value == 1 && //---- ARMING LINE || ARMED ----
                     index == 1 && 
                     lineType < LineType.Timed_NO.code && 
                     Parameter.SYS_ENTERING.value == 1){
                lineStateStr = String.format("Czas na wejście (%d/%ds)", (Parameter.TIMER_S.value - Parameter.SYS_ENTRY_TRIG_TIME_S.value), Parameter.SYS_DISARMING_DELAY_S.value);
            }else if(LineType.isTimedLine(lineType)){
                // For timed lines, time is the seconds since this line's reset time, floored at 0.
                // For example, a timer of 200 and a reset at 185 give " (15s)".
                long timeout = Parameter.offset(Parameter.ADC_ALARM_LINE_0_TIMEOUT_B, index).value;
                long time = Math.max(0, Parameter.TIMER_S.value - Parameter.offset(Parameter.ADC_ALARM_LINE_0_RESET_S, index).value);
                lineStateStr = "";
                if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value))lineStateStr = String.format("%s", 
                    (Parameter.SYS_ARMED.value == 0 ? "System rozbrojony (" : "System uzbrojony ("));
                // Alarm5 and Alarm6 show the state name with the seconds. Any other state shows
                // the timed-out text when the timeout flag equals 1, and the standby text
                // otherwise.
                if(LineState.get(lineState) == LineState.Alarm5 || LineState.get(lineState) == LineState.Alarm6){
                    lineStateStr += LineState.get(lineState).name + String.format(" (%ds)", time);
                }else {
                    lineStateStr += String.format("%s", timeout == 1 ? "Aktywne - czas upłynął" : "Czuwanie");
                    lineStateStr += String.format(" (%ds)", time);
                }
                if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value))lineStateStr += ")";
            }else if(LineType.isTrackingLine(lineType)){
                if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value)){
                    lineStateStr = String.format("%s (%s", 
                         (Parameter.SYS_ARMED.value == 0 ? "System rozbrojony " : "System uzbrojony "), 
                         LineState.get(lineState).name
                    );
                    if(LineType.get(lineType) == LineType.Tracking_NO_2EOL &&
                       LineState.get(lineState) == LineState.Inactive){
                        lineStateStr += ", 2EOL otwarte";
                    }
                    if(LineType.get(lineType) == LineType.Tracking_NC_2EOL && 
                       LineState.get(lineState) == LineState.Inactive){
                        lineStateStr += ", 2EOL zamknięte";
                    }
                    lineStateStr += ")";
                    if(Parameter.SYS_ARMED.value == 1  && Parameter.SYS_ENTERING.value == 1){
                        lineStateStr = String.format("Czas na wejście (%d/%ds)", (Parameter.TIMER_S.value - Parameter.SYS_ENTRY_TRIG_TIME_S.value), Parameter.SYS_DISARMING_DELAY_S.value);
                    }
                }else {
                    lineStateStr = LineState.get(lineState).name;
                }
            }else{
                if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value) && LineType.is24hLine(lineType) == false){
                    lineStateStr = String.format("%s (%s", 
                        (Parameter.SYS_ARMED.value == 0 ? "System rozbrojony " : "System uzbrojony "), 
                        LineState.get(lineState).name
                    );
                }else{
                    lineStateStr = LineState.get(lineState).name;
                }

                if((LineType.get(lineType) == LineType._2EOL_NO || LineType.get(lineType) == LineType.Alarm24H_NO_2EOL) &&
                   LineState.get(lineState) == LineState.Inactive){
                    lineStateStr += ", 2EOL otwarte";
                }
                if((LineType.get(lineType) == LineType._2EOL_NC || LineType.get(lineType) == LineType.Alarm24H_NC_2EOL) &&
                   LineState.get(lineState) == LineState.Inactive){
                    lineStateStr += ", 2EOL zamknięty";
                }
                if(LineType.isArmingLine(Parameter.ADC_LINE_0_TYPE.value) && LineType.is24hLine(lineType) == false){
                    lineStateStr += ")";
                }
            }
        }
        // Bit `index` of SILENCED_MASK appends the blocked marker to the text.
        BitSet lineStatus = BitSet.valueOf(new long[]{Parameter.SILENCED_MASK.value});
        if(lineStatus.get(index) == true){
            lineStateStr += " (Zablokowana)";
        }
        if(lineStatus.get(14) == true){ // bit 14 marks the first line as blocked too
            if(index == 0){
                lineStateStr += " (Zablokowana)";
            }
        }
        // Type code 0 replaces the whole text, including any blocked markers, with the disabled
        // text.
        if(lineType == 0){
            lineStateStr = "Wyłączona";
        }
        // lineStateStr is already set when super.update runs. When valid is false, the return
        // skips the label refresh.
        super.update(valid);
        if(valid == false) return;
        lblSens.update();
    }
    public ParamComboBox<LineType> getCmbMode(){
        return cmbMode;
    }
    public int getInputSectionOrdinal(){
        return index;
    }
    /**
     * Reports the checkbox, whose state updateColor keeps in step with the BLOCKED_LINES bit for
     * this index.
     */
    public boolean isBlocking(){
        return blockingCheckBox.isSelected();
    }
    /**
     * Reports the quiet checkbox even on non-CA builds, where it is never shown.
     */
    public boolean isQuiet(){ return (silentCheckBox.isSelected()); }
}
