/*
 * Shows the device recorder's records in a table and offers buttons to queue modem commands that
 * generate alarms, start a readout from the connected device, clear the record database, and save
 * or load records as a .streg file through Java object serialization. All four toolbar actions
 * share one ButtonAction class that picks its behaviour by comparing itself with the action
 * fields. A saved file holds the device name, the list of long[] records and five parameter
 * values, in that order, and loading reads them back in the same order. The MAIN.fullControl flag
 * adds extra columns, alarm buttons, a sort selector and a status label.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import rep.Command;
import rep.Database;
import rep.Parameter;
import rep.Record;

import ui.components.AbstractParamPanel;

import util.Settings;
import util.XPrintF;

@SuppressWarnings("serial")
public class RecordPanel extends AbstractParamPanel {

	final MAIN main;
	public boolean reading;

	public JButton btnReadRecords;
	/**
	 * Static and created only in the constructor's fullControl branch, so every setText call on it
	 * is guarded by the same flag.
	 */
	public static JLabel StatDevRecod;

	JComboBox<String> cmbSort;
	
	/**
	 * Built at field initialisation, so the table exists before the constructor wraps it in a
	 * scroll pane.
	 */
	public RecordTable recordTable = new RecordTable();

	private JButton saveToFileButton;
	private JButton readFromFileButton;
	
	
    /**
     * Each action is a separate instance because actionPerformed tells them apart by reference,
     * not by name.
     */
    public ButtonAction actionAddAlarm = new ButtonAction("Generuj alarm");
    public ButtonAction actionAdd100Alarms = new ButtonAction("Generuj 100 alarmów");
    public ButtonAction actionRead = new ButtonAction("Odczytaj rejestrator");
    public ButtonAction actionClear = new ButtonAction("Wyczyść tablicę");
    
    public class ButtonAction extends AbstractAction {

         public ButtonAction(String name) {
          super(name);
         }
        
		@Override
		public void actionPerformed(final ActionEvent event) {


			if(this == actionAddAlarm) 
			{
				XPrintF.xprintfn("ADD ALARM");

				// The command code is stored in the parameter first, then the write task and the
				// execute task are queued in that order.
				Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandAddAlarm);
	         	main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
	         	
	         	main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
			}
			else if(this == actionAdd100Alarms)
			{	
				Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandAdd10Alarms);
	         	main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
				XPrintF.xprintfn("ADD 100 ALARMS");

	         	// One write of the command is followed by ten execute tasks queued one after
	         	// another.
	         	for(int i=0;i<10;i++)
	         	{
	               	main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
	         	}

			} 
			else if(this == actionRead)
			{
				// The database is emptied before the readout starts, so fresh records are not
				// mixed with earlier ones; if enableReadout then finds no connection, the database
				// stays empty.
				Database.clear();
				if(MAIN.fullControl) {
					StatDevRecod.setText("Odczytano rejestrator wersji nadajnika: " + Settings.deviceName);
				}
				
				enableReadout();

			}
			else if(this == actionClear)
			{
				Database.clear();
				// Reloading makes the table show the now empty database at once.
				recordTable.reload();
				if(MAIN.fullControl) {
					StatDevRecod.setText("Odczytano rejestrator wersji nadajnika: --");
				}
			}
		}
    }

	public void disableReadout() {
		MAIN.getDatabase().stopReadout();
	}
	
	public void enableReadout() {		
			
			// tcpTransport can be null, so it is checked before isOpen is called.
			boolean isTCPConnected = false;
			if(MAIN.get().tcpTransport != null) {
				isTCPConnected = MAIN.get().tcpTransport.isOpen();
			}
			
			// A readout needs either the serial connection flag or an open TCP transport; with
			// neither, an error dialog is shown and nothing starts.
			if(!MAIN.isConnected.get() && !isTCPConnected)
			{
				JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z nadajnikiem", "Błąd", JOptionPane.ERROR_MESSAGE);			
				return;
			}
			
			MAIN.getDatabase().startReadout();
			
			// The wait dialog opens only after the readout has been started.
			RecordPleaseWaitDialog rpwd = new RecordPleaseWaitDialog(MAIN.frame);
			rpwd.setVisible(true);
   			
		}

	public RecordPanel(final MAIN main) {
		super();
		
		this.main = main;
		
		setLayout(new BorderLayout());
		add(new JScrollPane(recordTable), BorderLayout.CENTER);
		
		if(!MAIN.fullControl) {
			// Columns are found by their header text, so these strings must match the names
			// RecordTable uses.
			recordTable.removeColumn(recordTable.getColumn("Adres"));
			recordTable.removeColumn(recordTable.getColumn("CRC"));
			recordTable.removeColumn(recordTable.getColumn("Czas UTC"));
		}
		
		JPanel buttonPanel = new JPanel();
		add(buttonPanel, BorderLayout.SOUTH);
		
		btnReadRecords = new JButton(actionRead);
		buttonPanel.setLayout(new FlowLayout());
		
		if(MAIN.fullControl) {
			buttonPanel.add( new JButton(actionAddAlarm));
		}
		
		if(MAIN.fullControl) {
			buttonPanel.add( new JButton(actionAdd100Alarms));
		}
		
		buttonPanel.add( btnReadRecords);
		buttonPanel.add( new JButton(actionClear));
		
		// The buttons are assigned inline so the listeners below can refer to the fields.
		buttonPanel.add(saveToFileButton = new JButton("Zapisz do pliku"));
		buttonPanel.add(readFromFileButton = new JButton("Wczytaj z pliku"));
		
        saveToFileButton.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				saveClicked();
			}
		});
        
        readFromFileButton.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				readClicked();
			}
		});
        
        if(MAIN.fullControl) {
			// Index 0 means index order and index 1 address order; the listener below and the
			// initial selection both rely on this mapping.
			buttonPanel.add(cmbSort = new JComboBox<String>(Arrays.asList("  Porządek indeksów",
					"  Porządek adresów").toArray(new String[0])));
			cmbSort.setSelectedIndex(Database.indexSort ? 0 : 1);
			
			cmbSort.setEditable(false);
			StatDevRecod = new JLabel("StatDevRecod");
			buttonPanel.add(StatDevRecod);
			
			StatDevRecod.setText("Odczytano rejestrator wersji nadajnika: --");
			
			cmbSort.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean curIdxSort = Database.indexSort;
					boolean newIdxSort = cmbSort.getSelectedIndex() == 0;
					// The table is reloaded only when the chosen order differs from the current
					// Database.indexSort.
					if (curIdxSort != newIdxSort) {
						Database.indexSort = newIdxSort;
						recordTable.reload();
					}
				}
			});
        }
	}

	protected void saveClicked() {
		List<long[]> list = MAIN.get().database.getAllRecordsBin();
		// An empty record list shows a warning and no file dialog, so a saved file never holds an
		// empty list.
		if(list.size() == 0) {
			JOptionPane.showMessageDialog(MAIN.frame, "Nie odczytano zdarzeń - lista jest pusta", "Błąd", JOptionPane.WARNING_MESSAGE);
			return;
		}
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
		fc.setFileHidingEnabled(true);
		fc.setDialogTitle("Zapis zawartości rejestratora");
		FileFilter filter = new FileNameExtensionFilter("*.streg", "streg");
		fc.setFileFilter(filter);
		fc.setFileFilter(filter);
		
		int res = fc.showSaveDialog(MAIN.frame);
		
		if(res != JFileChooser.APPROVE_OPTION) return;
		
		File file = fc.getSelectedFile();
		String streg = "streg";
		// The extension is added only while the extension filter is active; for example "log"
		// becomes "log.streg", while "log.streg" is left as it is.
		if(!file.getName().endsWith("." + streg)) {
			if(fc.getFileFilter() instanceof FileNameExtensionFilter) {
				file = new File(file.getAbsolutePath() + "." + streg);
			}
		}
		
		if(file.exists()) {
			Object[] buttons = {"Tak", "Nie"};
			// The default button is "Nie", so just confirming the dialog does not overwrite the
			// file.
			int result = JOptionPane.showOptionDialog(
			    MAIN.frame, 
			    "Plik " + file.getAbsolutePath() + " już istnieje!\nCzy chcesz nadpisać ten plik?", 
			    "Nadpisać plik?", 
			    JOptionPane.YES_NO_OPTION, 
			    JOptionPane.QUESTION_MESSAGE, 
			    null,
			    buttons,
			    buttons[1]
			);
			
			if(result != JOptionPane.YES_OPTION) return;
		}
		
		// zapisz parametry ważne dla zdarzeń
		long[] vitialSettings = new long[5];
		// The index of each value must match the assignments in readClicked, which restores them
		// by position.
		vitialSettings[0] = Parameter.DB_NEXT_IDX.value;
		vitialSettings[1] = Parameter.DB_FREE_RECORD.value;
		vitialSettings[2] = Parameter.DB_START.value;
		vitialSettings[3] = Parameter.DB_END.value;
		vitialSettings[4] = Parameter.SYS_FIRMWARE_REVISION.value;
		
		ObjectOutputStream oos = null;
		try {
			// The write order (device name, record list, settings) is the order readClicked reads
			// back.
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(Settings.deviceName);
			oos.writeObject(list);
			oos.writeObject(vitialSettings);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MAIN.frame, "Błąd podczas zapisu pliku", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			// Errors while closing are ignored; the write result has already been reported.
			try {
				if(oos != null) {
					oos.close();
				}
			} catch (IOException e) {
				
			}
		}
	}

	protected void readClicked() {
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
		fc.setFileHidingEnabled(true);
		fc.setDialogTitle("Podaj plik z zawartością rejestratora");
		FileFilter filter = new FileNameExtensionFilter("*.streg", "streg");
		fc.setFileFilter(filter);
		
		int res = fc.showOpenDialog(MAIN.frame);
		
		if(res != JFileChooser.APPROVE_OPTION) return;
		
		File file = fc.getSelectedFile();
		// The chooser filter does not stop a typed name with another extension, so the name is
		// checked here.
		if(!file.getName().endsWith(".streg")) {
			JOptionPane.showMessageDialog(MAIN.frame, "Proszę wybrać plik z rozszerzeniem *.streg", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if(!file.exists()) {
			JOptionPane.showMessageDialog(MAIN.frame, "Plik o podanej ścieżce nie istnieje", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		ObjectInputStream ois = null;
		try {
			// resolveClass runs for every class found in the stream, so anything isRecordFileClass
			// does not allow is rejected before an object of that class is built.
			ois = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cls = super.resolveClass(desc);
					if(!isRecordFileClass(cls)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in record file");
					}
					return cls;
				}
			};
			Object storedDeviceName = ois.readObject();
			Object storedRecords = ois.readObject();
			Object storedSettings = ois.readObject();
			// Wrong types are turned into ClassNotFoundException so they reach the single catch
			// that shows the invalid-file message.
			if(!(storedDeviceName instanceof String)) throw new ClassNotFoundException();
			if(!(storedRecords instanceof List<?>)) throw new ClassNotFoundException();
			if(!(storedSettings instanceof long[])) throw new ClassNotFoundException();
			List<?> list = (List<?>)storedRecords;
			// An empty list is treated as invalid, matching saveClicked, which never writes one.
			if(list.size() == 0) throw new ClassNotFoundException();
			for(Object o : list) {
				if(o instanceof long[]) continue;
				throw new ClassNotFoundException();
			}
			// plik z innego nadajnika jest odrzucany, chyba że włączona jest pełna kontrola
			if(!storedDeviceName.equals(Settings.deviceName) && !MAIN.fullControl) {
				JOptionPane.showMessageDialog(MAIN.frame, "Wybrany plik jest zapisem rejestratora urządzenia " + storedDeviceName, "Błąd", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(MAIN.fullControl) {
				StatDevRecod.setText("Odczytano rejestrator wersji nadajnika: " + storedDeviceName);
			}

			
			long[] vitialSettings=(long[])storedSettings;
			// The array must hold exactly the five values written by saveClicked.
			if(vitialSettings == null || vitialSettings.length != 5) throw new ClassNotFoundException();
			// The database is cleared and a readout started before the saved parameters and
			// records are put back.
			Database.clear();
			MAIN.getDatabase().startReadout();
			Parameter.DB_NEXT_IDX.value = vitialSettings[0];
			Parameter.DB_FREE_RECORD.value = vitialSettings[1];
			Parameter.DB_START.value = vitialSettings[2];
			Parameter.DB_END.value = vitialSettings[3];
			Parameter.SYS_FIRMWARE_REVISION.value = vitialSettings[4];
			for(Object o : list) {
				// Every element was checked to be a long[] above, so this cast cannot fail.
				long[] bin = (long[])o;
				
				MAIN.get().database.add(Record.newRecord(bin));
			}
			main.mainPanel.recordPanel.recordTable.reload();
		} catch (FileNotFoundException e) {
			// Only the stack trace is printed here, with no dialog; an InvalidClassException
			// thrown by resolveClass is an IOException and also ends up in the next branch.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();	
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MAIN.frame, "Wybrany plik nie jest poprawnym plikiem danych rejestratora", "Błąd", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if(ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				
			}
		}
	}

	/**
	 * Strips all array levels, then allows long, String and their arrays, any Object array, and
	 * Collection classes whose names start with "java.util."; for example long[][] gives long and
	 * true, java.util.ArrayList gives true, but a bare Object gives false because it is not an
	 * array.
	 */
	private static boolean isRecordFileClass(Class<?> cls) {
		boolean array = cls.isArray();
		while(cls.isArray()) {
			cls = cls.getComponentType();
		}
		if(cls == long.class || cls == String.class) return true;
		if(array && cls == Object.class) return true;
		return Collection.class.isAssignableFrom(cls) && cls.getName().startsWith("java.util.");
	}

	@Override
	public void setParams() {
	}
	
	@Override
	public void update(boolean force) {
		super.update(force);
	}

	/**
	 * The button is changed on the event dispatch thread: directly when already on it, otherwise
	 * through invokeLater.
	 */
	public void setEnableReadingRecordsFromFile(final boolean enable) {
		Runnable r = new Runnable() {	
			@Override
			public void run() {	
				readFromFileButton.setEnabled(enable);
				if(enable) {
					// A null tooltip removes the hint once loading is allowed again.
					readFromFileButton.setToolTipText(null);
				} else {
					// The hint names the channel to close, the TCP connection or the COM port,
					// depending on the communication panel's current mode.
					readFromFileButton.setToolTipText("Aby wczytać zamknij "+ (MAIN.get().mainPanel.comPanel.isTCPChannel()?"połączenie TCP":"port COM"));
				}
			}
		};

		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
