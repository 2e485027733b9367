/*
 * Builds a Swing tab that lists every Parameter as a row in a sortable, regex-filterable table and
 * offers buttons that read or write device settings. Button handlers never call the communication
 * engine directly. Each one wraps its work in a MySettings object and appends it to the
 * PushMySettingsThread queue, whose single background thread runs the entries in order and sleeps
 * each entry's delay before taking the next. The table model reads Parameter state on every call,
 * so new values appear only after fireTableDataChanged runs.
 */
package jalnetor;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import rep.Parameter;

import ui.MainPanel;

public class SettingsInjection extends JPanel implements MainPanel.TabPanel {

	/**
	 * Declaration order fixes the column indexes 0 to 3, and TableModel.getValueAt, setValueAt and
	 * isCellEditable hard-code those indexes, so reordering constants would put headers over the
	 * wrong cell contents.
	 */
	public static enum GNSPARAMTABLE {
		NAME("NAZWA", String.class), ID("ID", String.class), TYP("TYP", String.class), VALUE("WARTOŚĆ", String.class);

		static final String tableName = "GNSPARAM";
		/**
		 * Enum constants are created before these static fields, so the generator methods can
		 * already call values(); each array has one entry per constant in declaration order, so
		 * columnOwnName holds the four display headers.
		 */
		static final String[] columnName = genColumnName();
		static final String[] columnOwnName = genColumnOwnName();
		static final Class<?>[] columnTypes = getColumnTypes();
		final String ownName;
		final Class<?> defClass;

		GNSPARAMTABLE(String ownName, Class<?> defClass) {
			this.ownName = ownName;
			this.defClass = defClass;
		}

		private static String[] genColumnName() {
			String[] ret = new String[GNSPARAMTABLE.length()];
			for (int i = 0; i < GNSPARAMTABLE.length(); i++)
				ret[i] = GNSPARAMTABLE.values()[i].name();
			return ret;
		}

		private static String[] genColumnOwnName() {
			String[] ret = new String[GNSPARAMTABLE.length()];
			for (int i = 0; i < GNSPARAMTABLE.length(); i++)
				ret[i] = GNSPARAMTABLE.values()[i].ownName;
			return ret;
		}

		private static Class<?>[] getColumnTypes() {
			Class<?>[] ret = new Class[GNSPARAMTABLE.length()];
			for (int i = 0; i < GNSPARAMTABLE.length(); i++)
				ret[i] = GNSPARAMTABLE.values()[i].defClass;
			return ret;
		}

		public static int length() {
			return values().length;
		}

	};

	/**
	 * A queued unit of work: writeSettings runs on the worker thread, then the worker sleeps
	 * getDelayTimeAfterWrite milliseconds before dequeuing it, so queued device tasks get that
	 * much time before the next entry starts.
	 */
	public interface MySettings {
		public void writeSettings();

		public int getDelayTimeAfterWrite(); // time in ms
	}

	/**
	 * Values used by the btnSiedlce sequence: the first becomes MODEM_PHONE_ID, the others fill
	 * the SMS and PROG phone slots.
	 */
	private final String nrWlasnyNadajnikSiedlce = "500000000";
	private final String telModemTechnicznySiedlce = "+48500000001";
	private final String telSMSC = "+48502300527";
	private final String telMojPriv = "+48500000002";

	/**
	 * One worker per panel, created with the field and started at the end of the constructor;
	 * every button handler below appends to it.
	 */
	private final PushMySettingsThread pushSettingsThread = new PushMySettingsThread(
			"PushMySettingsThread");

	private static final long serialVersionUID = -325447366233858888L;
	private JButton btnSiedlce;
	private JTextField tfFilter;
	private JTable table;
	private JComboBox<String> cbColumn;
	private TableModel tableModel;
	private TableRowSorter<TableModel> sorter;
	private JPanel panelMenu;

	public SettingsInjection() {
		setLayout(new BorderLayout(0, 0));

		JLabel lblInfo = new JLabel(
				"Moje ustawienia :  )   Pamiętaj przez zapisem wszystkich parametrów najpierw je odczytaj!");
		lblInfo.setHorizontalAlignment(SwingConstants.CENTER);
		lblInfo.setForeground(Color.RED);
		lblInfo.setFont(new Font("Arial", Font.BOLD, 16));
		add(lblInfo, BorderLayout.NORTH);

		JSplitPane splitPane = new JSplitPane();
		// A weight of 0.1 gives the left menu 10% of any extra width when the split pane grows.
		splitPane.setResizeWeight(0.1);
		add(splitPane, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		splitPane.setRightComponent(panel);
		panel.setLayout(new BorderLayout(0, 0));

		JPanel panelFilter = new JPanel();
		panel.add(panelFilter, BorderLayout.SOUTH);
		panelFilter.setLayout(new BorderLayout(0, 0));

		tfFilter = new JTextField();
		panelFilter.add(tfFilter, BorderLayout.CENTER);
		tfFilter.setColumns(10);

		JScrollPane scrollPane = new JScrollPane();
		panel.add(scrollPane, BorderLayout.CENTER);

		// The document listener added next reads cbColumn only when the text changes, and by then
		// cbColumn is assigned a few lines below.
		tableModel = new TableModel();
		table = new JTable(tableModel);
		table.setColumnSelectionAllowed(true);
		table.setCellSelectionEnabled(true);

		table.setFillsViewportHeight(true);
		scrollPane.setViewportView(table);

		sorter = new TableRowSorter<TableModel>(tableModel);
		table.setRowSorter(sorter);

		addFilter2TextField(tfFilter);

		cbColumn = new JComboBox<String>();
		// Combo entries are the display headers in model column order, so getSelectedIndex is
		// directly the model column index passed to the regex filter.
		cbColumn.setModel(new DefaultComboBoxModel<String>(tableModel.columnNames));
		cbColumn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newFilter(tfFilter, cbColumn.getSelectedIndex(), sorter);
			}
		});
		panelFilter.add(cbColumn, BorderLayout.WEST);

		JScrollPane scrollPaneMenu = new JScrollPane();
		splitPane.setLeftComponent(scrollPaneMenu);

		panelMenu = new JPanel();
		scrollPaneMenu.setViewportView(panelMenu);
		panelMenu.setLayout(new BoxLayout(panelMenu, BoxLayout.Y_AXIS));

		btnSiedlce = new JButton("Wgraj ustawienia Siedlce");
		panelMenu.add(btnSiedlce);

		JButton btnOdczytajWszystkieParametry = new JButton("Odczytaj Parametry");
		btnOdczytajWszystkieParametry.setForeground(Color.LIGHT_GRAY);
		btnOdczytajWszystkieParametry.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs on the worker thread: it queues the bulk read and refreshes the table
				// immediately, and the 2000 ms delay then holds back any later queue entries.
				pushSettingsThread.add(new MySettings() {
					@Override
					public void writeSettings() {
						MAIN.getComEngine().queueTask(TaskId.READ_PARAMS_ALL);
						tableModel.fireTableDataChanged();
					}

					@Override
					public int getDelayTimeAfterWrite() {
						return 2000;
					}
				});
			

				
			}
		});
		panelMenu.add(btnOdczytajWszystkieParametry);

		JButton btnZapiszWszystkieParametry = new JButton("Zapisz Parametry");
		btnZapiszWszystkieParametry.setForeground(Color.LIGHT_GRAY);
		btnZapiszWszystkieParametry.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pushSettingsThread.add(new MySettings() {
					@Override
					public void writeSettings() {
						MAIN.getComEngine().queueTask(TaskId.WRITE_PARAMS_ALL);
					}

					@Override
					public int getDelayTimeAfterWrite() {
						return 2000;
					}
				});
			}
		});
		panelMenu.add(btnZapiszWszystkieParametry);

		JButton btnOdczytajTaskami = new JButton("Odczytaj Parametry Taskami");
		btnOdczytajTaskami.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAllReadParamTasks();
			}
		});
		panelMenu.add(btnOdczytajTaskami);

		JButton btnZapiszTaskami = new JButton("Zapisz Parametry Taskami");
		btnZapiszTaskami.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addAllWriteParamTasks();

			}
		});
		panelMenu.add(btnZapiszTaskami);
		
		JButton btnOdwierzTablic = new JButton("Odśwież tabelę");
		btnOdwierzTablic.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				tableModel.fireTableDataChanged();
				
			}
		});
		panelMenu.add(btnOdwierzTablic);
		btnSiedlce.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// The button stays disabled until the last of the four entries queued below
				// re-enables it, so a second click cannot queue another copy of the sequence while
				// it runs.
				btnSiedlce.setEnabled(false);

				// Four entries are queued in this order: wait on the status flag and write the own
				// number, read back the modem state, write the server settings, and write the
				// phone numbers.
				pushSettingsThread.add(new MySettings() {
					@Override
					public void writeSettings() {
						long val = 0;
						// poll the own number status until flag bit 22 is set, while connected
						do {
							MAIN.getComEngine().queueTask(TaskId.READ_OWN_NUMBER_STATUS);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							val = Parameter.SYS_FLAGS.getValue();

						} while ((val & (1L << 22)) <= 0 && MAIN.get().isConnected());

						Parameter.MODEM_PHONE_ID.setStringParam(nrWlasnyNadajnikSiedlce);
						MAIN.getComEngine().queueTask(TaskId.WRITE_OWN_NUMBER);
					}

					@Override
					public int getDelayTimeAfterWrite() {
						// The 8000 ms wait keeps the readback entry from starting until well after
						// the own-number write was queued.
						return 8000;
					}
				});

				
				pushSettingsThread.add(new MySettings() {
					@Override
					public void writeSettings() {
						MAIN.getComEngine().queueTask(TaskId.READ_OWN_NUMBER_STATUS);
						MAIN.getComEngine().queueTask(TaskId.READ_MODEM_CONFIG);
						MAIN.getComEngine().queueTask(TaskId.READ_MODEM_SETTINGS);
						MAIN.getComEngine().queueTask(TaskId.READ_MODEM_STATUS);
					}

					@Override
					public int getDelayTimeAfterWrite() {
						return 2000;
					}
				});
				// Ustawienie UDP IP indeksu 1
				pushSettingsThread.add(new MySettings() {
					@Override
					public void writeSettings() {
						Parameter.PIN_CODE.setValue("1234");
						Parameter.MODEM_UDP_SERVER_1_DOMAIN.setStringParam("gw1.example");
						Parameter.MODEM_UDP_SERVER_1_PORT.setNumParam(4012L);
						// Ustawienie UDP IP indeksu 2
						Parameter.MODEM_UDP_SERVER_2_DOMAIN.setStringParam("gw1.example");
						Parameter.MODEM_UDP_SERVER_2_PORT.setNumParam(4013L);
						// Ustawienie serwera kontrolnego
						Parameter.MODEM_CONTROL_SERVER_DOMAIN.setStringParam("gw1.example");
						Parameter.MODEM_CONTROL_SERVER_PORT.setNumParam(4010L);

						// Clears bit 4 of the local OPTIONS_WORD value before WRITE_MODEM_SETTINGS
						// is queued.
						setOptionWord(false, 4);

						// Ustawienie zapiaru adresu i portu UDP
						MAIN.getComEngine().queueTask(TaskId.WRITE_MODEM_SETTINGS);
					}

					@Override
					public int getDelayTimeAfterWrite() {
						return 1000;
					}
				});

				// Ustawienie 5 nr tel
				pushSettingsThread.add(new MySettings() {
					@Override
					public void writeSettings() {
						Parameter.MODEM_PHONE_SMS_0.setStringParam(telModemTechnicznySiedlce);

						Parameter.MODEM_PHONE_SMS_1.setStringParam(telModemTechnicznySiedlce);

						Parameter.MODEM_PHONE_PROG_0.setStringParam(telModemTechnicznySiedlce);
						Parameter.MODEM_PHONE_PROG_1.setStringParam(telMojPriv);
						Parameter.MODEM_PHONE_PROG_2.setStringParam(telSMSC);

						MAIN.getComEngine().queueTask(TaskId.WRITE_PHONES_SETTINGS);

						// This is the last step of the sequence and runs on the worker thread once
						// the phone-write task is queued; the 1000 ms delay still follows.
						btnSiedlce.setEnabled(true);

					}

					@Override
					public int getDelayTimeAfterWrite() {
						return 1000;
					}
				});
			}
		});

		// isRun becomes true only inside run(), so on a freshly built panel this is false and the
		// worker is started here.
		if (!pushSettingsThread.isRun())
			new Thread(pushSettingsThread).start();

		// Every child of panelMenu is a JButton, so the cast holds; an unlimited width with the
		// height capped at the minimum lets BoxLayout stretch each button to the menu width
		// without making it taller.
		for (Component comp : panelMenu.getComponents()) {
			JButton btn = (JButton) comp;
			btn.setMaximumSize(new Dimension(Integer.MAX_VALUE, btn.getMinimumSize().height));

		}

	}

	/**
	 * Collects the PARAM-type TaskIds whose names contain READ but not ALL, except
	 * READ_TEST_PARAMS, and drops DIALER tasks unless MAIN.hasDialer is set and REMOTE tasks
	 * unless MAIN.isRF is set; with hasDialer false, a name containing both READ and DIALER is
	 * skipped. The list is filled on the caller's thread before either entry is queued and is not
	 * modified afterwards.
	 */
	public void addAllReadParamTasks() {
		final ArrayList<TaskId> readTask = new ArrayList<TaskId>();
		for (TaskId taskId : TaskId.values()) {
			if(taskId.type==TaskId.Type.PARAM){
				if(taskId.name().contains("READ") && !taskId.name().contains("ALL")){
					if(taskId!=TaskId.READ_TEST_PARAMS){
						if(MAIN.hasDialer || !taskId.name().contains("DIALER")){
							if(MAIN.isRF || !taskId.name().contains("REMOTE")){
								System.out.println(taskId.getName());
								readTask.add(taskId);
							}
						}
					}
				}
			}
		}
		
		pushSettingsThread.add(new MySettings() {
			@Override
			public void writeSettings() { 
				for (int i = 0; i < readTask.size(); i++) {
					MAIN.getComEngine().queueTask(readTask.get(i));
				}
				tableModel.fireTableDataChanged();
			}

			@Override
			public int getDelayTimeAfterWrite() {
				return 1000;
			}
		});
		
		// This zero-delay entry starts only after the previous entry's 1000 ms wait, so the table
		// is redrawn once more, later than the refresh that ran right after queuing.
		pushSettingsThread.add(new MySettings() {
			@Override
			public void writeSettings() { 
				tableModel.fireTableDataChanged();
			}

			@Override
			public int getDelayTimeAfterWrite() {
				return 0;
			}
		});
	
	}

	/**
	 * Uses the same selection as addAllReadParamTasks but on WRITE names, excluding WRITE_RTC and
	 * WRITE_PASSWORD instead of the test read, and queues them as a single entry with a 2000 ms
	 * delay.
	 */
	public void addAllWriteParamTasks() {
		final ArrayList<TaskId> writeTask = new ArrayList<TaskId>();
		for (TaskId taskId : TaskId.values()) {
			if(taskId.type==TaskId.Type.PARAM){
				if(taskId.name().contains("WRITE") && !taskId.name().contains("ALL")){
					if(taskId!=TaskId.WRITE_RTC && taskId!=TaskId.WRITE_PASSWORD){
						if(MAIN.hasDialer || !taskId.name().contains("DIALER")){
							if(MAIN.isRF || !taskId.name().contains("REMOTE")){
								System.out.println(taskId.getName());
								writeTask.add(taskId);
							}
						}
					}
				}
			}
		}
		
		pushSettingsThread.add(new MySettings() {
			@Override
			public void writeSettings() {
				for (int i = 0; i < writeTask.size(); i++) {
					MAIN.getComEngine().queueTask(writeTask.get(i));
				}
			}

			@Override
			public int getDelayTimeAfterWrite() {
				return 2000;
			}
		});
	
	}

	/**
	 * Changes one bit of OPTIONS_WORD.value in place; for example, state false with index 4 ANDs
	 * the value with ~16, which clears bit 4 and keeps all other bits.
	 */
	public void setOptionWord(boolean state, int optionBitIdx) {
		if (state) Parameter.OPTIONS_WORD.value |= 1L << optionBitIdx;
		else Parameter.OPTIONS_WORD.value &= ~(1L << optionBitIdx);
	}

	/**
	 * Treats list as a FIFO: handlers append through the synchronized list from any thread, and
	 * only this worker removes entries. It removes index 0 only after that entry's delay, so the
	 * entry being run stays at the head for its whole run.
	 */
	public class PushMySettingsThread implements Runnable {

		private String name;
		/**
		 * This is true from construction; stop clears it, but the flag is checked only at the top
		 * of the outer loop, so a running entry finishes first.
		 */
		private boolean isThreadActive = false;
		private boolean isRun = false;
		private List<MySettings> list;

		public PushMySettingsThread(String name) {
			this.name = name;
			this.isThreadActive = true;
			list = Collections.synchronizedList(new ArrayList<SettingsInjection.MySettings>());
		}

		public void add(MySettings ms) {
			list.add(ms);
		}

		public String getName() {
			return this.name;
		}

		public boolean isActive() {
			return this.isThreadActive;
		}

		public boolean isRun() {
			return this.isRun;
		}

		public void trySleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void stop() {
			isThreadActive = false;
			this.isRun = false;
		}

		@Override
		public void run() {
			this.isRun = true;
			while (isThreadActive) {
				// czekam, az w kolejce pojawi sie cos do zrobienia
				while (list.isEmpty()) {
					trySleep(100);
				}
				// Entries run on this thread one at a time, so a long writeSettings, such as the
				// flag-polling loop, delays every entry queued after it.
				list.get(0).writeSettings();
				// po odczekaniu usuwam wykonany element z kolejki
				trySleep(list.get(0).getDelayTimeAfterWrite());
				list.remove(0);
			}
		}
	}

	/**
	 * RowFilter.regexFilter matches with find, so a pattern hits anywhere in the cell: "MODEM" on
	 * column 0 keeps each row whose name contains MODEM, and empty text matches every row.
	 */
	private void newFilter(JTextField tf, int column, TableRowSorter<TableModel> sorter) {

		RowFilter<TableModel, Object> rf = null;

		// If current expression doesn't parse, don't update.
		try {
			rf = RowFilter.regexFilter(tf.getText(), column);
		} catch (PatternSyntaxException e) {
			return;
		}
		sorter.setRowFilter(rf);

	}

	/**
	 * All three document events rebuild the filter, so typing, deleting and attribute changes each
	 * re-apply it using the column selected at that moment.
	 */
	private void addFilter2TextField(final JTextField tf) {
		tf.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(DocumentEvent e) {
				newFilter(tf, cbColumn.getSelectedIndex(), sorter);
			}

			public void insertUpdate(DocumentEvent e) {
				newFilter(tf, cbColumn.getSelectedIndex(), sorter);
			}

			public void changedUpdate(DocumentEvent e) {
				newFilter(tf, cbColumn.getSelectedIndex(), sorter);
			}

		});
	}

	/**
	 * Rows are Parameter.values() in declaration order, so a model row index is the parameter's
	 * ordinal. Nothing is cached, and the sorter maps view rows back to these indexes.
	 */
	public class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = -5608785154867660678L;

		public String[] columnNames = GNSPARAMTABLE.columnOwnName;

		Class<?>[] columnTypes = GNSPARAMTABLE.columnTypes;

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {

			return Parameter.values().length;
		}

		public Object getValueAt(int rowIdx, int colIdx) {
			// "??" is returned only for a column index outside 0 to 3.
			Object value = "??";
			Parameter p = Parameter.values()[rowIdx];

			switch (colIdx) {
				case 0:
					value = p.name();
					break;
				case 1:
					value = p.getId();
					break;
				case 2:
					value = p.getType().name();
					break;
				case 3:
					value = p.valueToString();
					break;

			}
			return value;
		}

		/**
		 * Only column 3 is stored; the cast to String holds because that column is declared String
		 * and is the only editable one.
		 */
		public void setValueAt(Object val, int rowIdx, int colIdx) {

			Parameter p = Parameter.values()[rowIdx];

			switch (colIdx) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					p.setValue((String) val);
					break;

			}
		}

		/**
		 * This matches setValueAt, which makes only the value column (WARTOŚĆ) editable.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case 0:
					return false;
				case 1:
					return false;
				case 2:
					return false;
				case 3:
					return true;
			}
			return false;
		}

		public Class<?> getColumnClass(int colIdx) {
			return columnTypes[colIdx];
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

	}

	/**
	 * setTabIdx ignores its argument and getTabIdx always returns 0, so this panel reports index 0
	 * to MainPanel.
	 */
	public void setTabIdx(int idx) {

	}

	public int getTabIdx() {
		return 0;
	}

}
