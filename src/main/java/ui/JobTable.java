/*
 * Shows the tasks of one ParamControl.Job as a read-only two-column table of task name and state,
 * and colors each cell by the task's response state. The model and the renderer both read
 * job.getTasks() by row index, so the job's task list is the state they share. reload() makes the
 * table re-read its cells after task states change, and a mouse press prints the full details of
 * the clicked task.
 */
package ui;

import ctrl.tasks.ComTask;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import rep.ParamControl;

import util.Common;
import util.XPrintF;

public class JobTable extends JTable {
	static final String[] columnNames = {"Zadanie","Stan"};
	static final int[] COLUMN_WIDTHS = {200,100};
	static final int COLUMNS = COLUMN_WIDTHS.length;
	static final Font tableFont = new Font("SansSerif",Font.PLAIN,11);
	
	/**
	 * Must be set before the model is built, because the JobTableModel constructor reads it.
	 */
	ParamControl.Job job;
	class JobTableModel extends AbstractTableModel {
		final int cols = COLUMNS;
		final int rows;
		JobTableModel() {
			// The row count is taken once, here; reload() re-reads the cell values for this many
			// rows without counting the job's tasks again.
			rows = job.getTasks().size();
		}
		@Override
		public String getColumnName(int col) {
			return columnNames[col].toString();
		}
		@Override
		public int getRowCount() { return rows;	}
		@Override
		public int getColumnCount() { return cols; }
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
		@Override
		public Object getValueAt(int rowIndex, int colIndex) {
			ComTask task = job.getTasks().get(rowIndex);
			switch (colIndex) {
				case 0: return task.getId().getName();
				case 1: return task.getState();
			}
			return null;
		}
		@Override
		public void setValueAt(Object value, int row, int col) { }
    }
	
	private static final Border BORDER_MARGIN = BorderFactory.createEmptyBorder(0,4,0,4);
	class CustomTableCellRenderer implements TableCellRenderer {
		JLabel lbl;
		Color bckColor;
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// This is reset on every call because one label is reused for every cell of its
			// column, so a green or red cell's color would otherwise carry into the next cell
			// painted.
			bckColor = Color.WHITE;
			
			if (lbl==null) {
				lbl = new JLabel();
				lbl.setOpaque(true);
				lbl.setBorder(BORDER_MARGIN);
			}
			ComTask task = job.getTasks().get(row);
			ComTask.State state = task.getState();
			if (column==0) lbl.setText(task.getName());
			else lbl.setText(state.getName());
			
			// RESP_OK gives green, RESP_ERROR or RESP_TIMEOUT gives red, and any other state stays
			// white.
			if (state==ComTask.State.RESP_OK) bckColor = Common.colorGreenBackground; 
			else if (state==ComTask.State.RESP_ERROR || state==ComTask.State.RESP_TIMEOUT) bckColor = Common.colorRedBackground;
			lbl.setBackground(bckColor);
			// setToolTipText is called on the enclosing table, not on the label, and gets this
			// row's short task summary.
			setToolTipText(task.toString(false));
			return lbl;
		}
	}
	class TableMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			int row = rowAtPoint(e.getPoint());
			// click below the last row
			if (row < 0) return;
			ComTask task = job.getTasks().get(row);
			XPrintF.xprintfn("TASK INFO: %s",task.toString(true,true));
		}
	}
	public JobTable (ParamControl.Job job) {
		super();
		this.job = job;
		
        setModel(new JobTableModel());
        setFillsViewportHeight(true);
        setRowHeight(20);
        
		// Each column gets its own renderer instance, so each column keeps its own reused label.
		for (int i=0;i<COLUMNS;i++) {
			getColumnModel().getColumn(i).setPreferredWidth(COLUMN_WIDTHS[i]);
			getColumnModel().getColumn(i).setCellRenderer(new CustomTableCellRenderer());
		}
		this.setColumnSelectionAllowed(false);
		this.setRowSelectionAllowed(true);
		this.setShowVerticalLines(true);
		this.setShowHorizontalLines(true);
		addMouseListener(new TableMouseListener());
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		this.getTableHeader().setFont(tableFont);
		
	}
	
	public void reload() {
		((AbstractTableModel)getModel()).fireTableDataChanged();
	}
	
}
