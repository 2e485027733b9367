/*
 * Panel with a single combo box for the EOL resistor setting stored in ADC_LVL_EOL_RESISTORS_H_W,
 * shown only when MAIN.isCA is set. The combo works with list indices while the parameter holds
 * resistor values, so two hooks translate between them.
 */
package ui;

import ctrl.MAIN;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rep.Parameter;
import rep.Resistors;

import ui.components.AbstractParamPanel;
import ui.components.ParamComboBox;
import ui.components.SubBox;

import util.Common;

public class TriggerLevelsPanel extends AbstractParamPanel
{
  ParamComboBox <Resistors> cmbResistors;

  public TriggerLevelsPanel (final MAIN main, final boolean editable)
  {
    super (new BorderLayout ());
    
    setBorder (Common.createDefaultBorder ("Rezystory "));

    JPanel p;
    add (p = new JPanel (new GridLayout (0, 1, 5, 16)), BorderLayout.NORTH);
    
    final SubBox sb = new SubBox (p);

    cmbResistors = new ParamComboBox <Resistors> (Resistors.getValues (editable), Parameter.ADC_LVL_EOL_RESISTORS_H_W)
    {
      @Override
      public long preUpdate(long v)
      {
        // Turns the device value into a list index through Resistors.getIdx.
        return Resistors.getIdx(v);
      }
      
      @Override
      public long preSet(long v)
      {
        // Turns a list index back into a value. It indexes the full getValues(true) list,
        // whichever list the combo was built from.
        return Resistors.getValues (true)[(int) v].value;
      }
    };
    
    if (!editable)
      Common.removeButtonFromCmb (cmbResistors);
    
    // Without MAIN.isCA the combo is still built but is never added to the panel.
    if (MAIN.isCA)
    {
      sb.add (new JLabel ("Rezystory EOL/2EOL:"), cmbResistors);
      cmbResistors.setEnabled (editable);
    }
    
    if (!editable)
      Common.setEditableForAllTextFields (false, this);
    
    sb.minW (40).sort ();
  }

  @Override
  public void setParams()
  {
    super.setParams ();
  }
  
}
// END OF TriggerLevelsPanel
