/*
 * Shows the records from Database in a read-only, single-row-selection Swing table, in the reverse
 * of the order Database returns them. The model reads every cell straight from recordList, which
 * reload replaces; the renderer colours cells from that same list and from relatedRecordList.
 * Pressing a row rebuilds relatedRecordList from report records that point at the same alarm
 * record, then repaints every cell so those rows turn cyan. Tooltips with system state appear only
 * when MAIN.fullControl is set.
 */
package ui;

import codes.Event;

import ctrl.MAIN;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import rep.Database;
import rep.Record;
import rep.RecordReport;

import util.Common;
import util.XPrintF;

public class RecordTable extends JTable {
	static final String columnNames[] = { "Indeks", "Czas lokalny", "Typ",
			"Informacje", "Czas UTC", "CRC", "Adres" };
	/**
	 * One preferred width per column, in columnNames order; the constructor loops over this
	 * array's length, so it must not have more entries than there are columns.
	 */
	static final int[] tableColWidths = { 20, 120, 150, 360, 120, 90, 70 };
	static final Font tableFont = new java.awt.Font( "SansSerif", Font.PLAIN, 11 );

	public class MyTableCellRenderer extends DefaultTableCellRenderer implements
			TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// DefaultTableCellRenderer stores the last background it was given as its unselected
			// background, so clearing it here stops a colour set for an earlier cell from carrying
			// over to this one.
			setBackground( null );
			super.getTableCellRendererComponent( table, value, isSelected,
					hasFocus, row, column );
			setText( String.valueOf( value ) );
			// Indexes recordList by the view row, which only matches while no row sorter is
			// installed.
			Record r = recordList.get( row );
			
			Event.Id rid = Event.Id.get( r.key );
			if ( rid != null && rid == Event.Id.Reset_systemu && !isSelected ) {
				setBackground( Common.colorRedCellBackground );
			}

			if ( !r.crcOk() && column == 5 )
				setBackground( Color.RED );

			// Checked last so it wins: a related record with a bad CRC shows cyan in column 5, not
			// red.
			if ( relatedRecordList.contains( r ) )
				setBackground( Color.CYAN );

			return this;
		}

	}

	class RecordTableModel extends AbstractTableModel
	{

		public RecordTableModel() {
		}

		@Override
		public String getColumnName( int col ) {
			return columnNames[ col ].toString();
		}

		@Override
		public int getRowCount() {
			return recordList.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public boolean isCellEditable( int row, int col ) {
			return false;
		}

		@Override
		public Object getValueAt( int row, int col ) {
			Record r = recordList.get( row );
			if ( r == null )
				return null;
			switch ( col ) {
			case 0:
				return r.getIndex();
			case 1:
				return r.getTimestamp();
			case 2:
				return r.getEvent();
			case 3:
				return r.getInfo();
			case 4:
				return r.getUtcTimestamp();
			case 5:
				return r.crcCaption();
			case 6:
				return r.getAddress();
			}
			return null;
		}

		@Override
		public void setValueAt( Object value, int row, int col ) {
		}

	}

	/**
	 * Rebuilt on each mouse press and read by the renderer for every cell.
	 */
	private List<Record> relatedRecordList = Collections.synchronizedList( new ArrayList<Record>() );
	List<Record> recordList = new ArrayList<Record>();

	public RecordTable() {
		super();
		setModel( new RecordTableModel() );
		setFillsViewportHeight( true );
		setRowHeight( 20 );

		for ( int i = 0; i < tableColWidths.length; i++ )
			getColumnModel().getColumn( i ).setPreferredWidth(
					tableColWidths[ i ] );

		setColumnSelectionAllowed( false );

		setRowSelectionAllowed( true );
		setShowVerticalLines( true );
		setShowHorizontalLines( false );
		addMouseListener( new TableMouseListener() );
		getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION );
		getTableHeader().setFont( tableFont );

		Enumeration<TableColumn> columns = getColumnModel().getColumns();
		while ( columns.hasMoreElements() ) {
			TableColumn tc = columns.nextElement();
			tc.setCellRenderer( new MyTableCellRenderer() );
		}
	}
	
	/**
	 * Keeps the selection across a reload by remembering the selected record's address and
	 * selecting the matching row in the new list; if several rows match, the last one ends up
	 * selected.
	 */
	public void reload() {
		int i = getSelectedRow();
		Record r = null;
		if ( i >= 0 )
			r = recordList.get( i );
		recordList = Database.getRecordList();
		Collections.reverse( recordList );
		( (AbstractTableModel) getModel() ).fireTableDataChanged();
		if ( r != null ) {
			for ( i = 0; i < recordList.size(); i++ ) {
				if ( recordList.get( i ).address == r.address )
					setRowSelectionInterval( i, i );
			}
		}
	}

	// Highlights the records related to the clicked one
	class TableMouseListener extends MouseAdapter {
		@Override
		public void mousePressed( MouseEvent e ) {
			// An empty list has no row to resolve, so the press is ignored.
			if(recordList.size()==0) return;
			int tRow = rowAtPoint( e.getPoint() );
			if ( tRow < 0 )
				return;
			Record r = recordList.get( tRow );
			Record currentRecord = r;

			r.reportRaw( true );
			XPrintF.xprintfn( r.getEvent() + " " + r.getInfo() );

			relatedRecordList.clear();
			// A report resolves to its alarm record, and a record with key 128 or 25 resolves
			// through the address in its data; any other record stays as itself.
			if ( r instanceof RecordReport ) {
				r = Database.LocateAddr( ( (RecordReport) r ).getAlarmAddr() );
			} else if ( r instanceof Record
					&& ( r.key == 128 || r.key == 25 ) ) {
				r = Database.LocateAddr( r.data );
			}
			relatedRecordList.add( r );

			// Adds every report whose alarm address locates the same record as the clicked row
			// resolved to.
			for ( Record r2 : recordList ) {
				if ( r2 instanceof RecordReport ) {
					RecordReport recRep = (RecordReport) r2;
					if ( r == Database.LocateAddr( recRep.getAlarmAddr() ) )
						relatedRecordList.add( r2 );
				}
			}
			// The clicked row is taken out so it keeps the normal selection colour instead of
			// cyan.
			relatedRecordList.remove( currentRecord );
			TableModel tableModel = getModel();
			RecordTableModel rtm = (RecordTableModel) tableModel;
			// Fires an update for every cell, because any row may have entered or left
			// relatedRecordList.
			for ( int r2 = 0; r2 < rtm.getRowCount(); r2++ )
				for ( int c2 = 0; c2 < rtm.getColumnCount(); c2++ )
					rtm.fireTableCellUpdated( r2, c2 );

		}
	}

	@Override
	public String getToolTipText( MouseEvent mouseEvent ) {
		if(!MAIN.fullControl) return null;
		int row = rowAtPoint( mouseEvent.getPoint() );
		// Rejects points outside the rows, which rowAtPoint gives as -1.
		if ( row < 0 || row > recordList.size() - 1 )
			return null;
		Record r = recordList.get( row );
		if ( r == null )
			return null;
		return r.getSystemStateInfo();
	}
}
