/*
 * Text field whose disabled text is black, or light gray after setGray(true).
 */
package ui.components;

import java.awt.Color;

import javax.swing.JTextField;

public class TextField extends JTextField {

  public TextField() {
    super();
    setDisabledTextColor(Color.black);
  }
  
  public void setGray(boolean grayOut) {
    setDisabledTextColor(grayOut ? Color.LIGHT_GRAY : Color.BLACK);
  }

}
