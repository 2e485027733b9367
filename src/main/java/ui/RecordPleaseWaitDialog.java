/*
 * Shows a modal, borderless dialog that reads stored records from a device in batches of five,
 * displaying progress and the timestamp of the newest record received. Opening the window starts a
 * background thread running readRegister. The stop button sets a shared AtomicBoolean from another
 * thread; readRegister checks it after each batch, and it is also passed to the record task.
 * Screen updates are posted with SwingUtilities.invokeLater because the reading runs off the event
 * thread. The dialog hides and disposes itself when reading completes, is stopped, or fails.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import rep.Database;
import rep.Parameter;
import rep.Record;

import util.Common;
import util.Time;

@SuppressWarnings("serial")
public class RecordPleaseWaitDialog extends JDialog{
	
	private JButton button;

	private JProgressBar progressBar;

	private JLabel label;

	private JLabel latestRecordDateLabel;

	/**
	 * Set by the button thread and polled by the reading thread. Nothing here resets it to false.
	 */
	private AtomicBoolean stop = new AtomicBoolean(false);

	
	public RecordPleaseWaitDialog(Window window) {
		// With APPLICATION_MODAL, a caller's setVisible(true) blocks until readRegister calls
		// dispose.
		super(window, Dialog.ModalityType.APPLICATION_MODAL);
		
		// Closing from the window frame does nothing, so the dialog goes away only when
		// readRegister ends.
		super.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		super.setTitle("Proszę czekać");
		super.setUndecorated(true);
		super.setLayout(new BorderLayout());
		super.setSize(250, 125);
		JPanel mainPanel = new JPanel(new GridLayout(0, 1));
		mainPanel.add(label = new JLabel("Trwa odczyt rejestratora...", SwingConstants.CENTER));
		mainPanel.add(latestRecordDateLabel = new JLabel("", SwingConstants.CENTER));
		
		JPanel progressBarPanel = new JPanel(new FlowLayout());
		progressBarPanel.add(progressBar = new JProgressBar());
		progressBar.setPreferredSize(new Dimension(220, 15));
		mainPanel.add(progressBarPanel);
		
		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(button = new JButton("Przerwij odczyt"));
		mainPanel.add(buttonPanel);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(mainPanel,BorderLayout.CENTER);
		panel.setBorder( BorderFactory.createLineBorder(Color.BLACK));
		super.add(panel, BorderLayout.CENTER);
		
		super.setLocationRelativeTo(window);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The label and button changes are sent back to the event thread through
				// invokeLater, while the flag is set from this worker thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								button.setEnabled(false);
								label.setText("<HTML><CENTER>Zatrzymywanie odczytu... <BR>proszę czekać</CENTER></HTML>");
							}
						});
						
						buttonClicked();
					}
				}).start();
			}
		});
		
		
		super.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
				
				// windowOpened fires once the dialog is shown, so reading starts after it is
				// visible. Running readRegister on the event thread would freeze the dialog.
				new Thread(new Runnable() {	
					@Override
					public void run() {
						readRegister();
					}
				}).start();
			}
			
			@Override
			public void windowIconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeiconified(WindowEvent e) {
			}
			
			@Override
			public void windowDeactivated(WindowEvent e) {
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
			}
			
			@Override
			public void windowClosed(WindowEvent e) {
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
	}
	
	/**
	 * Clamps the value to 0..100, then copies it into the final pr so the Runnable can capture it.
	 */
	private void setProgress(int progress) {
		if(progress > 100) {
			progress = 100;
		}
		
		if(progress < 0) {
			progress = 0;
		}
		
		final int pr = progress;
		SwingUtilities.invokeLater(new Runnable() {	
			@Override
			public void run() {
				progressBar.setValue(pr);
			}
		});
	}
	
	private void setLatestReadedRecordDateInfo(final long timeStamp) {
		SwingUtilities.invokeLater(new Runnable() {	
			@Override
			public void run() {
				String text = "<HTML><CENTER>Data ostatniego odczytanego rekordu:<BR>";
				text += Time.secToLocalTimeDate(timeStamp);
				text += "</CENTER></HTML>";
				latestRecordDateLabel.setText(text);
			}
		});
	}
	
	protected void buttonClicked() {
		stop.set(true);	
	}

	private void readRegister() {
		try {
			Common.executeComParamTask(TaskId.READ_VITIAL_SETTINGS);
			
			// Each record takes 32 address units and the end address is inclusive. For example, a
			// start of 0 and an end of 992 give 992/32 + 1 = 32 records.
			long regSize = (Parameter.DB_END.value - Parameter.DB_START.value) / 32L + 1; // liczba rekordów mieszczących się w rejestratorze
			
			long numberOfRecordsToRead = Parameter.DB_NEXT_IDX.value; // może przekraczać pojemność rejestratora
			
			// nie odczytuj więcej rekordów niż mieści rejestrator
			if(numberOfRecordsToRead > regSize) {
				numberOfRecordsToRead = regSize;
			} 
			
			long readedRecordsNumber = 0; // liczba już pobranych rekordów
		
			// odczyt zaczyna się od rekordu poprzedzającego DB_FREE_RECORD
			long addr = Parameter.DB_FREE_RECORD.value - 32L;
			// The loop never changes the address itself. Each batch reads from whatever
			// Database.getReadoutAddress() returns at that point.
			Database.setReadoutAddress(addr);
				
			// Allows one extra batch. For 12 records, the count goes 5, 10, 15, 20, so four
			// batches run and progress shows 41, 83, 100, 100.
			while(readedRecordsNumber < numberOfRecordsToRead + 5L) {
				// Pobierz kolejne 5
									
				Common.executeComRecordTask(TaskId.READ_RECORDS, Database.getReadoutAddress(), stop);
					
				// Wylicz postęp
				readedRecordsNumber += 5L;
				// If there are 0 records to read, the division yields Infinity, the cast gives
				// Integer.MAX_VALUE, and the clamp below turns it into 100. The loop still runs
				// one batch.
				int res = (int)((((double)readedRecordsNumber) / numberOfRecordsToRead) * 100.0);
				
				if(res > 100) {
					res = 100;
				}
					
				setProgress(res);
					
				// Pokaż datę ostatniego odczytanego rekordu
				Record latestRecord = MAIN.get().database.getLatestAddedRecord();
				
				if(latestRecord != null) {
					setLatestReadedRecordDateInfo(latestRecord.timestamp);
				}
					
				// Checked only after a batch and the screen updates, so the batch already
				// requested still finishes and is shown.
				if(stop.get()) {
					break;
				}

				Thread.sleep(10);
			}
		} catch(Exception e) {
			// Any exception, including an interrupted sleep, shows this message and then continues
			// on to close the dialog.
			JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji podczas odczytu rejestratora", "Błąd", JOptionPane.ERROR_MESSAGE);
		}
		
		// Reached after completion, a stop, or an error. dispose releases the caller blocked by
		// the modal dialog.
		setVisible(false);
		dispose();
	}

	
	
	
}
