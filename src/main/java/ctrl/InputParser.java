/*
 * Splits an incoming byte stream into Packets and echoes the stream to the console. While no
 * packet is in progress, a Packet.MARKER[0] byte starts one, and each byte after that goes through
 * Packet.append. A completed packet is put on the static inputPacketQueue, and comEngine.inputLock
 * is notified so ComEngine wakes up. A partial packet is dropped when a single-byte ping arrives
 * or when more than 1000 ms have passed since the last call. TextBuilder formats the echo,
 * printing packet bytes and control characters as hex inside braces and other text as characters.
 */
package ctrl;

import jalnetor.ParserMessageBox;

import ctrl.tasks.Packet;

import java.awt.Color;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import util.Common;
import util.RShelper;
import util.Time;
import util.XPrintF;
import util.logger.Logger;

/**
 * Data consumer. Implements protocol parsing (converts input
 * bytes into packets).
 *
 */
public class InputParser implements Consumer {
	public final MAIN main;
	/**
	 * A value above 0 forces the echo even in packet mode. A value above 4 also prints every raw
	 * byte in gray.
	 */
	public int debug = 0;
	public int byteCnt = 0;
  public int idx = -1; // No index

	/**
	 * When on, bytes outside packets are appended to logStringBuilder as characters.
	 */
	private AtomicBoolean logging = new AtomicBoolean(false);
	private StringBuilder logStringBuilder = new StringBuilder();

	public void startLogging() {
		logging.set(true);
	}
	public void stopLogging() {
		logging.set(false);
	}

	public void resetLog() {
		logStringBuilder = new StringBuilder();
	}

	public String getLog() {
		return logStringBuilder.toString();
	}

	
  public InputParser(final MAIN _main, int idx) {
    main = _main;
    this.idx = idx;
  }
  
  public InputParser(final MAIN _main, int idx, int debug){
  	this(_main, idx);
  	this.debug = debug;
  }
  
  class TextBuilder {
  	StringBuilder sb = new StringBuilder();
  	/**
  	 * Holds the reason code of the previous print. A timestamp prefix is added only when a
  	 * packet-mode flush for reason 2 or 3 directly follows reason 0 or 1.
  	 */
  	int nl2;
  	/**
  	 * Prints buffered text
  	 * @param nl - 0 mode change, 1 packet start, 2 packet complete, 3 end of input block, 5 timeout
  	 */
  	public void print(int nl) {
			// Packet-mode text is echoed only with showAll or a debug level above 0. Plain text is
			// always echoed.
			if (sb.length() > 0 && (main.showAll || ! prevPacketMode || debug > 0)) {
				
			  StringBuilder sb2 = new StringBuilder(""); 
				if (prevPacketMode && (nl == 3 || nl == 2) && (nl2 == 0 || nl2 == 1))
					sb2 = new StringBuilder(String.format(Time.timestamp() + (idx >= 0 ? String.format("·[%d]I·", idx) : "·I·")));

				String lineEnd = "";
				// Reason 2 closes the brace and, with showAll, appends the packet summary.
				if (nl == 2) { lineEnd = "\n"; closePacket(); }
				
				Color color = Common.colorTCPIn;
				if (!main.chTCP())
					color = prevPacketMode ? Common.colorComIn : Common.colorBlue;
				
				String test = sb.toString(); 
				// Text containing this marker opens a ParserMessageBox showing the whole buffered
				// text.
				if (test.contains("@#$i ")) {
					test = test.substring(test.indexOf("@#$i ") + "@#$i ".length());
					int end = test.indexOf("\n");
					if (end != -1) test = test.substring(0, end);
					new ParserMessageBox(sb.toString());
				}
				if (test.contains(":>" + "{|)")) {
					RShelper.printfRS("RSDEBUG ucze piloty");
				}
	 			
				XPrintF.xprintf(color, 
						forceNewLine ? "\n" : sb2.toString() + RECON.replace(sb.toString()) + lineEnd);
				forceNewLine = false;
			}

			// The buffer is reset even when nothing was printed, so suppressed text is discarded.
			sb = new StringBuilder();
			nl2 = nl;
  	}
  	
  	String format = "%02x";
  	
		boolean prevPacketMode = false;
		boolean braceOpen = false;
  	public void openPacket() {
  		// The brace opens only once per packet. byteCnt restarts at 1 there.
  		if (! braceOpen) {
  			sb.append("{");
  			braceOpen = true;
  			byteCnt = 1;
  		}
  		format = "%02x";
  	}
  	
  	public void closePacket() {
  		// The brace closes only with showAll. The summary shows K for a Valid check and N
  		// otherwise, then the length and type. The format switches to characters in either case.
  		if (braceOpen && main.showAll) {
  			sb.append("}");
  			if (packet != null) {
  				sb.append(String.format(
  						"[%c%d%s]", (packet.check() == Packet.Check.Valid ? 'K' : 'N'), packet.getLength(), packet.getType().name()));
  			}
  			braceOpen = false;
  		}
  		format = "%c";
  	}
  	
		public void append(Integer byteValue, boolean newPacketMode) {
			if (byteValue == null) return;
			
			if (! newPacketMode && logging.get()) {
				logStringBuilder.append((char)byteValue.intValue());
			}
			
			// A mode change flushes the buffer, so text and packet bytes print separately in their
			// own colors.
			if (prevPacketMode != newPacketMode) {
				print(0);
				prevPacketMode = newPacketMode;
			}

			byteCnt++; 

			// Packet bytes and control characters are printed as hex inside braces
			if ((newPacketMode || (byteValue < 32 && byteValue != 10 && byteValue != 13))) 
				openPacket(); 
			else 
				closePacket();

			// For example, byte 7 in text mode prints as {07, while byte 65 prints as A.
			sb.append(String.format(format, byteValue));
		}
  };
  
  TextBuilder tb = new TextBuilder();

	public Packet packet;
	boolean forceNewLine = false;

	/**
	 * Static, so it is shared by every parser. ComEngine drains it on its own thread.
	 */
	public static Deque<Packet> inputPacketQueue = new ConcurrentLinkedDeque<>();

	long lastInputTime;

	/**
	 * Consumer method - parses packets from input stream
	 * @param inputBytes - array containing new input bytes
	 * @param length	 - number of received bytes
	 */
  @Override
  public void process(byte[] inputBytes, int length) {
  	if (debug > 0) 
  		XPrintF.xprintfn("process");
  		
  	if (inputBytes != null && length > 0) {
  		boolean ping = false;

  		// Single '*' or '|' byte is a ping
  		if (length == 1 && (inputBytes[0] == 42 || inputBytes[0] == 124)) {
  			// A lone '*' or '|' is echoed at once as a ping.
  			XPrintF.xprintf("%c", inputBytes[0]);
  			forceNewLine = true;
  			ping = true;
  		}
  		// A ping returns here only when it interrupts a partial packet. Otherwise it falls through
  		// and is parsed as an ordinary byte.
  		if (packet != null && (ping || 
  				(lastInputTime > 0 && System.currentTimeMillis() - lastInputTime > 1000))) {
  			// Packet timeout
  			tb.print(5); 
  			packet = null;
  			if (ping) return;
  		}
    	
  		for(int i = 0; i < length ; i++) { // process bytes
  			Integer byteValue = inputBytes[i] & 0xFF;

  			if (debug > 4)
  				XPrintF.xprintf(Color.GRAY, String.format("%02x", byteValue));

  			if (packet == null) { // not still receiving packet
  				// Marker bytes inside a packet in progress are data for Packet.append, not a new
  				// start.
  				if (byteValue == Packet.MARKER[0]) { // marker found = new packet
  					tb.print(1);
  					packet = new Packet();
  				}
  			}

  			if (packet != null) {
  				// The return value replaces the current packet, so a null return abandons it.
  				packet = packet.append(byteValue);
  			}

  			// The byte is echoed after append, so the marker byte itself already prints in packet
  			// mode.
  			tb.append(byteValue, packet != null);
  			
  			if (packet != null && packet.isComplete()) {

  				Logger.getInstance().log(packet.toString(true), Color.BLUE);
  				// The packet is queued before the notify so the woken engine finds it. notifyAll
  				// needs the monitor held.
  				inputPacketQueue.add(packet);
  				
  				synchronized (main.comEngine.inputLock) {
  					main.comEngine.inputLock.notifyAll();
  				}
  				tb.print(2);
  				packet = null;
  			}
  		}
			tb.print(3);	

  		// Stays nonzero only while a packet is left partial, which arms the 1000 ms timeout for
  		// the next call.
  		lastInputTime = packet != null ? System.currentTimeMillis() : 0;
  	}
  }
}
