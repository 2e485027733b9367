package util;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

class NoArrowComboBoxUI extends BasicComboBoxUI {
	/** Metoda odpowiedzialna za usunięcie przyciska na liscie rozsuwanej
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
