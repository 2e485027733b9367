/*
 * Shows the device's event-code table in Swing, one row per event whose isTrx() holds, with its
 * base and user codes and its channel-enable flags. In read-only mode the model reads
 * MAIN.device.getEvents() directly, and the panel adds a status label and a bar of CodesAction
 * buttons. In editable mode the panel is placed in a GenericParamEditDialog and works on copies of
 * the events. Cell edits are written into those copies by focus listeners, and setParams hands the
 * copied list to the device. The static CodesAction instances run device, file and reset
 * operations, then call updateInfo on the main panel's codesPanel so its row maps are rebuilt on
 * the event thread.
 */
package ui;

import codes.Channel;
import codes.CodesIO;
import codes.Event;

import ctrl.MAIN;
import ctrl.tasks.ComCodesTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ui.components.AbstractParamPanel;
import ui.components.Button;
import ui.components.CodesTablePanelInfo;
import ui.components.GenericParamEditDialog;
import ui.components.TextField;

import util.Common;
import util.XPrintF;

/**
 * A parameter panel with two modes chosen by the constructor flag; setParams and update are the
 * AbstractParamPanel hooks that commit the edits and refresh the view.
 */
@SuppressWarnings("serial")
public class CodesTablePanel extends AbstractParamPanel {

	/**
	 * Status of the table's content, passed to txtInfo through setStatusText; toString returns the
	 * Polish display text rather than the constant name.
	 */
	public static enum TableStatus {
		READED_FROM_DEVICE("Odczytane z urządzenia"),
		SAVED_TO_DEVICE("Zapisane do urządzenia"),
		READED_FROM_FILE("Odczytane z pliku"),
		SAVED_TO_FILE("Zapisane do pliku"),
		TERMINAL_DEFAULT("Domyślne terminala"),
		TERMINAL_NO("Nie odczytane");
		
		private String name;
		
		private TableStatus(String name) { this.name = name; }
		public String toString() {return name;}
	}
	
	/**
	 * Static, so setStatusText can be called without a panel instance; only read-only panels add
	 * it to their layout.
	 */
	public static CodesTablePanelInfo txtInfo = new CodesTablePanelInfo();
	
	/**
	 * Read by the model's populateMap, isCellEditable and setValueAt, and by the editor's text
	 * fields, so it must be set before the table is built.
	 */
	private final boolean editable;
	
	private static final int W=50; 
	private static final int BUTTON_STRUT=5;
	/**
	 * Preferred widths in column-index order (10 entries); they must stay aligned with
	 * TABLE_COL_NAMES and the COL_ constants, because the constructor loops over TABLE_COLS while
	 * the model's column count comes from the names array.
	 */
	private static final int TABLE_COL_WIDTHS[] = {12, 250, W, 200, W, W, W, W, W, W};
	private static final int TABLE_COLS = TABLE_COL_WIDTHS.length;
	private static final String TABLE_COL_NAMES[] = {
		"Lp",
		"<html>Nazwa<br>zdarzenia<html>", 
		"<html>Kod<br>do Bazy<html>",
		"<html>SMS<br>do użytk.<html>",
		"Włączony",
		"<html>GPRS<br>baza<html>",
		"<html>SMS<br>baza<html>",
		"<html>SMS<br>gr.u.1<html>",
		"<html>SMS<br>gr.u.2<html>",
		"<html>SMS<br>gr.u.3<html>"
	};
	
	/**
	 * Columns 0 to 3 hold strings and 4 to 9 hold Booleans; the renderer splits on COL_EN_MASTER
	 * and the editor on COL_CODE_USRS, so this ordering must be kept.
	 */
	private static final int COL_LP = 0;
	private static final int COL_EVNT_NAME = 1;
	private static final int COL_CODE_BASE = 2;
	private static final int COL_CODE_USRS = 3;
	private static final int COL_EN_MASTER = 4;
	private static final int COL_EN_BASE_GPRS = 5;
	private static final int COL_EN_BASE_SMS = 6;
	private static final int COL_EN_USRS_G1_SMS = 7;
	private static final int COL_EN_USRS_G2_SMS = 8;
	private static final int COL_EN_USRS_G3_SMS = 9;
	
	private static final Color GRID_COLOR = new Color(139,139,139); // szare 
	
	private static final Color BK_COLOR = Color.WHITE;
	private static final Color SEL_BK_COLOR = new Color( 139,223,204 );
	
	private static final int PARENT_ROW_HEIGHT = 20;

	private static final Font TABLE_FONT = new Font("SansSerif", Font.PLAIN, 11);
	
	private static final Border BORDER_EMPTY = BorderFactory.createEmptyBorder();
	private static final Border BORDER_MARGIN = BorderFactory.createEmptyBorder(0,4,0,4); 
	
	
	private CodesTable table;
	
	/**
	 * Filled in both modes, but the model reads it only when editable; setParams hands this list
	 * to the device.
	 */
	private List<Event> localCopyOfEventList;
	
	final CodesTablePanel codesTablePanelReference = this;
	
	@Override
	public Dimension getPreferredSize() {
		return new java.awt.Dimension(900, 300);
	}
	
	public class CodesTable extends JTable {
		
		class CodesTableModel extends AbstractTableModel {
			
			/**
			 * Counts only isTrx events, so it can be smaller than the device's event list.
			 */
			private int totalRows;
			
			/**
			 * The two maps are kept in step and map a table row to the event's position among
			 * isTrx events only; for example the list [A trx, B not trx, C trx] gives rows 0→A and
			 * 1→C.
			 */
			private Map<Integer, Event> rowToEventMap = new HashMap<Integer, Event>();
			private Map<Event, Integer> eventToRowMap = new HashMap<Event, Integer>();
			
			
			/**
			 * Must run again whenever the source list is replaced, because the rows keep pointing
			 * at the old Event objects; updateInfo calls it before firing a data change. Read-only
			 * mode fetches the device's list afresh on each call.
			 */
			public void populateMap() {
				rowToEventMap.clear();
				eventToRowMap.clear();
				totalRows=0;
				List<Event> eventList;
				if(editable) {
					eventList = localCopyOfEventList;
				} else {
					eventList = MAIN.device.getEvents();
				}
				for(Event e : eventList) {
					if(!e.isTrx()) continue;
					rowToEventMap.put(totalRows, e);
					eventToRowMap.put(e, totalRows);
					totalRows++;
				}
				
			}
			
			// konstruktor
			public CodesTableModel() {				
				populateMap();				
			}
			
			/**
			 * Returns null for any row outside 0..totalRows-1; getValueAt, setValueAt and the
			 * editor all check for this.
			 */
			public Event getRowEvent(int row) {
				Event e = rowToEventMap.get(row);
				return e;
			}
			
			/**
			 * Returns null rather than a row when the event is not an isTrx event of the current
			 * map.
			 */
			public Integer getEventRow(Event e) {
				return eventToRowMap.get(e);
			}
			
			
			// nazwa kolumny
			public String getColumnName(int col) {
				return TABLE_COL_NAMES[col];
			}
			
			// liczba wierszy, kolumn
			@Override
			public int getRowCount() {
				return totalRows;
			}
			
			@Override
			public int getColumnCount() {
				return TABLE_COL_NAMES.length; 
			}
			
			@Override
			public boolean isCellEditable(int row, int col) {
				// Lp and the event name can never be edited; columns 2 to 9 can be edited only in
				// editable mode.
				if(col > COL_EVNT_NAME && editable) return true;
				return false;
			}
			
			// wartosci dla kolumny, wiersza
			@Override public Object getValueAt(int row, int col) {
				Event e = getRowEvent(row);
				if(e==null) return null;
				switch (col) {
				case COL_LP  : return ""+(row+1);
				case COL_EVNT_NAME : return ""+e.getPolishName().replaceAll("_", " ");
				case COL_CODE_BASE : return e.getCodeFromPage(Event.BASE_PAGE).getStr();
				case COL_CODE_USRS : return e.getCodeFromPage(Event.USER_PAGE).getStr();
				
				case COL_EN_MASTER : return e.isEnabled();
				case COL_EN_BASE_GPRS: return e.isChEnabled(Channel.BASE_GPRS);
				case COL_EN_BASE_SMS: return e.isChEnabled(Channel.BASE_SMS);
				case COL_EN_USRS_G1_SMS : return e.isChEnabled(Channel.USERG1_SMS);
				case COL_EN_USRS_G2_SMS : return e.isChEnabled(Channel.USERG2_SMS);
				case COL_EN_USRS_G3_SMS : return e.isChEnabled(Channel.USERG3_SMS);
				default : return "internal error";
				}


			}
			
			/**
			 * When JTable stops editing, it passes getCellEditorValue back here; that value is the
			 * model's current value, so this call rewrites what the editor's focus listeners
			 * already stored in the Event.
			 */
			@Override
			public void setValueAt(Object value, int row, int column) {
				if(!editable) return;
				XPrintF.xprintfn("setValueAt(%d, %d)->event=%s", row, column, value.toString());
				
				Event event;
				if((event = ((CodesTableModel)table.getModel()).getRowEvent(row))==null) return;

				// Lp and name are skipped, so only code strings and Boolean flags reach the
				// switch.
				if(column<COL_CODE_BASE) return;
				
				switch (column) {
				case COL_EVNT_NAME : break;
				case COL_CODE_BASE : event.getCodeFromPage(Event.BASE_PAGE).setStr(value.toString()); break;
				case COL_CODE_USRS : event.getCodeFromPage(Event.USER_PAGE).setStr(value.toString()); break;
				
				case COL_EN_MASTER : event.setEnabled((Boolean)value); break;
				case COL_EN_BASE_GPRS: event.setChEnabled(Channel.BASE_GPRS, (Boolean) value); break;
				case COL_EN_BASE_SMS: event.setChEnabled(Channel.BASE_SMS, (Boolean) value); break;
				case COL_EN_USRS_G1_SMS : event.setChEnabled(Channel.USERG1_SMS, (Boolean) value); break;
				case COL_EN_USRS_G2_SMS : event.setChEnabled(Channel.USERG2_SMS, (Boolean) value); break;
				case COL_EN_USRS_G3_SMS : event.setChEnabled(Channel.USERG3_SMS, (Boolean) value); break;
				};
				// Repaints the single changed cell; the row maps are left as they are because no
				// row was added or removed.
				fireTableCellUpdated(row, column);

			}									

		}
		
		/**
		 * Each column gets its own instance, and the components are created lazily and then
		 * reused, so settings made once, such as the header tooltip and Lp's right alignment, stay
		 * specific to that column.
		 */
		class CustomTableCellRenderer implements TableCellRenderer {

			
			JLabel lbl, hlbl;
			TextField txt;
			JCheckBox chk;
			JPanel panel;
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, 
					int row, int column) {

				// header row
				if (row == -1) {

					// The tooltip is chosen only when the label is first created, from the column
					// of that first call; this works because each column has its own header
					// renderer instance.
					if(hlbl == null) {
						hlbl = new JLabel();
						hlbl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(GRID_COLOR, 1), BorderFactory.createEmptyBorder(0, 4, 0, 4)));
						hlbl.setOpaque(true);
						hlbl.setPreferredSize(new Dimension(0, 2*MAIN.dimH));
						
		                switch (column) {
		                
		                case COL_EVNT_NAME: 
		                	hlbl.setToolTipText("Nazwa zdarzenia");
		                	break;
		                
		                case COL_CODE_BASE:
		                	hlbl.setToolTipText("Ten sam kod jest wysyłany do bazy po GPRS i SMSem");
		                	break;

		                case COL_CODE_USRS:
		                	hlbl.setToolTipText("Kod wysyłany SMSem do użytkowników");
		                	break;

		                case COL_EN_MASTER:
		                	hlbl.setToolTipText("Globalne włączenie/wyłączenie wysyłki zdarzenia");
		                	break;
		                	
		                case COL_EN_BASE_GPRS:
		                	hlbl.setToolTipText("Czy wysyłane do bazy przez GPRS");
		                	break;
		                	
		                case COL_EN_BASE_SMS:
		                	hlbl.setToolTipText("Czy wysyłane do bazy przez SMS");
		                	break;
		                	
		                case COL_EN_USRS_G1_SMS:
		                	hlbl.setToolTipText("Czy wysyłane SMSem do 1 grupy użytkowników");
		                	break;
		                	
		                case COL_EN_USRS_G2_SMS:
		                	hlbl.setToolTipText("Czy wysyłane SMSem do 2 grupy użytkowników");
		                	break;
		                	
		                case COL_EN_USRS_G3_SMS:
		                	hlbl.setToolTipText("Czy wysyłane SMSem do 3 grupy użytkowników");
		                	break;

		                default:
						}
					}
					
					hlbl.setText(obj.toString());
					return hlbl;
				}
				
				Color color = isSelected ? SEL_BK_COLOR : BK_COLOR;

				// Columns 0 to 3 are drawn as a text label; only column 0 (Lp) is right-aligned.
				if(column<COL_EN_MASTER) {
					if(lbl==null) {
						lbl = new JLabel();
						lbl.setOpaque(true);
						lbl.setBorder(BORDER_MARGIN);
					}
					if(column < COL_EVNT_NAME) lbl.setHorizontalAlignment(SwingConstants.RIGHT);
					lbl.setText(""+(obj==null?"null":obj.toString()));
					lbl.setBackground(color);
					return lbl;
				}


				// The flag checkbox is wrapped in a panel with a -2 px top and bottom border, and
				// the selection color is applied to both the checkbox and the panel.
				if(chk == null) {
					chk = new JCheckBox();
					chk.setOpaque(true);
					chk.setMargin(new Insets(0,0,0,0));
					chk.setBorder(BorderFactory.createEmptyBorder());
					panel = new JPanel();
					panel.setOpaque(true);
					
					panel.add(chk);
					panel.setBorder(BorderFactory.createEmptyBorder(-2,0,-2,0));
				}
			
				panel.setBackground(color);
				chk.setBackground(color);		
								
				chk.setSelected((Boolean) obj);

				
				return panel;


			}
			
		}
		
		
		/**
		 * Builds a new component for every edit and reads the current value straight from the
		 * Event, ignoring the value JTable passes in. The changes are stored by focus listeners,
		 * not through getCellEditorValue.
		 */
		class CustomTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		    
			private JPanel panel;
			private int row;
			private int column;
			private String str;
			private boolean en;
			
			@Override public Object getCellEditorValue() {
				return getModel().getValueAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
			}
			
			@Override public Component getTableCellEditorComponent(final JTable table, Object obj,	boolean isSelected, final int row, final int column) {
				
				this.column = column; this.row = row;
				Color color = CodesTablePanel.SEL_BK_COLOR;
				
				Event event;
				// Columns 0 and 1, and rows with no event, get no editor component at all.
				if((event = ((CodesTableModel)table.getModel()).getRowEvent(row))==null) return null;
				
				switch (column) {
				case COL_CODE_BASE : str = event.getCodeFromPage(Event.BASE_PAGE).getStr(); break;
				case COL_CODE_USRS : str = event.getCodeFromPage(Event.USER_PAGE).getStr(); break;
				
				case COL_EN_MASTER : en = event.isEnabled(); break;
				case COL_EN_BASE_GPRS: en = event.isChEnabled(Channel.BASE_GPRS); break;
				case COL_EN_BASE_SMS: en = event.isChEnabled(Channel.BASE_SMS); break;
				case COL_EN_USRS_G1_SMS : en = event.isChEnabled(Channel.USERG1_SMS); break;
				case COL_EN_USRS_G2_SMS : en = event.isChEnabled(Channel.USERG2_SMS); break;
				case COL_EN_USRS_G3_SMS : en = event.isChEnabled(Channel.USERG3_SMS); break;
				default: return null;
				};

				
				// Only columns 2 and 3 reach this branch, because columns 0 and 1 already returned
				// null above.
				if(column<=COL_CODE_USRS) {
					
						final TextField txt = new TextField();
						txt.setEditable(editable);
						txt.setEnabled(editable);
						txt.setBorder(BORDER_EMPTY);
						txt.setOpaque(false);
						txt.addFocusListener(new FocusListener() {
							
							@Override
							public void focusLost(FocusEvent e) {
								
								// If validation fails, the listener returns before storing the
								// value and before re-enabling the buttons. For example, a
								// one-character base code "A" shows the error, leaves the old code
								// in place, and keeps every dialog button except "Anuluj"
								// disabled.
								if(column == COL_CODE_BASE) {
									if(txt.getText().length()!=2) {
										JOptionPane.showMessageDialog(MAIN.frame, 
												"Kod do bazy musi składać się z dwóch znaków", 
												"Błąd podczas wprowadzania kodu",
												JOptionPane.ERROR_MESSAGE);
										return;
									}
									event.getCodeFromPage(Event.BASE_PAGE).setStr(txt.getText());
								}
								if(column == COL_CODE_USRS) {
									if(txt.getText().length()==0) {
										JOptionPane.showMessageDialog(MAIN.frame, 
												"Treść sms nie może być pusta",
												"Błąd podczas treści sms",
												JOptionPane.ERROR_MESSAGE);
										return;
									}
									event.getCodeFromPage(Event.USER_PAGE).setStr(txt.getText());
								}
								((AbstractTableModel)table.getModel()).fireTableCellUpdated(row, column);
								setButtonsEnabledExceptCancelButton(getGenericParamEditDialog().getComponents(), true);
								
							}
							@Override public void focusGained(FocusEvent e) {
								// block dialog buttons while a code is being edited
								setButtonsEnabledExceptCancelButton(getGenericParamEditDialog().getComponents(), false);
								
							}
						});
						txt.setText(str);
						txt.setBackground(color);
						// Limits the user SMS to 32 characters and the base code to 2, so the
						// length check on focus loss only has to catch codes that are too short or
						// empty.
						if(column == COL_CODE_USRS) Common.setTextFieldCharsLimit(txt, 32);
						else Common.setTextFieldCharsLimit(txt, 2);

						// This local panel hides the field of the same name; the field is assigned
						// only in the checkbox branch below.
						JPanel panel = new JPanel(new BorderLayout());
						panel.setBackground(SEL_BK_COLOR);

						panel.add(txt, BorderLayout.CENTER);

						return panel;
				}
				
				
				
				JCheckBox chk = new JCheckBox();
				chk.setMargin(new Insets(0,0,0,0));
				chk.setOpaque(true);
				// The new flag is stored only when the checkbox loses focus; the code and name
				// cases in this switch do nothing.
				chk.addFocusListener(new FocusListener() {
					
					@Override
					public void focusLost(FocusEvent e) {
						switch (column) {
						case COL_CODE_BASE : break;
						case COL_CODE_USRS : break;
						case COL_EVNT_NAME : break;
						case COL_EN_MASTER : event.setEnabled(chk.isSelected()); break;
						case COL_EN_BASE_GPRS: event.setChEnabled(Channel.BASE_GPRS, chk.isSelected()); break;
						case COL_EN_BASE_SMS: event.setChEnabled(Channel.BASE_SMS, chk.isSelected()); break;
						case COL_EN_USRS_G1_SMS : event.setChEnabled(Channel.USERG1_SMS, chk.isSelected()); break;
						case COL_EN_USRS_G2_SMS : event.setChEnabled(Channel.USERG2_SMS, chk.isSelected()); break;
						case COL_EN_USRS_G3_SMS : event.setChEnabled(Channel.USERG3_SMS, chk.isSelected()); break;
						};
						((AbstractTableModel)table.getModel()).fireTableCellUpdated(row, column);
					}
					
					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				panel = new JPanel();
				panel.setOpaque(true);
				panel.add(chk);
				panel.setBorder(BorderFactory.createEmptyBorder(-2,0,-2,0));
				panel.setBackground(color);
				chk.setBackground(color);
				
					
				chk.setSelected(en);
				
				return panel;
				
			}
			
		}
		

		/**
		 * The model is set first so the column model has its ten columns before the width and
		 * renderer loops run; each column gets fresh renderer, editor and header-renderer objects.
		 */
		CodesTable()
		{
			this.setModel(new CodesTableModel());
			this.setFillsViewportHeight(true);
			this.setRowHeight(PARENT_ROW_HEIGHT);
			for(int i=0; i<TABLE_COLS; i++) {
				this.getColumnModel().getColumn(i).setPreferredWidth(TABLE_COL_WIDTHS[i]);				
			}
			for(int i=0; i<TABLE_COLS; i++) {
				this.getColumnModel().getColumn(i).setCellRenderer(new CustomTableCellRenderer());							
				this.getColumnModel().getColumn(i).setCellEditor(new CustomTableCellEditor());
				this.getColumnModel().getColumn(i).setHeaderRenderer(new CustomTableCellRenderer());
			}
			this.setColumnSelectionAllowed(false);
			this.setRowSelectionAllowed(true);
			this.setShowVerticalLines(true);
			this.setShowHorizontalLines(true);			
			setGridColor(GRID_COLOR);
			getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			getTableHeader().setFont(TABLE_FONT);
			
		}
		
	}


	/**
	 * The order matters here: editable must be assigned before new CodesTable(), because the
	 * model's constructor calls populateMap, which reads it.
	 */
	public CodesTablePanel(MAIN main, boolean editable)
	{
		// work on deep copies so edits can be discarded
		localCopyOfEventList = new ArrayList<Event>(MAIN.device.getEvents().size());
		for(Event e: MAIN.device.getEvents()) {
			localCopyOfEventList.add(e.getDeepCopy());
		}
		
		if(editable) {
			setMinimumSize(new Dimension(900, 400));			
		}
		
		this.setLayout(new java.awt.BorderLayout());
		this.editable = editable;
		setOpaque(true);
		table = new CodesTable();
		if(editable) new CodesTableSelectAllTool(table);
		
		add(new JScrollPane(table), BorderLayout.CENTER);
		
		// Read-only mode adds, from top to bottom, the static status label, the action button bar
		// and an empty FlowLayout panel.
		if(!editable) {
			Box box = Box.createVerticalBox();
			box.add(Box.createVerticalStrut(2));
     		box.add(txtInfo);
     		box.add(Box.createVerticalStrut(2));
     		box.add(CodesAction.buildPanel());
     		JPanel p;
     		box.add(p = new JPanel());
     		p.setLayout(new FlowLayout());
     		
			add(box, BorderLayout.SOUTH);	
		}
		
	}
	
	public static void setStatusText(TableStatus status) {
		txtInfo.setInfo(status);
	}
	
	/**
	 * The map rebuild and the data-change event are wrapped in one Runnable and handed to
	 * Common.runOnEDT, so the row count and the rows change together; the background actions call
	 * it after their device work.
	 */
	public void updateInfo() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				CodesTable.CodesTableModel ctm = ((CodesTable.CodesTableModel)table.getModel()); 
				ctm.populateMap();
				
				((AbstractTableModel)table.getModel()).fireTableDataChanged();
			}
		};
		Common.runOnEDT(r);
	}

	@Override
	public void setParams() {
		// The copied list becomes the device's event list. A special action of 1 then runs
		// writeToDevice's handler directly with a null event; any other value only marks the codes
		// modified and refreshes this panel.
		MAIN.device.setEvents(localCopyOfEventList);
		if(getSpecialAction()==1) {
			XPrintF.xprintfn("Special: " + getSpecialAction());
			CodesAction.writeToDevice.actionPerformed(null);
		} else {
			CodesIO.setModified();
			updateInfo();
		}
	}
	
	
	@Override
	public void update(boolean valid) {
		super.update(true);	// jak ParamGroup.isValid(): kody nie czekają na odczyt, akcje same sprawdzają połączenie
		updateInfo();
		((AbstractTableModel)table.getModel()).fireTableDataChanged();
	}

	/**
	 * Walks the component tree depth first; JButton is itself a Container, so every button is
	 * reached. Each button except the one labelled "Anuluj" is toggled, and it gets an explanatory
	 * tooltip while disabled, which is cleared again when it is enabled.
	 */
	public static void setButtonsEnabledExceptCancelButton(
			Component[] components, boolean enabled) {
		for(Component i : components) 
			if(i instanceof Container) {
				setButtonsEnabledExceptCancelButton(((Container)i).getComponents(), enabled);
				if(i instanceof JButton && !((JButton)i).getText().equals("Anuluj")) {
					((JButton)i).setEnabled(enabled);
					((JButton)i).setToolTipText(enabled ? null : "Najpierw zakończ edycję kodów zdarzeń");
				}
			}
		
	}

	/**
	 * The behaviour is chosen by comparing identity with the static instances, so a new
	 * CodesAction("...") does nothing past the connection check; main is refreshed from MAIN.get()
	 * on each call.
	 */
	public static class CodesAction extends AbstractAction {
		
		private MAIN main;
		
		public static CodesAction edit = new CodesAction("Edytuj");

		public static CodesAction readFromDevice = new CodesAction("Odczytaj z urządzenia");
		public static CodesAction writeToDevice = new CodesAction("Zapisz do urządzenia");
		public static CodesAction resetInDevice = new CodesAction("Fabryczne urządzenia");
		public static CodesAction loadFromFile = new CodesAction("Odczytaj z pliku");
		public static CodesAction saveToFile = new CodesAction("Zapisz do pliku (.bin)");
		
		public static CodesAction resetInTerminal = new CodesAction("Domyślne terminala");

		
		/**
		 * SEP entries become spacing in ButtonPanel; the file actions appear only with
		 * MAIN.fullControl, and resetInDevice is in neither list.
		 */
		public static List<AbstractAction> allActions = 
				(MAIN.fullControl ?
				Arrays.asList(new AbstractAction[] {
						edit, SEP,
						readFromDevice, writeToDevice, 
						SEP,
						loadFromFile, saveToFile, 
						resetInTerminal
				})
				:
				Arrays.asList(new AbstractAction[] {
					edit, SEP, 
					readFromDevice, writeToDevice, 
					SEP,
					resetInTerminal
				}) 
		);
		
		public static ButtonPanel buildPanel() {
			return new ButtonPanel(allActions, "Kody zdarzeń");
		}
		
		public CodesAction() {
			
		}
		
		public CodesAction(String name) {
			super(name);
		}
		
		@Override public void actionPerformed(ActionEvent arg0) {
			if((main = MAIN.get())==null) return;
			
			// Every action, including editing and file operations, is refused while there is no
			// device connection.
			if(!MAIN.get().isConnected()) {
				JOptionPane.showMessageDialog(MAIN.frame, 
						"Brak połączenia z urządzeniem", "Błąd", 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			boolean update = false;
			
			if(this == edit) {
				GenericParamEditDialog dialog = new GenericParamEditDialog(main,
						"Zmiana tablicy kodów", "Zmień tylko w terminalu", new CodesTablePanel(main, true), 
						1);
				dialog.setVisible(true);   				

			} else if(this == readFromDevice) {
				XPrintF.xprintfn(Common.colorGreen, "Rozpoczęto odczyt kodów - proszę czekać");
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							while (System.currentTimeMillis() - MAIN.getComEngine().getLastInputPacketTime() < 100) Common.msleep(10);	// queueTask drops a READ this soon after a reply
							Common.executeTask(ComCodesTask.buildCodesTasks(TaskId.READ_CODES));
						} catch (Exception e) {
							JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji podczas odczytu kodów", "Błąd", JOptionPane.ERROR_MESSAGE);
						}
						// Runs whether or not the read failed, so the table always shows what the
						// device model holds afterwards.
						MAIN.get().mainPanel.codesPanel.updateInfo();
					}
				};
				final PleaseWaitDialog pleaseWaitDialog 
						= new PleaseWaitDialog(r, MAIN.frame);
				pleaseWaitDialog.setText("Odczyt kodów, proszę czekać");
				pleaseWaitDialog.setVisible(true);

			} else if(this == writeToDevice) {
				XPrintF.xprintfn(Common.colorGreen, "Rozpoczęto zapis kodów - proszę czekać");
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// If the write throws, SAVE_SETTINGS and setSavedToDevice are skipped
							// and only the error dialog appears.
							Common.executeWriteCodesTask(MAIN.get().codes.generateCodesBlock(), 3);
							Common.executeTask(new ComTask(TaskId.SAVE_SETTINGS));
							CodesIO.setSavedToDevice();
						} catch (Exception e) {
							JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji podczas zapisu kodów", "Błąd", JOptionPane.ERROR_MESSAGE);
						}
						MAIN.get().mainPanel.codesPanel.updateInfo();
					}
				};
				final PleaseWaitDialog pleaseWaitDialog 
							= new PleaseWaitDialog(r, MAIN.frame);
				pleaseWaitDialog.setText("Zapis kodów, proszę czekać");
				pleaseWaitDialog.setVisible(true);

			} else if(this == resetInDevice) {
				// Both tasks are only queued; this branch does not wait for them and does not set
				// update.
				main.comEngine.queueTask(TaskId.READ_VITIAL_SETTINGS);
				MAIN.getComEngine().queueTask(ComCodesTask.buildCodesTasks(TaskId.RESET_CODES));				
			} else if(this == saveToFile) {
				main.codes.saveCodesToFile();
				update = true;
			} else if(this == loadFromFile) {
				main.codes.loadCodesFromFile();
				update = true;
			} else if(this == resetInTerminal) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						MAIN.get().codes.resetCodesToDefault();
						MAIN.get().mainPanel.codesPanel.updateInfo();
					}
				};
				final PleaseWaitDialog pleaseWaitDialog 
						= new PleaseWaitDialog(r, MAIN.frame);
				pleaseWaitDialog.setText("Domyślne kody zdarzeń, proszę czekać");
				pleaseWaitDialog.setVisible(true);
				
				update = true;
				
			}
			
			// Set by the file and terminal-default branches; the read and write branches refresh
			// from inside their own runnables instead.
			if(update) {
				MAIN.get().mainPanel.codesPanel.updateInfo();
			}
		}
	}
	
	/**
	 * Keeps its selected state in step with MAIN's online mode, because it is registered as a
	 * monitor listener. The constructor calls stateChanged with nulls to set the initial state.
	 */
	public static class ToggleOnlineButton extends JToggleButton implements Common.Listener {
		
		public ToggleOnlineButton(Action action) {
			super(action);
			MAIN.get().getMonitor().addListener(this);
			stateChanged(null,null,null);
		}
		
		/**
		 * Only flips the mode; the button's selection follows at the next stateChanged, which sets
		 * it on the event thread.
		 */
		public void changeState() {
			boolean en = MAIN.get().getOnlineMode();
			MAIN.get().setOnlineMode(!en);
		}
		
		@Override
		public void stateChanged(Object task, Object oldState, Object newState) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					setSelected(MAIN.get().getOnlineMode());
				}
			};
			Common.runOnEDT(r);

		}
	
	}
	
	/**
	 * Places a right-aligned title label, then one Button for each action; a SEP entry adds a
	 * BUTTON_STRUT (5 px) horizontal gap instead of a button.
	 */
	public static class ButtonPanel extends JPanel {
		
		public final static boolean NAMED_BORDER = false;

		public ButtonPanel(List<AbstractAction> actions, String title) {
			
			setBorder(Common.NegativeBorder(3, 3));
			add(new JLabel(title+": ", JLabel.RIGHT));
			for(AbstractAction action : actions) {
				if(action==SEP) {
					add(Box.createHorizontalStrut(BUTTON_STRUT));
					continue;
				}
				add(new Button(action));
			}
		}
		
	}

	// separator marker in action lists
	public final static AbstractAction SEP = null; 

}
