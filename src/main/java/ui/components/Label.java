/*
 * Thin JLabel subclass whose setMnemonic sets the displayed mnemonic and returns the label, so
 * calls chain.
 */
package ui.components;

import javax.swing.JLabel;

public class Label extends JLabel {

	public Label(String text) {
		super(text);
	}

	public Label(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public Label setMnemonic(int key) {
		super.setDisplayedMnemonic(key);
		return this;
	}

}
