/*
 * Test panel that shows bit 5 of OPTIONS_WORD as a checkbox. The read-only instance opens an
 * editable copy in a dialog. That copy's setParams writes the checkbox back into the bit, saves
 * the parameters and queues a modem reset command.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rep.Command;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.GenericParamEditDialog;

import util.Common;
import util.XPrintF;

public class TestPanel extends AbstractParamPanel
{
  JCheckBox chk;
  boolean editable;
  
  public TestPanel(boolean editable)
  {
    this.editable = editable;
    add (new JLabel ("Hello World!"));
    add (chk = new JCheckBox ());
    chk.setSelected (getOptBit (5));
    chk.setEnabled (editable);
    add (new JButton (testHello));
    add (new JButton (edit));
  }
  
  /**
   * Masks one bit of OPTIONS_WORD. For a value of 0x20 and idx 5, 0x20 & 0x20 is nonzero, so it
   * returns true.
   */
  public static boolean getOptBit (int idx)
  {
    if ((Parameter.OPTIONS_WORD.value & (1 << idx)) != 0)
      return true;
    else
      return false;
  }
  
  public XAction testHello = new XAction ("Testuj");
  public XAction edit = new XAction ("Edytuj");
  
  public class XAction extends AbstractAction
  {
    public XAction (String name) {super (name);};
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (this == testHello)
      {
        XPrintF.xprintfn ("Hello %08x %s %s", Parameter.OPTIONS_WORD.value,
           getOptBit (4), getOptBit (5));
        // Re-reads bit 5 into the checkbox after printing the word in hex with bits 4 and 5.
        update (true);
      }
      if (this == edit)
      {
        GenericParamEditDialog dialog = new GenericParamEditDialog(MAIN.get(), 
            "Edycja ustawie\u0144 testowych", new TestPanel (true));

        dialog.setVisible (true);
      }
    }
  }

  @Override
  public void setParams()
  {
    super.setParams ();
    // The bit is set or cleared under ParameterMutex, so other code holding that lock never sees
    // OPTIONS_WORD part-way through the change.
    synchronized (Parameter.ParameterMutex)
    {
      if (chk.isSelected ())
        Parameter.OPTIONS_WORD.value |= (1 << 5);
      else
        Parameter.OPTIONS_WORD.value &= ~(1 << 5);
    }
    MAIN.get ().paramControl.saveParameters (MAIN.get ().mainPanel.modemSettingsPanel);
    // After saving, the reset command is stored first and then queued to be written and executed,
    // in that order.
    Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.ResetModemCommand);
    MAIN.get().comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
    MAIN.get().comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
  }
  
  @Override
  public void update (boolean res)
  {
    super.update (res);
    // The checkbox refresh is handed to Common.runOnEDT rather than done directly in update.
    Runnable r = new Runnable ()
    {
      @Override
      public void run ()
      {
        chk.setSelected (getOptBit (5));
      }
    };
    Common.runOnEDT (r);
  }
  
}
