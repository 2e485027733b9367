/*
 * Serial-port transport built on jSSC. run opens comPort at comBaud with 8 data bits, 1 stop bit
 * and no parity. It subscribes to received-character events with this object as listener and
 * records the outcome in comState. The callback is invoked on success and on failure alike.
 * Incoming bytes pass from serialEvent to consumer.process, and outgoing data passes through
 * writeBytes. run, close and the two packet/byte writers synchronize on the instance; serialEvent
 * does not.
 */
package ctrl;

import ctrl.tasks.Packet;

import java.awt.Color;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import util.CallBack;
import util.Common;
import util.XPrintF;

public class ComTransport implements TransportLayer, Runnable, SerialPortEventListener {
	final MAIN main;
	
	public static enum State {
		CLOSED, OPENING, OPEN, ERROR
	}
	public State comState = State.CLOSED; 


	public static Integer BaudRates[] = { 9600, 14400, 19200, 28800, 38400, 56000, 57600, 115200, 128000, 256000, 1000000};
	
	/** COM port baudrate */
	public int comBaud = 57600;
	
	/** COM port name, e.g: "COM30" */
	public String comPort = "COM30";

	/** Reference to serial port */
	public SerialPort serialPort;
	
	public CallBack callback;
	public Consumer consumer;

	public ComTransport(MAIN main, String com, int baud, Consumer consumer, CallBack callback) {
		this.main = main;
		this.comBaud = baud;
		this.comPort = com;
		this.consumer = consumer;
		this.callback = callback;
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		if(event.isRXCHAR()){
			// Short delay before reading the available bytes
			try {
		        // The 300 ms pause on the event thread lets more bytes arrive, so a single
		        // readBytes call returns a larger block.
		        Thread.sleep(300);
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		    }
			try {
				// Reads whatever is available. A null or empty result is not passed to the
				// consumer.
				byte buffer[] = serialPort.readBytes();
				if (buffer != null && buffer.length > 0)
					consumer.process(buffer, buffer.length);
			}
			catch (SerialPortException ex) {
				XPrintF.xeprintfn("COM reader exception:" + ex.toString());
			}
		}
	}
	
	@Override
	public synchronized void run() {
		XPrintF.xprintfn(Common.colorGreen, "ComTransport.run()");
		// Each run creates a fresh SerialPort for comPort.
		this.serialPort = new SerialPort(comPort);
		comState = State.OPENING;
		try {
			serialPort.openPort();
			serialPort.setParams(comBaud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
	        serialPort.addEventListener(this);
			// OPEN is set only after every setup step succeeds. Any SerialPortException leaves the
			// state at ERROR.
			comState = State.OPEN;
			XPrintF.xprintfn(Common.colorComOut, comPort + " port opened successfully");
			// channelOpened is called only on success.
			main.channelOpened();
	
		}
		catch (SerialPortException ex) {
			XPrintF.xeprintfn("COM Error: " + ex.toString());
			comState = State.ERROR;
		}
		if (callback != null)
			callback.call();
	}
	
	/**
	 * Checks whether the serial port is open
	 * @return true, if the port is open
	 */
	@Override
	public boolean isOpen() {
		if (comState == State.OPEN) return true;
		else return false;
	}
	
	/**
	 * Closes connection
	 */
	@Override
	public synchronized void close() {
		// prevState is used only to choose the log message.
		State prevState = this.comState;
		
		this.comState = State.CLOSED;
		// The port is closed only if jSSC reports it opened. comState becomes CLOSED regardless.
		if (serialPort != null && serialPort.isOpened()) {
			try {
				serialPort.closePort();
				XPrintF.xprintfn(serialPort.getPortName() + " closed");
			}
			catch (SerialPortException e) {
				XPrintF.xprintfn(Common.colorRed, "COM exception while closing port:" + e);
			}
		}
		if (prevState != State.CLOSED) {
			XPrintF.xprintfn("Serial connection closed");
		} else {
			XPrintF.xprintfn("Serial connection already closed");
		}
	}
	
	/**
	 * Transmits packet
	 * @param packet
	 */
	public synchronized void writePacket(Packet packet) {
		if (main.showAll) XPrintF.xprintfn(Common.colorComOut, packet.printPacket(-1, 79));
		writeBytes(packet.getByteArray());
	}
	
	@Override
	public synchronized void writeBytes(byte[] ba) {
		// serialPort stays null until run has been called, so a write before run is only logged.
		if (serialPort == null) {
			XPrintF.xeprintfn(Color.RED, "Serial port closed");
			return;
		}
		try {
			serialPort.writeBytes(ba);
		}
		catch (SerialPortException e) {
			XPrintF.xeprintfn(Color.RED, "Serial port exception when writing");
		}
	}

	@Override
	public void writeString(String s) {
		XPrintF.xprintfn(Common.colorComOut, s);
		// Echoes the text to the console before encoding it with Common.defCharset.
		writeBytes(s.getBytes(Common.defCharset));
	}

}
