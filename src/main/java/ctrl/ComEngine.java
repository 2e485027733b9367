/*
 * Runs one loop thread that drains received packets from InputParser's shared queue, sends queued
 * tasks through the packet sender, and refills the queue with automatic tasks when it is idle.
 * Tasks can be added from any thread, but only the head of the deque is active. A QUEUED head is
 * sent once and marked SENT. It stays at the head until a matching response arrives and it is not
 * persistent, or until it times out and is not persistent. Between rounds the loop waits on
 * inputLock for up to 100 ms, and the parser's notify can cut that wait short.
 */
package ctrl;

import ctrl.tasks.ComCodesTask;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComRecordTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.ComUpgradeTask;
import ctrl.tasks.Packet;
import ctrl.tasks.TaskId;

import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import rep.Database;

import ui.components.TasksButton;

import util.Common;
import util.XPrintF;
import util.logger.Logger;

public class ComEngine implements Runnable {
	
	final MAIN main;
	public boolean fastCommunication = false;
	/**
	 * Set on every processInputPacket call, including a null packet. queueTask reads it, possibly
	 * from another thread, to drop READ tasks that follow input closely.
	 */
	private AtomicLong lastInputPacketTime = new AtomicLong();

/** The object the engine loop waits on.
 * It is notified when a new input packet arrives. 
 */
	public Object inputLock = new Object();

	/** Task queue (tasks are injected in this queue from any thread) */
	private Deque<ComTask> taskQueue = new ConcurrentLinkedDeque<>();
	/** Auxiliary queue for already purged tasks */
	private Deque<ComTask> purgedTasks = new ConcurrentLinkedDeque<>();
	
	/**
	 * Lower bound for the auto-task interval. For example, a value of 2000 on a serial link gives
	 * max(2000, 250) = 2000 ms between auto tasks.
	 */
	private long specialDelay = 0;
	
	public long getSpecialDelay() {
		return specialDelay;
	}
	public void setSpecialDelay(long delay) {
		specialDelay = delay;
	}
	
	public ComEngine(MAIN main) {
		this.main = main;
	}
	
	public void printQueue() {
		final ComTask[] queued = taskQueue.toArray(new ComTask[0]);
		XPrintF.xprintf(Common.colorBlue, "\n\nQueue: {");
		for (ComTask t : queued) {
			XPrintF.xprintf(Common.colorBlue, "(%s) ", t.toString(false));
		}
		XPrintF.xprintfn(Common.colorBlue, "} ");
	}

/**
 * Processes just-received packets - get current task and process the response,
 * and delete task if it is not persistent.
 * @param packet - packet received from device    
 */
	public void processInputPacket(Packet packet) {
		// The timestamp is taken before the null check, so even a null packet counts as input
		// activity.
		lastInputPacketTime.set(System.currentTimeMillis());
		if (packet == null) return;
		// Look for matching task
		ComTask task = peekFirstTask();
		// When the head task does not accept the packet, an UNSOLICITED task is pushed in front of
		// it so the packet is still processed. The original head stays queued behind that task.
		if (task == null || ! task.isValidResponse(packet)) { 
			if (MAIN.DEBUG_TASKS) XPrintF.xprintfn("Unsolicited packet received %s", packet);
			addFirstTask(task = new ComTask(TaskId.UNSOLICITED));
		}
		ComTask.processResponse(task, packet);
		if (! task.isPersistent()) { // throw away one-time task
			if (MAIN.DEBUG_TASKS) XPrintF.xprintfn(Common.colorOrange, "Removing completed task %s", task);
			// pollFirstTask also refreshes the tasks button through updateTasks.
			pollFirstTask();
		}
		if (MAIN.DEBUG_TASKS) printQueue();
	}

	long lastPingTime;
	long last = 0;
/**
 * Periodically queues authorization, parameter load and status tasks (rate limited)
 */
	private void checkAutoTasks() {
		// With specialDelay 0, a TCP channel waits 1500 ms between auto tasks and other channels
		// wait 250 ms.
		long 
			minDelay = Math.max(specialDelay, main.chTCP() ? minTCPDelay : minComDelay);
		if (System.currentTimeMillis() - lastAutoTaskTime < minDelay) return; // Rate limit
		// Authorization is retried at most every 5000 ms, and only when a password is set. Only
		// the SERIAL channel queues a task, and lastAuthorization is updated only when one is
		// queued.
		if (MAIN.password != null && 
				System.currentTimeMillis() - lastAuthorization > authDelay && 
				MAIN.get().channel != MAIN.Channel.TCP) {
			if (MAIN.get().channel == MAIN.Channel.SERIAL) {
				ComTask authTask = new ComTask(TaskId.PASSWORD);
				authTask.addOutPacket(Packet.getPasswordPacket(MAIN.password));
				main.comEngine.queueTask(authTask);
				lastAuthorization = System.currentTimeMillis();
			}
		}

		ComTask task;
		// Parameter load tasks take priority. A status task for the active panel is requested only
		// when nothing is left to load. lastAutoTaskTime moves only when a task is actually
		// queued, so idle rounds recheck on every loop pass.
		task = main.paramControl.nextLoadTask();
		if (task == ComTask.IDLE) {
			task = main.paramControl.getStatusTask(main.mainPanel.activePanel());
		}
		if (task != ComTask.IDLE) {
			queueTask(task);
			lastAutoTaskTime = System.currentTimeMillis();
		}
	}

	/** Timestamp of the last auto task queued */
	private long lastAutoTaskTime = 0;
	private long minTCPDelay = 1500, minComDelay = 250;
	private long lastAuthorization = 0, authDelay = 5000;
						
	/**
	 * Marks the last step the loop reached. The values are only markers, and 6 is written both
	 * when sendTasks starts and after the loop ends.
	 */
	public int state;

	/** Packet currently taken from the input queue */
	Packet packet;

	public boolean isTaskQueueEmpty() {
		if (peekFirstTask() == null) 
			return true;
		else
			return false;
	}
	
	/**
	 * Main comEngine loop. Reads and processes received packets, sends queued packets
	 * and queues workers tasks
	 */
	@Override
	public void run() {
		// Any exception ends the loop and therefore stops the thread; it is not restarted.
		try {
		while(main.running) {
			// Input is drained before sending, so a response can complete the head task before the
			// next task goes out.
			state = 1;

// Process all received input packets:				
			while ((packet = InputParser.inputPacketQueue.pollFirst()) != null) {
				processInputPacket(packet);
			}
			state = 2;

			// Auto tasks are added only when the queue is empty, the link is up, online mode is
			// on, the upgrade panel is not shown, and no authorization is in progress.
			if (main.comOk && main.getOnlineMode() && isTaskQueueEmpty() && main.mainPanel.activePanel() != main.mainPanel.upgradePanel) {
				if (! main.authorization)
					checkAutoTasks();
			}

			state = 3;
			
			sendTasks(main);
			state = 4;
			// Wait for new input or timeout
			synchronized (inputLock) {
				try {
					int timeout = 100;
					// wait releases inputLock. InputParser notifies it after queuing a complete
					// packet, so the loop wakes early. Otherwise the 100 ms timeout bounds how
					// often sending and timeouts are checked. Interrupts are ignored.
					inputLock.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
			state = 50;
		}
		} catch(Exception e) {
    		XPrintF.xeprintfn("ComEngine exception: "+e.getMessage());
    		e.printStackTrace();
		}
		state = 6;
		XPrintF.xprintfn("COM processor thread stopped");
	}

	
	public int taskQueueSize() {
		return taskQueue.size();
	}
	
	public ComTask peekFirstTask() {
		return taskQueue.peekFirst();
	}
	
	public void queueTask(ComTask task) {
		if (MAIN.displayQueuedTasks) {
			System.err.println("queue task: " + task.getId());
			Logger.getInstance().log("queue task: " + task.getId());
		}
		// A task whose name contains READ but not SETTINGS is silently discarded, not deferred, if
		// it arrives within 100 ms of the last input. For example, an input at t followed by a
		// queue call at t+50 drops the task.
		if (System.currentTimeMillis() - getLastInputPacketTime() < 100 &&
				task.getName().contains("READ") &&
				! task.getName().contains("SETTINGS") &&
				task.getName() != "READ_RECORDS")
		{
			return;
		}
		
		// IDLE is a sentinel for "nothing to do" and must never enter the queue.
		if (task == ComTask.IDLE) throw new IllegalArgumentException();
		if (MAIN.DEBUG_TASKS) XPrintF.xprintfn(">Queue Task %s", task.toString());
		// Only a QUEUED head is transmitted by sendTasks.
		task.setState(ComTask.State.QUEUED);
		taskQueue.add(task);
  }

	public void queueTasks(List<ComTask> taskList) {
		for (ComTask t : taskList) queueTask(t);
  }

	/**
	 * Puts the task ahead of the current head, even one that is SENT and awaiting a reply, so it
	 * becomes the next task handled.
	 */
	public void addFirstTask(ComTask task) {
		if (task == ComTask.IDLE) throw new IllegalArgumentException();
		if (MAIN.DEBUG_TASKS) XPrintF.xprintfn(">Inject first Task %s", task.getName());
		task.setState(ComTask.State.QUEUED);
		taskQueue.addFirst(task);
	}

// Task id based methods ==========================================================================
	public void queueTask(TaskId taskId) {
		// An IDLE id is silently ignored here, whereas queueTask(ComTask) throws for the IDLE
		// task.
		if (taskId != TaskId.IDLE) queueTask(buildTask(taskId));
  }

	public void queueTaskIds(List<TaskId> taskList) {
		for (TaskId t : taskList) queueTask(t);
  }

	/**
	 * Chooses the task class from the id's type. RECORD tasks capture the database readout address
	 * when they are built.
	 */
	public static ComTask buildTask(TaskId taskId) { 
		switch(taskId.type) {
		case PARAM:
			return new ComParamTask(taskId); 
		case UPGRADE:
			return new ComUpgradeTask(taskId);
		case RECORD:
			return new ComRecordTask(taskId, Database.getReadoutAddress());
		case CODES:
			return ComCodesTask.buildCodesTasks(taskId);
		default:
			return new ComTask(taskId);
	}}
	
	
	/**
	 * Returns null on an empty queue. The UI refresh runs either way.
	 */
	public ComTask  pollFirstTask() {
		ComTask t = taskQueue.pollFirst();
    updateTasks();
    return t;
  }

	/**
	 * Sends at most one packet per call and never removes a task that is still QUEUED. A SENT head
	 * that is persistent is not removed here even after a timeout.
	 */
	public void sendTasks(MAIN main) {
		state = 6;
		ComTask task;
// Get the first task (leave it on queue)
		if ((task = peekFirstTask()) == null) return; // Nothing to send
		state = 7;

		if (MAIN.DEBUG_TASKS) {
			String info = String.format("Queued %d, first: %s", 
					main.packetSender.outputPacketQueue.size(), task.toString());
			// lastInfo suppresses repeated identical debug lines.
			if (!info.equals(lastInfo))
				XPrintF.xprintfn(info);
			state = 14;
			lastInfo = info;
		}
		
		state = 8;
		if (task.getState() == ComTask.State.QUEUED) {
			Packet packetToSend = task.getPacketToSend();
			main.packetSender.send(packetToSend);
			state = 9;
			task.setState(ComTask.State.SENT);
			if (MAIN.DEBUG_TASKS) XPrintF.xprintfn(Common.colorRed, "Sending: "+task.getName()+" "+packetToSend.getLength());
			state = 10;
		} else if (task.getState() == ComTask.State.SENT) {
			state = 12;
			if (task.timedOut() && !task.isPersistent()) {
				pollFirstTask();
			}
		}
		state = 13;
	}
	
	
	public void removeFromQueue(List<ComTask> list) {
		for (ComTask task : list) {
			// Only tasks actually present in the queue are canceled and moved to purgedTasks.
			if (taskQueue.remove(task)) {
				purgedTasks.add(task);
				task.setState(ComTask.State.CANCELED);
				// Keep the purged queue bounded
				if (purgedTasks.size() > 100) {
					// The do-while removes 51 entries. For example, 101 purged tasks leave 50.
					int cnt = 50;
					ComTask t;
					do {
						t = purgedTasks.removeFirst();
					} while (cnt-- > 0 && t != null);
				}
			}
		}
	}
	
	
	/**
	 * Clears input, output and task queues; queued tasks are canceled
	 */
	public void clearQueue() {
		// Both packet queues are emptied first, so neither stale responses nor pending sends
		// outlive the canceled tasks.
		InputParser.inputPacketQueue.clear();
		main.packetSender.outputPacketQueue.clear();
		
		// This local array shadows the field, so this.purgedTasks refers to the field. This path
		// does not trim the purged list.
		final ComTask[] purgedTasks = taskQueue.toArray(new ComTask[0]);
		taskQueue.clear();
		for (ComTask t : purgedTasks) t.setState(ComTask.State.CANCELED);
		this.purgedTasks.addAll(Arrays.asList(purgedTasks));
		XPrintF.xprintfn("Task queue cleared, %d tasks canceled", purgedTasks.length);
	}

	public static class GenericTaskUpdater  implements Common.Listener, Runnable {
		TasksButton tasksButton;
		public GenericTaskUpdater(TasksButton tasksButton) {
			this.tasksButton = tasksButton;
			// Registers itself as the engine's single updater, replacing any earlier one.
			// updateTasks then calls run.
			MAIN.getComEngine().taskUpdater = this;
		}
		@Override
		public void run() {
			tasksButton.update();
		}
		@Override
		public void stateChanged(Object task, Object oldState, Object newState) {
			run();
		}
	}
	
	GenericTaskUpdater taskUpdater = null; 

	public void updateTasks() {
		if (taskUpdater != null) taskUpdater.run();
	}

/** Last Info for duplicity test */
		private String lastInfo = "";
		
		public void startCom() {
			// Clearing the password stops checkAutoTasks from authorizing until a password is set
			// again.
			MAIN.password = null;
			
			XPrintF.xprintfn(Common.colorGreen, "startCom()");
			queueTask(TaskId.HELLO);
		}

		public long getLastInputPacketTime() {
			return lastInputPacketTime.get();
		}
}
