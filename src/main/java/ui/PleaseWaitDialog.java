/*
 * Shows an undecorated, application-modal notice while a Runnable runs on a separate thread that
 * starts when the window opens. Because the dialog is modal, the caller's setVisible(true) blocks
 * until the worker hides and disposes the dialog, so code after that call runs once the work ends.
 * When there is no connection, the runnable is skipped and an error message is shown instead.
 */
package ui;

import ctrl.MAIN;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import util.Common;

public class PleaseWaitDialog extends JDialog {
	private Runnable runnable;
	private JLabel label;
	
	public PleaseWaitDialog(Runnable r, Window window) {
		super(window, Dialog.ModalityType.APPLICATION_MODAL);
		runnable = r;
		// Closing is disabled so the notice stays up until the worker ends.
		super.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		super.setTitle("Prosz\u0119 czeka\u0107");
		super.setUndecorated(true);
		super.setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		mainPanel.add(label = new JLabel("Zapis ustawie\u0144, prosz\u0119 czeka\u0107", JLabel.CENTER));
		super.add(mainPanel, BorderLayout.CENTER);
		// The dialog is made wider when MAIN.onlyProgramming is set.
		super.setSize(200, 100);
		if (MAIN.onlyProgramming)
			super.setSize(650, 100);
		super.setLocationRelativeTo(window);
		super.addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {
				dialogWindowOpened();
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
	 * Label changes go through Common.runOnEDT rather than touching the label directly.
	 */
	public void setText(final String text) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				label.setText(text);
			}
		};
		Common.runOnEDT(r);
	}
	
	/**
	 * Starting the work on open means the dialog is already shown, and the new thread leaves the
	 * event thread free to paint it.
	 */
	protected void dialogWindowOpened() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (MAIN.get().isConnected())	
					runnable.run();
				else
					JOptionPane.showMessageDialog(MAIN.frame, "Brak po\u0142\u0105czenia z urz\u0105dzeniem", "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
				setVisible(false);
				dispose();
			}
		}).start();
	}
}
