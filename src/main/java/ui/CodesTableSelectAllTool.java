/*
 * Shows a popup when the header of a codes table is clicked over a column whose first-row value is
 * a Boolean. The popup's two items set that column's cell in every row to true or to false. The
 * listener registers itself on the table header in its constructor.
 */
package ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CodesTableSelectAllTool implements MouseListener {

	CodesTablePanel.CodesTable codesTable;

	public CodesTableSelectAllTool(final CodesTablePanel.CodesTable codesTable) {
		this.codesTable = codesTable;
		this.codesTable.getTableHeader().addMouseListener(this);
	}

	//mouseListener
	public void mouseClicked(final MouseEvent evt) {

		// An empty table gets no popup, and this also keeps the row-0 lookup below in range.
		if(codesTable.getRowCount()<1)
			return;
		final int column = codesTable.columnAtPoint(evt.getPoint());
		// columnAtPoint gives -1 outside every column; only row 0 is checked, so the column's type
		// is inferred from its first cell.
		if(column < 0 || !(codesTable.getValueAt(0, column) instanceof Boolean))
			return;

		// A fresh menu is built per click so its listeners capture this click's column index.
		PopupMenu menu = new PopupMenu(column);

		menu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	public void mouseEntered(final MouseEvent evt) {
	}

	public void mouseExited(final MouseEvent evt) {
	}

	public void mousePressed(final MouseEvent evt) {
	}

	public void mouseReleased(final MouseEvent evt) {
	}

	private class PopupMenu extends JPopupMenu {
		JMenuItem selectItem;
		JMenuItem deselectItem;

		public PopupMenu(final int column) {

			// menu items
			add(selectItem = new JMenuItem("zaznacz całą kolumnę"));
			add(deselectItem = new JMenuItem("odznacz całą kolumnę"));



			// Action listener for selectItem.
			selectItem.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// Row and column are view indices; the row count is re-read on each pass.
					for(int i = 0; i < codesTable.getRowCount(); i++)
						codesTable.setValueAt(true, i, column);
				}
			});

			// Action listener for deselectItem.
			deselectItem.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					for(int i = 0; i < codesTable.getRowCount(); i++)
						codesTable.setValueAt(false, i, column);
				}
			});
		}
	}

}
