package util;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

class CommonClosure5 extends BasicComboBoxUI {
	/** Metoda odpowiedzialna za usuniêcie przyciska na liscie rozsuwanej
*/
@Override
protected JButton createArrowButton()
    {
    	 JButton btn = new JButton()
    	 	{
          	@Override
          	public int	getWidth() {
          		return 0;
          		}
      		};
    
    		return btn;
	}
}
