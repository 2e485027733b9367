/*
 * Models one request/response exchange with a device: outgoing packets wait in one selectable list
 * and device replies collect in another, while a synchronized state moves from IDLE through QUEUED
 * and SENT to a response, timeout or cancel state. The constructor may queue a fixed request
 * packet. processResponse stores a reply and runs parseInputPacket, which updates MAIN
 * (authorization, connection details, record database, upgrade info) and sets the final state.
 * timedOut turns an unanswered task into RESP_TIMEOUT. Each setState call notifies per-task
 * listeners, then listeners registered for the task's TaskId, then generic global listeners.
 */
package ctrl.tasks;

import com.google.common.base.Preconditions;

import ctrl.MAIN;
import ctrl.UpgradeInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.IntHolder;

import rep.Record;

import util.Common;
import util.Common.Listener;
import util.Common.Observable;
import util.XPrintF;

public class  ComTask  implements  Observable {
	/**
	 * Sentinel task built by the private constructor with no MAIN, no connection and no packets,
	 * so its getOutPacket returns Packet.EMPTY_PACKET. It is created before nextTaskIdx is
	 * initialized, so it takes serial id 0 and the first ordinary task gets 1.
	 */
	public static final ComTask IDLE = new ComTask();
	final MAIN main;
	
	/**
	 * Milliseconds, since timedOut compares them with differences of System.currentTimeMillis; the
	 * constructor picks 15000 for TCP and 7000 for any other connection.
	 */
	public static final int TIMEOUT_COM = 7000,
			                TIMEOUT_TCP = 15000;
	
	//======================================================================================
	
	public enum Connection {
		NONE, 
		COM,
		TCP
	}
	
	public enum State {
		IDLE, 
		QUEUED,         // queued to send
		SENT,           // physically sent to device
		RESP_RECEIVED,  // response packet received from device
		RESP_OK,        // response is Ok
		RESP_ERROR,     // response is Error
		RESP_TIMEOUT,   // response timeout (response packet was not received in allotted time)
		CANCELED;		// task was canceled;

		public String getName () {
			return name ();			
		}
	};

	//======================================================================================

	private Object stateSemafor = new Object ();
	private final TaskId id;
	private final Connection connection;
	private  State state = State.IDLE;
	/**
	 * Shared counter: each instance copies the current value into taskIdx and increments it,
	 * giving serial ids in creation order.
	 */
	private static long nextTaskIdx = 1;
	private final long taskIdx = nextTaskIdx ++;
	private final long creationTime = System.currentTimeMillis ();
	/**
	 * Zero means the task was never sent; timeSinceSent then prints "X" instead of an elapsed
	 * time.
	 */
	private long sentTime = 0; 
	private long lastUpdateTime = creationTime;
	private int timeout = TIMEOUT_COM;
	/**
	 * Set by sendNextPacket while more out packets remain and cleared by every final response
	 * state; toString marks it with "!".
	 */
	private boolean persistent = false;
	private boolean test = false;
		
	
	public  long getSerialId () {
		return  taskIdx;		
	}
	
	public ComTask setTest () {
		test = true;
		return this;
	}
	public boolean isTest () {
		// Also true for every task when the global MAIN.DEBUG_TASKS flag is on, which turns on the
		// debug printouts.
		if (MAIN.DEBUG_TASKS || test)
			return true;
		return false;
	}
	
	List<ComTask> job = null;
	public ComTask setJob (List<ComTask> job) {
		this.job = job;
		return this;
	}
	//======================================================================================
	static class PacketList {
		/**
		 * LIST_IS_EMPTY is the initial selectedIdx and makes getPacket return EMPTY_PACKET;
		 * GET_IDX, passed in an IntHolder, asks getPacket to report the selected index back.
		 */
		public  static final int  LIST_IS_EMPTY = -1, GET_IDX = -2;
		private Object lock = new Object ();
		private int selectedIdx = -1;
		private List<Packet> packets = new ArrayList<Packet> (); 
		
		
		/**
		 * Moves the selection only from the empty state to index 0, so later packets wait behind
		 * the current one: adding A then B leaves A selected.
		 */
		void addPacket (Packet packet) {
			synchronized (lock) {
				packets.add (packet);
				if (selectedIdx == LIST_IS_EMPTY)
					selectedIdx = 0;			
			}
		}
		
		/**
		 * Always selects the packet just added, so getPacket() yields the newest reply.
		 */
		void addPacketAndSelect (Packet packet) {
			synchronized (lock) {
				packets.add (packet);
				selectedIdx = packets.size () - 1;
			}
		}
		
		public Packet getPacket () {
			return getPacket (null);
		}

		public Packet getPacket (int idx) {
			return getPacket (new IntHolder (idx));
		}

		/**
		 * Throws IndexOutOfBoundsException when no packet follows: with 2 packets and index 1 the
		 * index becomes 2 and the check fails.
		 */
		public void incIdx () {
			synchronized (lock) {
				selectedIdx ++;
				Preconditions.checkElementIndex (selectedIdx, packets.size ());
			}
		}

		public int getSize () {
			synchronized (lock) {
				return packets.size ();
			}
		}
		/**
		 * oIdx works as an in/out parameter: null means the selected packet, GET_IDX is replaced
		 * by the selected index so the caller learns it, and any other value is read as an
		 * explicit index.
		 */
		public Packet getPacket (IntHolder oIdx) {
			synchronized (lock) {
				if (oIdx == null)
					oIdx = new IntHolder (selectedIdx);
				if (oIdx.value == GET_IDX)
					oIdx.value = selectedIdx;


				// A GET_IDX request on an empty list lands here too, because it was rewritten to
				// -1; the caller then finds LIST_IS_EMPTY in oIdx.value.
				if (oIdx.value == LIST_IS_EMPTY)
					return Packet.EMPTY_PACKET;

				Preconditions.checkElementIndex (oIdx.value, packets.size ());
				return packets.get (oIdx.value);
			}
		}
	    //---------------------------------------------------------------
		@Override
		public String  toString () {
		 // One line per packet, the selected one prefixed with "*", or "LIST EMPTY" if nothing was
		 // added.
		 StringBuilder sb = new  StringBuilder ();
		 int i = 0;
		 synchronized (lock) {
		 for (Packet p : packets)
			 sb.append ( (i ++ == selectedIdx) ? "*" : " " ).append (p.toString ()+"\n");
		 if (i == 0)
			 sb.append ("LIST EMPTY");
		 }
		 return sb.toString ();
		}		
	}
	//=======================================================================================
	private List<Listener> listeners = new ArrayList<Listener> ();

	
	/**
	 *  process  listeners for state changes
	 */
	@Override
	public Object addListener (Listener listener) {
		// Duplicates are kept, so a listener added twice is called twice per state change.
		listeners.add (listener);
		return this;
	}

	/**
	 *  list of listeners listening for any tasks
	 */
	private static List<Listener>  globalGenericListeners = new ArrayList<Listener> ();

	public static void addGlobalGenericListener  (Listener listener) {
		ComTask.globalGenericListeners.add (listener);
	}
		
	@Override
	public void removeListener (Listener listener) {
		 listeners.remove (listener);
	}	
	
	public static void removeGlobalGenericListener  (Listener listener) {
		ComTask.globalGenericListeners.remove (listener);
	}
	
	/**
	 *  map task type (id) -> global listeners
	 */
	private static   Map<TaskId, List<Listener>> globalListenersMap =  new HashMap <TaskId, List<Listener>> (); 
	
	/**
	 * Creates the TaskId's list on first use and ignores a listener already present for that id.
	 */
	public static synchronized void addGlobalListener  (TaskId taskId, Listener listener) {
		List<Listener> list = ComTask.globalListenersMap.get (taskId);
		if (list == null)
			ComTask.globalListenersMap.put (taskId, list = new ArrayList<Listener> ());
		
		if (!list.contains (listener))
			list.add (listener);		
	}

	/**
	 * An id with no registered list is a no-op.
	 */
	public static synchronized void removeGlobalListener  (TaskId taskId, Listener listener) {
		List<Listener> list = ComTask.globalListenersMap.get (taskId);
		if (list == null)
			return;
		list.remove (listener);		
	}	
	//======================================================================================
	private  ComTask () {
		 id = TaskId.IDLE;
		 main = null;
		 connection = null;
	}

	public ComTask (TaskId id) {
		this (id, false);
	}
	
	public ComTask (TaskId id, boolean debug) {
		// The connection follows MAIN's TCP setting; the debug argument becomes the task's test
		// flag.
		this (id, MAIN.get ().chTCP ()?Connection.TCP : Connection.COM, debug);
	}
	
	public ComTask (TaskId id, Connection con) {
		this (id, con, false);
	}
	
	public ComTask (TaskId id, Connection con, boolean test) {
		this.id = id;
		this.test = test;
		this.main = MAIN.get ();		
		connection = con;
		this.timeout = (connection == Connection.TCP) ? ComTask.TIMEOUT_TCP : ComTask.TIMEOUT_COM;
		// Only these five TaskIds get their request packet here; other tasks start with an empty
		// out list and need addOutPacket before they can be sent.
		switch (id) {
			case HELLO            : addOutPacket (Packet.buildPacket (Packet.Type.HelloQuerry)); break;
			case ADC_RESET        : addOutPacket (Packet.buildPacket (Packet.Type.ADCReset));  break;
			case ADC_OFF          : addOutPacket (Packet.buildPacket (Packet.Type.ADCOff));  break;
			case SAVE_SETTINGS    : addOutPacket (Packet.buildPacket (Packet.Type.SaveSettings));  break;
			case MODEM_EXECUTE_COMMAND : addOutPacket (Packet.buildPacket (Packet.Type.ModemExecuteCmd));  break;
			default:
		}

	}
	
	//======================================================================================
	
	// TODO use packet protocl
	public boolean isValidResponse (Packet packet) {
		// Matches the reply's resp field against the sequence of the selected out packet, e.g. out
		// seq 5 and resp 5 give true; an out sequence of 0 never matches.
		int seq = getOutPacket ().getSeq ();
		if (seq == 0)
			return false;
		if (seq != packet.getResp ())
			return false;		
		return true;
	}

	//======================================================================================s

	public String  timeSinceCreation () {
		// Elapsed milliseconds as a string, used in toString.
		return  "" + (System.currentTimeMillis () - creationTime);
	}
	
	public String timeSinceUpdate () {
		return  "" +    (System.currentTimeMillis () - lastUpdateTime); 
	}

	public String timeSinceSent () {
		return  sentTime == 0 ?
				"X" : "" +    (System.currentTimeMillis () - sentTime);
	}
	
	//======================================================================================
	
		
	private StringBuilder strBldr = new StringBuilder ();

	public String toString (boolean printFullPacketInfo) {
		return toString (printFullPacketInfo, false);
	}
	
	public String toString (boolean printFullPacketInfo, boolean printIAllPackets) {
		// One builder per task is reused, so its length is reset before each call.
		strBldr.setLength (0);
		// Yields a header such as "T:[[7]!HELLO,SENT,t:120,30,25]": serial id, "!" if persistent,
		// id, state, then ms since creation, last update and sending.
		strBldr.append (String.format ("T:[[%d]%s%s,%s,t:%s,%s,%s]",taskIdx, isPersistent () ? "!": "", 
				getId (),
				getState (),
				timeSinceCreation (),
				timeSinceUpdate (),
				timeSinceSent ()			
				));
		
		if (printFullPacketInfo)
			strBldr.append ("\n");
		
		String listName = "O";
		// Prints the out list first under label "O", then the in list under "I".
		for (PacketList pl : new  PacketList []{outPackets, inPackets}) {
			if (printIAllPackets)
				strBldr.append (String.format ("ALL %2d %s PCTS: ",pl.getSize (), listName)).append (pl.toString ());
			else {
				// GET_IDX makes getPacket write back the selected index, which is printed or
				// detected as an empty list.
				IntHolder oIdx = new IntHolder (PacketList.GET_IDX);
				Packet outPacket =	pl.getPacket (oIdx); 
				if (oIdx.value == PacketList.LIST_IS_EMPTY) {
					strBldr.append (String.format ("%s PCT LIST EMPTY" + (printFullPacketInfo ? "\n" : ""), listName));
				}
				else {
					strBldr.append (String.format ("%s%d(%d):", listName, oIdx.value, pl.getSize ()));
					strBldr.append (printFullPacketInfo ? 
							outPacket.toString () + "\n":
								outPacket.getName () + ";  ");
				}
			}
			listName = "I";
		}
		
		if ( ! printFullPacketInfo)
			strBldr.append ("\n");
		return strBldr.toString ();
	}

	@Override
	public String toString () {
		return toString (false);
	}
	//=======================================================================================s

	public void reportBeforeProcessing () {
		if (MAIN.DEBUG_TASKS || isTest ())
			XPrintF.xprintfn (Common.colorCyan, "$$$ ComTask GENERIC: Process response to task: " + toString ());				
	}
	
	public void reportAfterProcessing () {	
		if (MAIN.DEBUG_TASKS || isTest ())
			XPrintF.xprintfn (Common.colorCyan, "$$$ ComTask GENERIC: After processing: " + toString (false));						
	}
	//=======================================================================================s

	public static ComTask  processResponse (ComTask task, Packet resPacket) {
		// The reply is stored first because parseInputPacket reads it through getLastInPacket;
		// RESP_RECEIVED is set before parsing so listeners see it ahead of the final state.
		task.addInPacket (resPacket); 
		task.setState (State.RESP_RECEIVED);
		task.reportBeforeProcessing ();
		task.parseInputPacket ();
		task.reportAfterProcessing ();
		return task;
	}
	
	// default implementation for all ComTask porst.
	public  void parseInputPacket () {
		// Dispatches on the reply's type; types not handled below fall back to a generic Ok/Error
		// check unless the task is UNDEFINED or UNSOLICITED.
		Packet inPacket = getLastInPacket ();
		Packet.Type type = inPacket.getType ();
		switch (type) {
		case AccessDenied:
			// Only while not yet authorized: after more than one earlier retry the stored password
			// is cleared, then authorization is requested again with no device fields; the task
			// itself still ends RESP_OK.
			if (!main.authorization) {
				if (MAIN.passwordRetryCount > 1)
					MAIN.password = null;
				main.authorize (null, null, null, type); 
				MAIN.passwordRetryCount ++;				
			}
			setState (State.RESP_OK);
			break;
			
		case HelloResponse:
		case BootOk:
			// Fields default to 0xFFFFFFFF; a reply shorter than 28 bytes is not parsed and only
			// marks the task RESP_OK.
			long devId = 0xFFFFffffL;
			long setVer = 0xFFFFffffL;
			long firmware = 0xFFFFffffL;
			long auth  = 0xFFFFffffL;
			if (inPacket.packetLength < 28)
				;
			else {
				// Four words at offsets 12, 16, 20 and 24; the last one ends at byte 28, the
				// length checked above.
				devId = Common.buildLong (inPacket.raw, 12);
				setVer = Common.buildLong (inPacket.raw, 16);
				firmware = Common.buildLong (inPacket.raw, 20);
				auth = Common.buildLong (inPacket.raw, 24);
				// Goes through authorization when the auth word differs from 0x30 on a serial
				// channel; otherwise the connection is reported as established.
				if (auth != 0x30 && MAIN.get ().channel==MAIN.Channel.SERIAL) 
					main.authorize (devId, setVer, firmware, type);
				else {
					XPrintF.xtprintfn (isTest (), "packet HelloResponse valid fields devId:%d(0x%08x) setVer:%d(0x%08x) firmware:%d(0x%08x)", 
							devId, devId, setVer, setVer, firmware, firmware);
					XPrintF.xtprintfn (isTest (), "calling main.connectionOk()");
					main.connectionOk(devId, setVer, firmware, type);
				}
			}
			setState (State.RESP_OK);
			break;

		case RecordData:
			if (type != Packet.Type.RecordData) {
				XPrintF.xprintfn (Color.red, "Unrecognized response (%s) to event query %s", type.toString (), getId ().toString () ); 
				setState (State.RESP_ERROR);
				return;
			} else {
				// Records are added in order and the loop stops at the first one the database
				// rejects, skipping the rest; the task is still RESP_OK, and the record table
				// reloads either way.
				List<Record> events = inPacket.decodeEventData ();
				if (events != null) {
					for (Record e : events) {
						if (!main.database.add (e))
							break;
					}
					setState (State.RESP_OK);
				} else {
					XPrintF.xprintfn (Color.red, "Error processing events packet");
					setState (State.RESP_ERROR);
				}
				main.mainPanel.recordPanel.recordTable.reload ();
				
				break;
			}
		// No state change, so the task stays RESP_RECEIVED.
		case BootRecord:
			break;

		case BootRecordExt:
			XPrintF.xprintfn ("\nPARSE2\n");
			main.upgradeInfo.parseBootrecExt (inPacket);
			// upgradeInfo is replaced by a new UpgradeInfo filled from the same packet.
			main.upgradeInfo = inPacket.decodeBootrecExt (new UpgradeInfo (main));
			XPrintF.xprintfn (Common.colorRed, "BootRecordExt: Firmware info");
			setState (State.RESP_OK);
			break;		

		default:
			// UNDEFINED and UNSOLICITED tasks stay RESP_RECEIVED; for all others Ok gives RESP_OK,
			// while Error or any other type gives RESP_ERROR with a red message.
			switch (id) {
			case UNDEFINED:
			case UNSOLICITED:
				// responses to undefined or unsolicited tasks are ignored here
				break;
			default:
				// packet without params
				switch (type) {
				case Ok: 		                              setState (State.RESP_OK); break;
				case Error: 		                          
					setState (State.RESP_ERROR); 
					XPrintF.xprintfn (Color.red, "Error response to query %s", getId ().toString () ); 
					break;
				default:
					XPrintF.xprintfn (Color.red, "Unrecognized response (%s) to query %s", type.toString (), getId ().toString () ); 
					setState (State.RESP_ERROR);
				}
			}
		}
	}
	
	public void processTimeout () {
		main.taskTimeout (this);
	}
	
	//=======================================================================================s
	public String getName () {
		return getId ().name ();
	}
	public State getState () {
		synchronized (stateSemafor) {
			return state;
		}
	}
	
	/**
	 * True only for RESP_OK; RESP_RECEIVED alone does not count as complete.
	 */
	public boolean isCompleted () {
		synchronized (stateSemafor) {
			return state == State.RESP_OK;
		}
	}

	/**
	 * CANCELED, RESP_ERROR and RESP_TIMEOUT count as failure; IDLE, QUEUED, SENT and RESP_RECEIVED
	 * are neither failed nor completed.
	 */
	public boolean isFailed () {
		synchronized (stateSemafor) {
			return state == State.CANCELED ||
					state == State.RESP_ERROR ||
					state == State.RESP_TIMEOUT;
		}
	}
	
	
	/**
	 * The lock covers only the swap of state, so listeners run outside it and may call getState
	 * without blocking.
	 */
	public void setState (State newState) {
		if (newState == State.RESP_OK)
			main.resetTaskTimeOutCounter ();
		
		State oldState;
		synchronized (stateSemafor) {
			oldState = state;
			state = newState;
		}

		// Restamped on every SENT, so timedOut measures from the latest send.
		if (newState == State.SENT)
			sentTime = System.currentTimeMillis ();
		if (newState == State.RESP_OK || newState == State.RESP_ERROR || newState == State.RESP_TIMEOUT)
			setPersistent (false);
		
		if (MAIN.DEBUG_TASKS || isTest ())
			XPrintF.xprintfn ("Task changed %s->%s: %s  ", oldState, newState, toString ());
		lastUpdateTime = System.currentTimeMillis ();

		for (Listener l: listeners)
			l.stateChanged (this, oldState, newState);
		
		// A TaskId with no global listeners gets an empty list so the loop below can run
		// unchanged.
		List<Listener> globalList = ComTask.globalListenersMap.get (id);
		if (globalList == null) {
			globalList = new ArrayList<Listener> ();
		}
		
		for (Listener l: globalList)
			l.stateChanged (this, oldState, newState);
		
		for (Listener l: ComTask.globalGenericListeners)
			l.stateChanged (this, oldState, newState);
	} 
	
	public TaskId getId () {
		return id;
	}

	// keep task in com Queue to send r/w file packets until all packets are sent 
	public boolean isPersistent () {
		return persistent;
	}

	public void setPersistent (boolean persist) {
		this.persistent =  persist;
	}

	
	/**
	 * True once more than getTimeout ms have passed since sentTime: sent at 1000 with the COM
	 * timeout, a check at 8001 gives 7001 > 7000. The task becomes RESP_TIMEOUT, notifying
	 * listeners, before MAIN handles the timeout.
	 */
	public boolean timedOut () {
		if (System.currentTimeMillis () - sentTime > getTimeout ()) {
			main.comEngine.state = 20;
			XPrintF.xprintfn (Color.red, "Task timeout: " + id.name () +  ", " + (System.currentTimeMillis () - sentTime) + "," + getTimeout ());
			main.comEngine.state = 21;
			System.err.println ("TASK TIME OUT");
			setState (State.RESP_TIMEOUT);
			main.comEngine.state = 22;
			processTimeout ();
			main.comEngine.state = 23;
			return true;
		}
		main.comEngine.state = 24;
		return  false;		
	}

	//=======================================================================================
	

	public int getTimeout () {
		return timeout;
	}

	public void setTimeout (int timeout) {
		this.timeout = timeout;
	}		
	//=====================================================================================
	// Converts 4 bytes of List<Integer> to long assembled big endian
	public static long packetWordBE (List<Integer>  packet, int idx) {
		return  (long) packet.get (idx ) << 24  |
				(long) packet.get (idx + 1) << 16   |
				(long) packet.get (idx + 2) << 8    |
				(long) packet.get (idx + 3);
	}
	//---------------------------------------------------------------	
	// Converts 4 bytes of List<Integer> to long assembled little endian
	public static long packetWordLE (List<Integer>  packet, int idx) {
		return  (long) packet.get (idx + 3) << 24  | 
				(long) packet.get (idx + 2) << 16   |
				(long) packet.get (idx + 1) << 8    |
				(long) packet.get (idx);
	}
	//=======================================================================================
	
	PacketList outPackets = new PacketList ();
	/**
	 * Replies accumulate here; the newest one is always selected.
	 */
	PacketList inPackets = new PacketList ();

	//---------------------------------------------------------------	
	public Packet getPacketToSend () {
		// The selected out packet, or EMPTY_PACKET when none was added.
		return  getOutPacket ();		
	}
	//---------------------------------------------------------------
	public Packet getOutPacket () {
		return  outPackets.getPacket ();		
	}

	//---------------------------------------------------------------
	public Packet getOutPacket (IntHolder oIdx) {
		return  outPackets.getPacket (oIdx);		
	}

	//---------------------------------------------------------------
	public Packet getLastInPacket () {
		return  inPackets.getPacket ();		
	}
	//---------------------------------------------------------------
	void addInPacket (Packet packet) {
		inPackets.addPacketAndSelect (packet);		
	}
	
	//---------------------------------------------------------------
	public void addOutPacket (Packet outPacket) {
		outPackets.addPacket (outPacket);
	}
	//---------------------------------------------------------------
	void sendNextPacket () {
		// If there is no next packet, incIdx throws before the task is marked persistent or
		// queued. Otherwise it stays in the queue and goes back to QUEUED until a final state
		// clears persistence.
		outPackets.incIdx ();
		// if we have more packets in queue -> persistent;
		setPersistent (true);
		setState (State.QUEUED);
	}
	//---------------------------------------------------------------

	
	
}
