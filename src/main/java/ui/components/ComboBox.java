/*
 * Combo box whose disabled items stay drawn in the box's own foreground colour. setGray switches
 * that colour between light gray and black.
 */
package ui.components;

import java.awt.Color;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {

	public ComboBox(Vector<E> items) {
		super(items);
		keepDisabledTextReadable();
	}

	public ComboBox(E[] items) {
		super(items);
		keepDisabledTextReadable();
	}

	/** Tekst nieaktywnej listy rysowany kolorem listy, jak w TextField */
	private void keepDisabledTextReadable() {
		setRenderer(new DefaultListCellRenderer() {
			// When the box is disabled, the colour the renderer is given is replaced with the
			// box's foreground, so setGray still decides how the text looks.
			@Override public void setForeground(Color color) {
				super.setForeground(ComboBox.this.isEnabled() ? color : ComboBox.this.getForeground());
			}
		});
	}

	public void setGray(boolean grayOut) {
		setForeground(grayOut ? Color.LIGHT_GRAY : Color.BLACK);
	}
}
