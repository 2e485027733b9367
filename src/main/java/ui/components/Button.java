/*
 * A Swing button whose enabled state needs both the normal enable request and a master flag, with
 * preferred height MAIN.dimH+4.
 */
package ui.components;

import ctrl.MAIN;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;

public class Button extends JButton {

	private boolean masterEnable = true;
	
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b && this.masterEnable);
	}
	
	public void setMasterEnabled(boolean en) {
		this.masterEnable = en;
		// Recomputes the enabled state: enables when no Action is set, otherwise follows the
		// Action, always gated by the master flag.
		setEnabled(getAction() == null || getAction().isEnabled());
	}
	
	public Button(Action action) {
		super(action);
		this.setPreferredSize(new Dimension(this.getPreferredSize().width,MAIN.dimH+4));
	}

}
