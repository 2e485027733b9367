/*
 * Runs a background thread that drains a queue of outgoing packets, gives each a rolling sequence
 * number and writes it to the TCP or serial transport selected by the current channel. Producers
 * call send(), which enqueues the packet and wakes the thread through outputLock; otherwise the
 * thread checks again every 500 ms. It stops once the main running flag is cleared.
 */
package ctrl;

import ctrl.tasks.Packet;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import util.Common;
import util.XPrintF;

public class PacketSender implements Runnable {
	final MAIN main;

	public PacketSender(MAIN main) {
		this.main = main;
	}
	
    /**
     * A concurrent deque, so producers on other threads can add while the sender polls, and a
     * paced packet can be put back at the head.
     */
    public Deque<Packet> outputPacketQueue = new ConcurrentLinkedDeque<Packet>();
    public Object outputLock = new Object();
    
    public void send(Packet packet) {          //just add to OUTPUT queue
        outputPacketQueue.add(packet);
        if (MAIN.DEBUG_TASKS)
            XPrintF.xprintfn(Common.colorCyan, "Notify "+System.currentTimeMillis());
        synchronized (outputLock) {
            outputLock.notifyAll();
        }
    }
    
    /**
     * Starts at 1 and wraps from 65535 back to 1, so 0 is never assigned.
     */
    int sequenceNo = 1;
    Packet packet;
    long lastTxTime;
    
    @Override
    public void run() {
        while (main.running) {
        	while ((packet = outputPacketQueue.pollFirst()) != null) {
        		// TCP pacing: if the last TCP write was under 100 ms ago, the packet goes back to
        		// the head and the thread waits until the next send() or up to 500 ms. Only TCP
        		// writes update lastTxTime, so serial is not paced.
        		if (main.chTCP() && (System.currentTimeMillis() - lastTxTime < 100)) { //BUFOR 
        			outputPacketQueue.addFirst(packet);
        			break;
        		}
        		
        		if (MAIN.DEBUG_TASKS)
                    XPrintF.xprintfn(Common.colorCyan, "To send:(%d) Sending: "+System.currentTimeMillis()+": "+packet.getType().name(), outputPacketQueue.size());

                // For example, the packet sent when sequenceNo is 65535 gets 65535, and the next
                // packet gets 1.
                packet.assignSeq(sequenceNo);					//add seq no to message (seq no is incremented)
                if (++sequenceNo == 65536)
            		sequenceNo = 1;
            	
            	if (main.chTCP()) {										//sending to tcp
                    if (main.tcpTransport != null) {
                    	if (MAIN.DEBUG_TASKS)
                            XPrintF.xprintfn(Common.colorCyan, "Sending to tcp");
                        ((TCPTransport) main.tcpTransport).writePacket(packet);
                        lastTxTime = System.currentTimeMillis();
                    } else {
						// The packet has already been taken from the queue and is not put back.
						XPrintF.xprintfn(Common.colorCyan, "Tcp not connected");   		//if connection with tcp is dropped the message otputs here
					}
            	}else {									// sending to com
            		if (main.transport != null) {
                        if (MAIN.DEBUG_TASKS)
                            XPrintF.xprintfn(Common.colorCyan, "Sending to com");
                        ((ComTransport) main.transport).writePacket(packet);
            		}
					else XPrintF.xprintfn("COM transport NULL");
				}
            }
        	synchronized (outputLock) {
                try {outputLock.wait(500);}
                catch (InterruptedException e) {
                	Thread.currentThread().interrupt();
                }
            }
        }
        XPrintF.xprintfn(Common.colorRed, "\n\nCOM sender thread stopped!\n");
    }
}
