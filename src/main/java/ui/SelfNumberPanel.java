/*
 * Shows the modem's own-number state as read-only fields and offers two buttons that change it.
 * Six fields each decode one bit (17 to 22) of the SYS_FLAGS parameter into text, one shows
 * MODEM_PHONE_ID and one shows MY_NUMBER_SETTINGS, and each field formats its value in an
 * overridden setText. The number button stays disabled until the ICCID field sees bit 22 set, and
 * the mode button is enabled once a mode value parses. Both buttons first check the connection,
 * then store the new value in a Parameter and queue write tasks on the communication engine.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.BitSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ParamTextField;

import util.Common;

public class SelfNumberPanel extends AbstractParamPanel
{
  final MAIN           main;
  final boolean        editable;

  private ParamTextField selfNumberPtf, hasIdPtf,           
                         serverIdNumWaitingPtf, selfIdNumberWaitingPtf, manualModePtf, 
                         selfIdToSendPtf, ccidStatePtf, verifyModePtf;
  private JButton verifyModeButton, saveButton;
  
  public SelfNumberPanel (MAIN main, boolean editable)
  {
    super (new BorderLayout());
    this.main = main;
    this.editable = editable;

    JPanel cont = new JPanel (new BorderLayout());
    
    // Fields and buttons must exist before the layout code below adds them, so they are built
    // first.
    initParamTextFieldsAndButtons();
    
    add (cont, BorderLayout.NORTH);
    // Two-column grid in which each row is a right-aligned label followed by its value component,
    // so components must be added in label-then-value pairs.
    JPanel a = new JPanel (new GridLayout (0, 2, 5, 6));
    cont.add(a, BorderLayout.WEST);
    a.setBorder (Common.createDefaultBorder ("Informacje o numerze w\u0142asnym"));
    
    a.add(new JLabel("Numer w\u0142asny:",JLabel.RIGHT));
    // The number field and its change button share one grid cell, with the field stretching in the
    // centre and the button at its right.
    JPanel forNumberWithButton =new JPanel(new BorderLayout());
    forNumberWithButton.add(selfNumberPtf,BorderLayout.CENTER);
    forNumberWithButton.add(saveButton,BorderLayout.EAST);
    a.add(forNumberWithButton);
    a.add(new JLabel("Status numeru w\u0142asnego:",JLabel.RIGHT));
    a.add(hasIdPtf);
    a.add(new JLabel("Flaga wys\u0142ania sms na serwer:",JLabel.RIGHT));
    a.add(serverIdNumWaitingPtf);
    a.add(new JLabel("SMS weryfikuj\u0105cy numer w\u0142asny:",JLabel.RIGHT));
    a.add(selfIdNumberWaitingPtf);
    a.add(new JLabel("Tryb r\u0119czny:",JLabel.RIGHT));
    a.add(manualModePtf);
    a.add(new JLabel("SMS weryfikuj\u0105cy oczekuje:",JLabel.RIGHT));
    a.add(selfIdToSendPtf);
    a.add(new JLabel("Status ICCID karty SIM:",JLabel.RIGHT));
    a.add(ccidStatePtf);

    a.add(new JLabel("Tryb weryfikacji numeru: ",JLabel.RIGHT));
    JPanel verifyField = new JPanel(new BorderLayout());
    verifyField.add(verifyModePtf,BorderLayout.CENTER);
    verifyField.add(verifyModeButton,BorderLayout.EAST);
    a.add(verifyField);
    
    // Every text field in the grid is made read-only, so values change only through the two
    // buttons.
    Common.setEditableForAllTextFields (false, a);
    // Runs after all fields are placed, because it walks the component tree and fixes every
    // ParamTextField at 200 pixels wide.
    setTestBoxWidth(this, 200);
    int height = (int) verifyModePtf.getPreferredSize().getHeight();
    // These two narrower widths are set after setTestBoxWidth so its 200-pixel setting does not
    // overwrite them; the height is kept from the field's own preferred size.
    verifyModePtf.setPreferredSize(new Dimension(100,height));
    selfNumberPtf.setPreferredSize(new Dimension(100,height));
  }

  /**
   * Asks for a new own number, checks it and queues it for writing to the device. Cancelling the
   * input dialog returns null and ends the method with nothing changed.
   */
  private void saveButtonClicked ()
  {
    if (!MAIN.get().isConnected())
    {
      JOptionPane.showMessageDialog (MAIN.frame, 
          "Brak po\u0142\u0105czenia z urz\u0105dzeniem", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    String ss =  JOptionPane.showInputDialog (MAIN.frame, "Wpisz numer", "Wpisz numer", JOptionPane.PLAIN_MESSAGE);
    if (ss == null) return;    

    try
    {
      // Only checks that the text parses as an int, and the parsed value is discarded. Any 9-digit
      // number fits in an int, so the length check below decides the rest.
      Integer.parseInt(ss);
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(null, 
          "Numer powinien sk\u0142ada\u0107 si\u0119 z 9 cyfr", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Example: 12345678 parses as an int but has 8 characters, so it is rejected here.
    if (ss.length() != 9)
    {
      JOptionPane.showMessageDialog(null, 
          "Z\u0142a d\u0142ugo\u015b\u0107 numeru, numer powinien mie\u0107 9 cyfr", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // The parameter is set before queuing so that the WRITE_OWN_NUMBER task finds the new number
    // in MODEM_PHONE_ID.
    Parameter.MODEM_PHONE_ID.setStringParam (ss);
    MAIN.getComEngine().queueTask(TaskId.WRITE_OWN_NUMBER);
  }
  
  /**
   * Creates every field and button. Each field overrides setText to turn raw numeric text into a
   * status string, and any parse failure shows --.
   */
  private void initParamTextFieldsAndButtons ()
  {
    ccidStatePtf = new ParamTextField(Parameter.SYS_FLAGS)
    {
      @Override
      public void setText(String text) 
      {
        try
        {
          // BitSet.valueOf on a one-element long array maps bit i of the value to index i. For a
          // value of 4194304 (1 << 22), bit 22 is set.
          long value = Long.parseLong(text);
          BitSet bitset = BitSet.valueOf(new long[]{value});
          if (bitset.get(22))
          {
            // This field also gates the number button, so the number can be changed only while bit
            // 22 was set in the last SYS_FLAGS value shown.
            saveButton.setEnabled(true);
            super.setText("ICCID odczytany");
          }
          else 
          {
            saveButton.setEnabled(false);
            super.setText("ICCID nie odczytany");
          }
        }
        catch (Exception e)
        {
          super.setText("--");
        }        
      }
    };
    
    verifyModePtf = new ParamTextField(Parameter.MY_NUMBER_SETTINGS) 
    {
      @Override
      public void setText(String text) 
      {
        try
        {
            long value = Long.parseLong(text);
            // Only 0 and 1 produce text. Any other parsed value leaves the previous text in place,
            // yet the button is still enabled.
            if(value ==1)
                super.setText("weryfikacja w\u0142\u0105czona");
            if(value ==0)
                super.setText("bez weryfikacji");
            verifyModeButton.setEnabled(true);
        }
        catch (Exception e)
        {
          super.setText("--");
        }
      }
        
    };
    
    verifyModeButton = new JButton("Zmie\u0144");
    verifyModeButton.setName("doNotTouch");
    verifyModeButton.setEnabled(false);
    verifyModeButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
          if (!MAIN.get().isConnected())
          {
            JOptionPane.showMessageDialog (MAIN.frame, 
                "Brak po\u0142\u0105czenia z urz\u0105dzeniem", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
            return;
          }
          int result = JOptionPane.showConfirmDialog(MAIN.frame,
                                 "Czy na pewno chcesz zmieni\u0107 tryb weryfikacji numeru w\u0142asnego?", 
                                 "Zmiana trybu weryfikacji numeru w\u0142asnego", JOptionPane.YES_NO_OPTION);
          if (result == JOptionPane.YES_OPTION)
          {         
            // Flips 0 to 1 and 1 to 0. Any other value is left as it is, and both tasks are queued
            // in every case.
            long val = Parameter.MY_NUMBER_SETTINGS.getValue();
            if(val==0)
                Parameter.MY_NUMBER_SETTINGS.setValue(1L);
            else if (val==1)
                Parameter.MY_NUMBER_SETTINGS.setValue(0L);
            //wysyłamy do urządzenia, zapisujemy parametry w flash
            MAIN.getComEngine().queueTask(TaskId.WRITE_OWN_NUMBER_SETTINGS);    
            // Queued after the write task, so the save comes after it in the queue.
            MAIN.getComEngine().queueTask(TaskId.SAVE_SETTINGS);
          }
      }
    });
    
    saveButton = new JButton("Zmie\u0144");
    saveButton.setName("doNotTouch");
    saveButton.setEnabled(false);
    saveButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
          saveButtonClicked();        
      }
    });
    
    // Both buttons keep their natural width but are forced to 19 pixels high.
    int width = (int)verifyModeButton.getPreferredSize().getWidth();
    verifyModeButton.setPreferredSize(new Dimension(width,19));
    saveButton.setPreferredSize(new Dimension((int)saveButton.getPreferredSize().getWidth(),19));
    selfNumberPtf = new ParamTextField(Parameter.MODEM_PHONE_ID)
    {
      @Override
      public void setText(String text)
      {
        // An empty number is shown as BRAK instead of a blank field.
        if (text.length() == 0)
          super.setText ("BRAK");
        else
          super.setText (text);
      }
    };
    // This field and the four after it all parse SYS_FLAGS the same way and test one bit each: 17
    // here, then 18, 19, 20 and 21.
    hasIdPtf = new ParamTextField(Parameter.SYS_FLAGS)
    {
      @Override
      public void setText(String text) 
      {
        try
        {
          long value = Long.parseLong(text);
          BitSet bitset = BitSet.valueOf(new long[]{value});
          if (bitset.get(17))
            super.setText ("Skonfigurowany i zweryfikowany");
          else
            super.setText ("brak numeru w\u0142asnego");
        }
        catch (Exception e)
        {
          super.setText("--");
        }        
      }
    };
    
    serverIdNumWaitingPtf = new ParamTextField(Parameter.SYS_FLAGS)
    {
      @Override
      public void setText(String text) 
      {
        try
        {
          long value = Long.parseLong(text);
          BitSet bitset = BitSet.valueOf(new long[]{value});
          if (bitset.get(18))
            super.setText ("aktywna");
          else
            super.setText ("nieaktywna");
        }
        catch (Exception e)
        {
          super.setText("--");
        }        
      }  
    };
    
    selfIdNumberWaitingPtf = new ParamTextField(Parameter.SYS_FLAGS)
    {
      @Override
      public void setText(String text) 
      {
        try
        {
          long value = Long.parseLong(text);
          BitSet bitset = BitSet.valueOf(new long[]{value});
          if (bitset.get(19))
            super.setText ("wys\u0142any - oczekiwanie na odp");
          else
            super.setText ("niewys\u0142any");
        }
        catch (Exception e)
        {
          super.setText("--");
        }        
      }
    };
    
    manualModePtf = new ParamTextField(Parameter.SYS_FLAGS)
    {
      @Override
      public void setText(String text)
      {
        try
        {
          long value = Long.parseLong(text);
          BitSet bitset = BitSet.valueOf(new long[]{value});
          if(bitset.get(20))
            super.setText("aktywny");
          else
            super.setText ("nieaktywny");
        }
        catch (Exception e)
        {
          super.setText("--");
        }        
      }
    };
    
    selfIdToSendPtf = new ParamTextField(Parameter.SYS_FLAGS)
    {
      @Override
      public void setText(String text)
      {
        try
        {
          long value = Long.parseLong(text);
          BitSet bitset = BitSet.valueOf(new long[]{value});
          if (bitset.get(21))
            super.setText ("oczekiwanie na reset modemu");
          else
            super.setText ("nie oczekuje");
        }
        catch (Exception e)
        {
          super.setText("--");
        }                
      }
    };
  }    

  /**
   * Walks the container tree depth-first. Each ParamTextField gets preferred, minimum and maximum
   * width minTestLength with its own preferred height, and any other Container is searched
   * recursively. The method does not descend into a ParamTextField.
   */
  private static void setTestBoxWidth(Container cont, int minTestLength)
  {
    for (Component comp : cont.getComponents())
    {
      if (comp instanceof ParamTextField)
      {
        int height = (int)((ParamTextField) comp).getPreferredSize().getHeight(); 
        comp.setSize(minTestLength, height);
        int width = minTestLength;
        
        ((ParamTextField) comp).setPreferredSize(new Dimension(width, height));
        ((ParamTextField) comp).setMinimumSize(new Dimension(width, height));
        ((ParamTextField) comp).setMaximumSize(new Dimension(width, height));
      }
      else if (comp instanceof Container)
        setTestBoxWidth((Container) comp, minTestLength);
    }  
  }
  
}
// END OF SelfNumberPanel
