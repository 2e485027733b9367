/*
 * Builds a Swing row for choosing a serial port and baud rate, opening or closing it, or starting
 * and stopping a TCP server, with a status label. Both buttons read and change the channel state
 * held by main, switching its channel before opening. Whenever that state changes, update() must
 * run to redraw the button texts and the status from main. COMCallBack wraps update() as a
 * CallBack.
 */
package ui;

import ctrl.ComTransport;
import ctrl.MAIN;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jssc.SerialPortList;

import ui.components.TasksButton;

import util.CallBack;
import util.Common;
import util.Settings;

/** Panel połączenia z urządzeniem: port COM, serwer TCP i stan połączenia */
public class COMPortPanel extends JPanel {
	final MAIN main;
	JComboBox<String> cmbPort;
	JComboBox<Integer> cmbBaud;
	JTextField txtTcpPort;
	JButton btnConnect = new JButton(), btnTCP;
	JLabel lblStatus = new JLabel();

	public class COMCallBack implements CallBack {
		@Override
		public void call() {
			update();
		}
	}

	public COMPortPanel(MAIN main, boolean full) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.main = main;
		Vector<String> ports = new Vector<String>(Arrays.asList(SerialPortList.getPortNames()));
		// The saved port is added even when the system does not list it, so the saved choice can
		// still be selected.
		if (!ports.contains(Settings.comPort)) ports.add(Settings.comPort);
		add(new JLabel("Port COM:"));
		add(cmbPort = new JComboBox<String>(ports));
		cmbPort.setEditable(true);
		cmbPort.setSelectedItem(Settings.comPort);
		if (full) {
			add(new JLabel("Pr\u0119dko\u015b\u0107:"));
			// The baud combo exists only in full mode, so open() falls back to
			// Settings.comBaudRate when it is null.
			add(cmbBaud = new JComboBox<Integer>(ComTransport.BaudRates));
			cmbBaud.setSelectedItem(Settings.comBaudRate);
		}
		add(btnConnect);
		btnConnect.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// While the TCP channel is active, this button reopens the serial channel instead
				// of disconnecting.
				if (isOpen() && !isTCPChannel()) disconnect();
				else open();
			}
		});
		if (full || MAIN.TCPControl) {
			add(new JLabel("Port TCP:"));
			add(txtTcpPort = new JTextField(String.valueOf(Settings.tcpPort), 6));
			add(btnTCP = new JButton());
			btnTCP.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					if (isOpen() && isTCPChannel()) disconnect();
					else startTCP(Integer.parseInt(txtTcpPort.getText().trim()));
				}
			});
		}
		if (full) add(new TasksButton(main));
		add(lblStatus);
		update();
	}

	public void open() {
		if (isTCPChannel()) main.switchChannel(MAIN.Channel.SERIAL);
		// Reading the editor's text rather than the selected item lets a typed port name be used
		// even if it is not in the list.
		main.openCOM(cmbPort.getEditor().getItem().toString().trim(),
				cmbBaud != null ? (Integer) cmbBaud.getSelectedItem() : Settings.comBaudRate);
	}

	public void startTCP(int port) {
		main.switchChannel(MAIN.Channel.TCP);
		main.openTCP(port);
	}

	void disconnect() {
		main.closeChannel();
		main.mainPanel.recordPanel.setEnableReadingRecordsFromFile(true);
	}

	public boolean isTCPChannel() {
		return main.chTCP();
	}

	/** Otwarty bieżący kanał: port COM albo działający serwer TCP */
	boolean isOpen() {
		// The TCP channel counts as open while the server runs, even with no client attached.
		if (isTCPChannel()) return main.tcpServer != null && !main.tcpServer.isStopped();
		return main.transport != null && main.transport.isOpen();
	}

	public void update() {
		Common.runOnEDT(new Runnable() {
			@Override public void run() {
				boolean tcp = isTCPChannel(), open = isOpen();
				btnConnect.setText(open && !tcp ? "Roz\u0142\u0105cz" : "Po\u0142\u0105cz");
				if (btnTCP != null) btnTCP.setText(open && tcp ? "Zatrzymaj serwer TCP" : "Uruchom serwer TCP");
				String status;
				// Checks run in a fixed order: a connected device first, then the TCP server
				// state, then a serial open error, then plain open or closed. So a port whose open
				// failed reports the error only when no device is connected and TCP is not the
				// channel.
				if (main.isConnected()) status = "Po\u0142\u0105czono z urz\u0105dzeniem";
				else if (tcp) status = open ? "Serwer TCP oczekuje na po\u0142\u0105czenie" : "Serwer TCP zatrzymany";
				else if (main.transport instanceof ComTransport && ((ComTransport) main.transport).comState == ComTransport.State.ERROR)
					status = "B\u0142\u0105d otwarcia portu " + ((ComTransport) main.transport).comPort;
				else status = open ? "Port otwarty, oczekiwanie na urz\u0105dzenie" : "Port zamkni\u0119ty";
				lblStatus.setText(status);
			}
		});
	}
}
