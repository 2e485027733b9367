/*
 * Swing panel that moves a device's settings and event codes between the connected device and a
 * .stgns file, and can also reset the device to factory defaults. Each button click starts a new
 * thread that disables all four buttons, runs one request handler and then re-enables them; the
 * handlers give their device work to a PleaseWaitDialog as a Runnable. Saving reads the codes,
 * firmware revision, device name and the parameters from getParametersToSave into a
 * SettingsAndCodesContainer and serializes it. Writing deserializes that container through a
 * class-name filter, checks its version and device name, and writes only the parameters the
 * current list knows. The chosen path is kept in filePath, and the path and progress are shown in
 * two static labels that are updated on the event thread.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComCodesTask;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import rep.Command;
import rep.ParamKeyValue;
import rep.Parameter;

import ui.components.AbstractParamPanel;

import util.Common;

/**
 * Acts as the listener for all four buttons; actionPerformed tells them apart by comparing event
 * sources.
 */
public class SettingsAutoUpdatePanel extends AbstractParamPanel implements ActionListener{

	private JButton saveToFileButton;
	private JButton writeToDeviceButton;
	private JButton changeFileButton;
	private JButton restoreDefaultButton;
	
	/**
	 * Static, so each new panel reassigns them, and the helper methods always update the labels of
	 * the panel built last.
	 */
	public static JLabel filePathLabel;
	public static JLabel stateLabel;

	/**
	 * Path read by writeToDeviceRequest; it changes only through setFilePath, so it starts with
	 * the same "--" text shown in the label.
	 */
	private String filePath = "--";
	
	/**
	 * Green marks progress and success, orange a cancelled save, and Color.red marks failures.
	 */
	private static final Color darkGreen = new Color(0x0, 0x96, 0x0);
	private static final Color darkOrange = new Color(0xff, 0x78, 0x0);

	public SettingsAutoUpdatePanel(){
		super();
		super.setLayout(new BorderLayout());
		
		JPanel buttonsPanel = new JPanel(new FlowLayout());
		buttonsPanel.add(writeToDeviceButton = new JButton("Zapisz konfigurację do nadajnika"));
		
		saveToFileButton = new JButton("Pobierz do pliku");
		// When MAIN.onlyProgramming is set, this button and the restore button are still built and
		// wired but not added, so setButtonsEnabled can touch them without null checks.
		if(!MAIN.onlyProgramming) buttonsPanel.add(saveToFileButton);
		
		buttonsPanel.add(changeFileButton = new JButton("Wybierz plik ustawień"));
		restoreDefaultButton = new JButton("Przywróć domyślne ustawienia nadajnika");
		if(!MAIN.onlyProgramming) buttonsPanel.add(restoreDefaultButton);

		writeToDeviceButton.addActionListener(this);
		saveToFileButton.addActionListener(this);
		changeFileButton.addActionListener(this);
		restoreDefaultButton.addActionListener(this);
		
		add(buttonsPanel, BorderLayout.SOUTH);
		
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBorder(BorderFactory.createTitledBorder("Informacje"));
		// Zero rows and one column stack entries vertically, so each caption lines up with the
		// value at the same index in the right column.
		JPanel leftColumn = new JPanel(new GridLayout(0, 1, 15, 15));
		JPanel rightColumn = new JPanel(new GridLayout(0, 1, 15, 15));
		
		leftColumn.add(new JLabel("Plik ustawień:"));
		leftColumn.add(new JLabel("Stan:"));
		
		rightColumn.add(filePathLabel = new JLabel("--"));
		rightColumn.add(stateLabel = new JLabel("--"));
		
		infoPanel.add(leftColumn, BorderLayout.WEST);
		infoPanel.add(rightColumn, BorderLayout.EAST);
		// Added without a constraint, the strut goes to BorderLayout.CENTER and keeps 25 pixels
		// between the two columns.
		infoPanel.add(Box.createHorizontalStrut(25));
		
		JPanel packedPanel = new JPanel(new BorderLayout());
		// Placing the info box in WEST of another BorderLayout keeps it at its preferred width
		// instead of stretching it across the NORTH area.
		packedPanel.add(infoPanel, BorderLayout.WEST);
		
		add(packedPanel, BorderLayout.NORTH);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Running separate threads to keep UI responsive
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Disabling first and re-enabling after the handler returns keeps a second request
				// from starting while one handler runs; both changes are queued on the event
				// thread.
				setButtonsEnabled(false);
				if(e.getSource() == writeToDeviceButton){
					// Writing data from the selected file to device
					writeToDeviceRequest();
				}
				
				if(e.getSource() == saveToFileButton){
					// Save data to file
					saveToFileRequest();
				}
				
				if(e.getSource() == changeFileButton){
					// Select file with configuration
					changeFileRequest();
				}
				
				if(e.getSource() == restoreDefaultButton){
					// Restore factory defaults for current device connected
					restoreDefaultRequest();
				}
				setButtonsEnabled(true);
			}
		})).start();
	}
	
	private void setFilePath(String text){
		// The field is set directly on the calling thread so that a later write request sees the
		// new path at once; only the label update is queued to the event thread.
		filePath = text;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				filePathLabel.setText(text);
			}});
	}
	
	/**
	 * Queues the text and colour change on the event thread, so it can be called from the thread
	 * started in actionPerformed or from the runnables given to PleaseWaitDialog.
	 */
	private void setStatusLabel(String text, Color color){
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				stateLabel.setText(text);
				stateLabel.setForeground(color);
			}});
	}
	
	private void setButtonsEnabled(boolean enabled){
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				writeToDeviceButton.setEnabled(enabled);
				saveToFileButton.setEnabled(enabled);
				changeFileButton.setEnabled(enabled);
				restoreDefaultButton.setEnabled(enabled);
			}});
	}

	private void restoreDefaultRequest(){
		// Restoring defaults is refused over a TCP link and when no device is connected, before
		// any wait dialog or command starts.
		if(MAIN.get().chTCP()){
			JOptionPane.showMessageDialog(MAIN.frame, "Nie można przywrócić ustawień domyślnych przez TCP", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if(!MAIN.get().isConnected()){
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The reset command is only stored in MODEM_COMMAND here; it reaches the device
				// later through WRITE_MODEM_COMMAND and runs on MODEM_EXECUTE_COMMAND.
				Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.ResetSettingsToFactoryDefaults);
				
				try{
					// The version read refreshes SYS_FIRMWARE_REVISION first; the one-second
					// sleeps space this read, the code and command writes, and the execute
					// request.
					Common.executeComParamTask(TaskId.GET_SW_VER_SETTINGS);
					Common.msleep(1000);
					
					// Codes are reset in the local codes object and then written as a whole with
					// WRITE_CODES, so the device receives the default codes before the reset
					// command runs.
					MAIN.get().codes.resetCodesToDefault();
					ComCodesTask comCodesTask = ComCodesTask.buildCodesTasks(TaskId.WRITE_CODES);
				    Common.executeTask(comCodesTask);
					Common.executeTask(new ComParamTask(TaskId.WRITE_MODEM_COMMAND));
					Common.msleep(1000);
					Common.executeTask(new ComTask(TaskId.MODEM_EXECUTE_COMMAND));
					
					setStatusLabel("Zakoczono przywracanie ustawień domyślnych", darkGreen);
				}catch(Exception e){
					e.printStackTrace();
					setStatusLabel("Nie udało się przywrócić ustawień domyślnych", Color.RED);
					JOptionPane.showMessageDialog(MAIN.frame, "Nie udało się przywrócić ustawień domyślnych", "Błąd", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Przywracanie ustawień, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}

	private void changeFileRequest(){
		// The chooser opens in the working directory and lists .stgns files; cancelling or closing
		// it leaves filePath unchanged.
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
		fc.setFileHidingEnabled(true);
		fc.setDialogTitle("Podaj plik konfiguracji");
		FileFilter filter = new FileNameExtensionFilter("*.stgns", "stgns");
		fc.setFileFilter(filter);
		
		int res = fc.showOpenDialog(MAIN.frame);
		if(res != JFileChooser.APPROVE_OPTION) return;
		
		setFilePath(fc.getSelectedFile().getAbsolutePath());
	}

	private void saveToFileRequest(){
		// Nothing is read unless a device is connected.
		if(!MAIN.get().isConnected()){
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				
				ObjectOutputStream oos = null;
				
				try{
					setStatusLabel("Pobieranie kodów ustawień z urządzenia", darkGreen);
					
					// Codes are read first; if generateCodesBlock returns null, the thrown
					// Exception carries the message that the generic catch shows in a dialog.
					ComCodesTask task = ComCodesTask.buildCodesTasks(TaskId.READ_CODES);
					Common.msleep(500);
					Common.executeTask(task);
					List<Integer> codesBlock = MAIN.get().codes.generateCodesBlock();
					if(codesBlock == null) throw new Exception("Błąd podczas pobierania kodów z terminala");
					
					// The revision read here also steers getParametersToSave, which adds entries
					// only above 210 and 218, so this call must come first; for example, revision
					// 215 gets P_EXTTESTS, P_POWERUP and POWER_BAT_TEST_PERIOD_M but not
					// P_JAMMING.
					Common.executeComParamTask(TaskId.GET_SW_VER_SETTINGS);
					long swVer = Parameter.SYS_FIRMWARE_REVISION.value;
					
					String deviceName = Parameter.DEVICE_NAME.string;
					
					ArrayList<Parameter> paramsToSave = getParametersToSave();
					
					// Only the listed parameters are read, each stored as a ParamKeyValue
					// alongside the version, codes and device name.
					ArrayList<ParamKeyValue> parameters = Common.readParamList(paramsToSave);
					SettingsAndCodesContainer sacc = new SettingsAndCodesContainer(swVer, parameters, codesBlock, deviceName);
					
					// Saving data to file
					setStatusLabel("Zapis do pliku", darkGreen);
					
					// The file is chosen only after all device data has been read, so cancelling
					// here discards that data and sets an orange status.
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
					fc.setFileHidingEnabled(true);
					fc.setDialogTitle("Zapis konfiguracji i kodów zdarzeń do pliku");
					FileFilter filter = new FileNameExtensionFilter("*.stgns", "stgns");
					fc.setFileFilter(filter);
					
					int res = fc.showSaveDialog(MAIN.frame);
					if(res != JFileChooser.APPROVE_OPTION){
						setStatusLabel("Zapis anulowany", darkOrange);
						return;
					}
					File file = fc.getSelectedFile();
					String stgns = "stgns";
					// While the extension filter is active, a name not ending in stgns gets
					// ".stgns" appended; for example, backup becomes backup.stgns, and
					// backup.stgns is kept as it is.
					if(!file.getName().endsWith(stgns)){
						if(fc.getFileFilter() instanceof FileNameExtensionFilter){
							file = new File(file.getAbsolutePath()  + "." + stgns);
						}
					}
					
					// Overwriting needs an explicit yes; the initial choice is the "Nie" button,
					// and any answer other than YES_OPTION cancels.
					if(file.exists()){
						Object[] buttons = {"Tak", "Nie"};
						int result = JOptionPane.showOptionDialog(MAIN.frame,
				    	    "Plik " + file.getAbsolutePath() +
				    	    " już istnieje!\nCzy chcesz nadpisać ten plik?",
				    	    "Nadpisać plik?", 
				    	    JOptionPane.YES_NO_OPTION,
				    	    JOptionPane.QUESTION_MESSAGE,
				    	    null,
				    	    buttons,
				    	    buttons[1]);
						if(result != JOptionPane.YES_OPTION){
							setStatusLabel("Zapis anulowany", darkOrange);
							return;
						}
					}
					
					// The whole container is written as one serialized object, which is exactly
					// what writeToDeviceRequest reads back.
					oos = new ObjectOutputStream(new FileOutputStream(file));
					oos.writeObject(sacc);
					oos.flush();
					
					setStatusLabel("Zapis do pliku udany", darkGreen);
				
				}catch(IOException e){
					JOptionPane.showMessageDialog(MAIN.frame, "Błąd podczas zapisu do pliku", "Błąd", JOptionPane.ERROR_MESSAGE);
					setStatusLabel("Błąd podczas zapisu do pliku", Color.red);
					e.printStackTrace();
					return;
				}catch(Exception e){
					e.printStackTrace();
					JOptionPane.showMessageDialog(MAIN.frame, e.getMessage(), "Błąd", JOptionPane.ERROR_MESSAGE);
					setStatusLabel("Błąd komunikacji z urządzeniem podczas pobierania danych", Color.red);
				}finally{
					try{
						if(oos != null) oos.close();
					}catch(IOException e1){
					}
				}
			}
		};
		
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Odczytywanie ustawień, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}

	private void writeToDeviceRequest(){
		if(!MAIN.get().isConnected()){
			JOptionPane.showMessageDialog(MAIN.frame, "Brak połączenia z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		setStatusLabel("Zapis ustawień i kodów zdarzeń do nadajnika", darkGreen);
		
		// Existence is checked before the wait dialog starts, using whatever setFilePath stored
		// last.
		File file = new File(filePath);
		if(!file.exists()){
			JOptionPane.showMessageDialog(MAIN.frame, "Plik o podanej ścieżce nie istnieje", "Błąd", JOptionPane.ERROR_MESSAGE);
			setStatusLabel("Błąd odczytu pliku", Color.red);
			return;
		}
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ObjectInputStream ois = null;
				
				try{
					// Deserialization goes through openSettingsStream, so a disallowed class fails
					// with InvalidClassException; that, like a readable object of another type,
					// ends in the IOException catch.
					ois = openSettingsStream(file);
					Object obj = ois.readObject();
					if(!(obj instanceof SettingsAndCodesContainer))
						throw new IOException();
					
					SettingsAndCodesContainer sacc = (SettingsAndCodesContainer) obj;
					
					// The device's current revision and name are read fresh, and
					// getParametersToSave below depends on the revision this call sets.
					Common.executeComParamTask(TaskId.GET_SW_VER_SETTINGS);
					
					long swVer = Parameter.SYS_FIRMWARE_REVISION.value;
					String deviceName = Parameter.DEVICE_NAME.string;
					// Replacing null keeps the equals call below from running on a null receiver;
					// the file's name must still match this text exactly.
					if(deviceName == null) deviceName = "nadajnika";
					
					// Only the file's revision is range-checked: it passes when it lies between
					// 200 and 250 inclusive or equals 148. For example, 230 and 148 pass while 199
					// and 251 are refused; a refused revision or a differing device name stops
					// before anything is written.
					boolean versionCondition = (sacc.getSwVer() > 250 || sacc.getSwVer() < 200) && sacc.getSwVer() != 148;
					
					if(versionCondition || !deviceName.equals(sacc.getDeviceName())){
						String msg = "Podłączony nadajnik to " + deviceName + " z firmware o numerze " + swVer;
						msg += "\nplik przeznaczony jest dla " + sacc.getDeviceName() + " z firmware " + sacc.getSwVer();
						JOptionPane.showMessageDialog(MAIN.frame, msg, "Plik przeznaczony jest dla innej wersji firmware", JOptionPane.ERROR_MESSAGE);
						setStatusLabel("Błąd odczytu pliku", Color.red);
						return;
					}
					
					ArrayList<Parameter> knownParams = getParametersToSave();
					
					// usun pin code przy polaczeniu TCP
					if(MAIN.get().chTCP()){
						int indexToRemove = -1;
						if(MAIN.get().chTCP()){
							for(int i = 0; i < sacc.getParams().size(); i++){
								if(sacc.getParams().get(i).getParameter() == Parameter.PIN_CODE) indexToRemove = i;
							}
						}
						if(indexToRemove != -1) sacc.getParams().remove(indexToRemove);
					}
					
					// sprawdza parametry znane w obecnej wersji i znajduje je w nowym ustwaienio i stare parametry
					ArrayList<ParamKeyValue> paramsFromFile = sacc.getParams();
					ArrayList<ParamKeyValue> paramsToSave = new ArrayList<ParamKeyValue>();
					// oczyszcza liste danych do zapisu, aby zapisac tylko te parametry, ktore sa znane
					// w stosunki do wersji firmware w docelowym nadajniku
					for(Parameter param : knownParams)
						for(ParamKeyValue pkv : paramsFromFile)
							if(pkv.getParameter() == param) paramsToSave.add(pkv);

					// zapis paramerow
					Common.writeParamList(paramsToSave);
					
					// zapis kodow zdarzen
					Common.executeWriteCodesTask(sacc.getCodesBlock(), 3);
					// zapis ustawien do nadajnika

					Common.executeTask(new ComTask(TaskId.SAVE_SETTINGS));
					
					// Verification uses the container's list, which under TCP no longer holds
					// PIN_CODE; a false result shows an internal-error message and skips the
					// success status.
					if(!Common.verifyParameters(sacc.getParams())){
						JOptionPane.showMessageDialog(MAIN.frame, "Błąd komunikacji z urządzeniem - błąd wewnętrzny", "Błąd", JOptionPane.ERROR_MESSAGE);
						setStatusLabel("Błąd komunikacji z urządzeniem", Color.red);
						return;
					}
					
					// A file revision that passed the range check but differs from the device's
					// still counts as written, but the status shows the HTML warning in red
					// instead of green success; for example, file 220 on device 230.
					if(sacc.getSwVer() != swVer){
						// Ostrzezenie o uzyciu plik z innych wersji firmware
						String msg = "<html>" +
								"UWAGA! Wgrano pliki ustawień z nadajnika "+
								sacc.getDeviceName() + " o wersji " + sacc.getSwVer() +
								"<br>Plik konfiguracyjny może nie zawierać wszystkich parametrów " +
								"przeznaczonych do tej wersji nadajnika" +
								"<br>Ustawienia i kody poprawnie zapisane do urządzenia" +
								"</html>";
						setStatusLabel(msg, Color.red);
					}else{
						// Wgrano poprawnie wszystkie parametry
						setStatusLabel("Ustawienia i kody poprawnie zapisane do urządzenia", darkGreen);
					}
				}catch(FileNotFoundException e){
					JOptionPane.showMessageDialog(MAIN.frame, "Plik o podanej ścieżce nie istnieje", "Błąd", JOptionPane.ERROR_MESSAGE);
					setStatusLabel("Błąd odczytu pliku", Color.red);
					return;
				}catch(IOException | ClassNotFoundException e){
					JOptionPane.showMessageDialog(MAIN.frame, "Plik nie jest poprawnym plikiem ustawień", "Błąd", JOptionPane.ERROR_MESSAGE);
					setStatusLabel("Błąd odczytu pliku", Color.red);
					return;
				}catch(Exception e){
					e.printStackTrace();
					JOptionPane.showMessageDialog(MAIN.frame, "Błąd komunikacji z urządzeniem", "Błąd", JOptionPane.ERROR_MESSAGE);
					setStatusLabel("Błąd komunikacji z urządzeniem", Color.red);
					return;
				}finally{
					try {
						if(ois != null) ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		PleaseWaitDialog pleaseWaitDialog = new PleaseWaitDialog(r, MAIN.frame);
		pleaseWaitDialog.setText("Zapis ustawień, proszę czekać");
		pleaseWaitDialog.setVisible(true);
	}
	
	/**
	 * Checks each class name in the stream before it is loaded. Array names lose their leading
	 * brackets; if one character is left it is a primitive array and is accepted at once,
	 * otherwise the leading L and trailing semicolon are cut off. For example,
	 * "[Ljava.lang.String;" is checked as java.lang.String, while "[I" passes unchecked.
	 */
	private static ObjectInputStream openSettingsStream(File file) throws IOException{
		return new ObjectInputStream(new FileInputStream(file)){
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
				String name = desc.getName();
				String element = name.replaceFirst("^\\[+", "");
				if(element.length() != name.length()){
					if(element.length() == 1) return super.resolveClass(desc);
					element = element.substring(1, element.length() - 1);
				}
				if(!isSettingsClass(element))
					throw new InvalidClassException(name, "Nieobsługiwana klasa w pliku ustawień");
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Accepts the container class, anything under rep. or java.util., and classes directly in
	 * java.lang; java.lang.Long passes, but java.lang.reflect.Proxy fails because another dot
	 * follows the java.lang. prefix.
	 */
	private static boolean isSettingsClass(String name){
		if(name.equals(SettingsAndCodesContainer.class.getName())) return true;
		if(name.startsWith("rep.") || name.startsWith("java.util.")) return true;
		return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
	}
	
	/**
	 * Builds the ordered list used by both saving and writing; its contents depend on MAIN.isCA,
	 * MAIN.hasDialer and the current SYS_FIRMWARE_REVISION value, so both callers read the
	 * revision first.
	 */
	public static ArrayList<Parameter> getParametersToSave(){
		ArrayList<Parameter> reqParamList = new ArrayList<Parameter>();

		reqParamList.add(Parameter.SYS_TEST_SIGNALINFO);
		reqParamList.add(Parameter.MY_NUMBER_SETTINGS);
		reqParamList.add(Parameter.ADC_LVL_BAT_LO_M_V);
		reqParamList.add(Parameter.ADC_LVL_BAT_HI_M_V);
		
		reqParamList.add(Parameter.POWER_LOW_BAT_ALARM_DELAY);
		reqParamList.add(Parameter.BATTERY_ALARM_INTERVAL);
		reqParamList.add(Parameter.POWER_NO_ACC_ALARM_DELAY_S);
		
		// Each loop adds eight consecutive parameters via Parameter.offset, starting from the
		// named one; this order is kept when reading and when writing.
		for(int i = 0; i < 8; i++)	reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_TYPE, i));
		for(int i = 0; i < 8; i++)	reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_DELAY_DS, i));
		
		reqParamList.add(Parameter.QUIET_LINES);
		
		if(MAIN.isCA){
			reqParamList.add(Parameter.SYS_ARMING_DELAY_S);	
			reqParamList.add(Parameter.SYS_DISARMING_DELAY_S);
			reqParamList.add(Parameter.ADC_TIMED_INPUTS_SENS_DS);
			reqParamList.add(Parameter.EVENT_ON_RESET_LINE);
			reqParamList.add(Parameter.ADC_LVL_EOL_RESISTORS_H_W);
		}
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.OUTPUT_0_TYPE, Parameter.OUTPUT_1_TYPE	
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.OUTPUT_0_DURATION_MS, Parameter.OUTPUT_1_DURATION_MS
		}));
		
		reqParamList.add(Parameter.BLOCKED_LINES);
		
		reqParamList.add(Parameter.LINE1_CLIP_BLOCKING);
		reqParamList.add(Parameter.LINE2_CLIP_BLOCKING);
		
		if(MAIN.isCA){
			reqParamList.addAll(Arrays.asList(new Parameter[]{
				Parameter.OUT_IMPULSDURATION1, Parameter.OUT_IMPULSDURATION2,
				Parameter.OUT_IMPULSOFFDURATION1, Parameter.OUT_IMPULSOFFDURATION2
			}));
		}
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.MODEM_PHONE_SMS_0, Parameter.MODEM_PHONE_SMS_1												
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.MODEM_PHONE_PROG_0, Parameter.MODEM_PHONE_PROG_1, Parameter.MODEM_PHONE_PROG_2												
		}));
		
		for(int i = 0; i < 10; i++)	reqParamList.add(Parameter.offset(Parameter.MODEM_PHONE_USER_0, i));
		
		reqParamList.add(Parameter.MODEM_PHONE_TO_GROUP_MAP);
		reqParamList.add(Parameter.CLIENTACCESS);	
		reqParamList.add(Parameter.OPTIONS_WORD);
	
		// The comparisons are strict: revision 210 adds none of these, 211 adds all three, and
		// P_JAMMING needs 219 or higher.
		if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 210){
			reqParamList.add(Parameter.P_EXTTESTS);
			reqParamList.add(Parameter.P_POWERUP);
			reqParamList.add(Parameter.POWER_BAT_TEST_PERIOD_M);
		}
		
		if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 218){
			reqParamList.add(Parameter.P_JAMMING);
		}
		
		// PIN_CODE is always listed; writeToDeviceRequest removes it from the container when
		// connected over TCP.
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.PIN_CODE
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.MODEM_UDP_SERVER_1_DOMAIN, Parameter.MODEM_UDP_SERVER_1_PORT,
			Parameter.MODEM_UDP_SERVER_2_DOMAIN, Parameter.MODEM_UDP_SERVER_2_PORT
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.MODEM_APN_NAME, Parameter.MODEM_APN_USER, Parameter.MODEM_APN_PWD
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.SYS_HIDDEN_TEST_INTERVAL_E, Parameter.MODEM_RETRIES_UDP,
			Parameter.MODEM_TIMEOUT_UDPCONFIRM_S, Parameter.MODEM_TIMEOUT_SMSCONFIRM_S,
			Parameter.SYS_TEST_INTERVAL_S, Parameter.MODEM_NONCON_MALF_ON_DELAY
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.MODEM_ALARM_SPAM_LIMIT_VALUE_N, Parameter.MODEM_ALARM_SPAM_LIMIT_WINDOW_M,
			Parameter.MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M
		}));
		
		reqParamList.addAll(Arrays.asList(new Parameter[]{
			Parameter.MODEM_CONTROL_SERVER_DOMAIN, Parameter.MODEM_CONTROL_SERVER_PORT
		}));
		
		if(MAIN.hasDialer){
			reqParamList.add(Parameter.DIAL_CONFIRMATION_FROM_STATION); 
			reqParamList.add(Parameter.DIAL_NUM1);  
			reqParamList.add(Parameter.DIAL_NUM2);  
			reqParamList.add(Parameter.DIAL_ACTIVE_FILT);  
			reqParamList.add(Parameter.DIAL_MIN_TIME_CODE);  
			reqParamList.add(Parameter.DIAL_MAX_TIME_CODE);  
			reqParamList.add(Parameter.DIAL_TIMEOUT_TO_RESET_PROTOCOL);
		}
		
		reqParamList.add(Parameter.POWER_MAX_CURRENT_M_A);
		reqParamList.add(Parameter.POWER_CT_CNT);
		
		// Temperature and current entries are interleaved per index, giving sixteen entries
		// ordered temperature 0, current 0, temperature 1, and so on.
		for(int i = 0; i < 8; i++){
			reqParamList.add(Parameter.offset(Parameter.POWER_CT_0_TEMP_D_C, i));
			reqParamList.add(Parameter.offset(Parameter.POWER_CT_0_CURRENT_M_A, i));
		}
		
		return reqParamList;
	}
	
	/**
	 * Serialized as a whole into .stgns files; its four fields are the stored format, and the
	 * openSettingsStream filter has to allow every class they contain.
	 */
	public static class SettingsAndCodesContainer implements Serializable{

		private long swVer;
		private ArrayList<ParamKeyValue> paramKeyValueList;
		private List<Integer> codesBlock;
		private String deviceName;
		
		public SettingsAndCodesContainer(long swVer, ArrayList<ParamKeyValue> pkv, List<Integer> cb, String deviceName){
			this.swVer = swVer;
			this.paramKeyValueList = pkv;
			this.codesBlock = cb;
			this.deviceName = deviceName;
		}
		
		public long getSwVer(){
			return swVer;
		}
		
		/**
		 * Returns the stored list itself, so changes made by callers, such as the PIN_CODE
		 * removal, alter the container.
		 */
		public ArrayList<ParamKeyValue> getParams(){
			return paramKeyValueList;
		}
		
		public List<Integer> getCodesBlock(){
			return codesBlock;
		}
		
		public String getDeviceName(){
			return deviceName;
		}
	}
	
}
