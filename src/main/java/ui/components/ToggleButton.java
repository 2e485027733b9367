/*
 * Action-driven toggle button four pixels taller than MAIN.dimH.
 */
package ui.components;

import ctrl.MAIN;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JToggleButton;

public class ToggleButton extends JToggleButton {
  private boolean autoEnable = true;
  
  public ToggleButton(Action action) {
    super(action);
    setPreferredSize(new Dimension (getPreferredSize().width, MAIN.dimH+4));
  }
  
  public void update(boolean valid) {
    // Once disableAutoEnable is called, the button stays enabled whatever valid is.
    setEnabled (autoEnable ? valid : true);
    setState();
  }
  
  public void disableAutoEnable() {
    autoEnable = false;
  }
  
  /**
   * Empty hook run after each update, for subclasses to override.
   */
  public void setState() {}
}
