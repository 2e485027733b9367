/*
 * Coordinates loading, saving and status polling of device parameters over a list of ParamGroup
 * objects, forwarding validate, invalidate and task results to each group. nextLoadTask walks the
 * groups in insertion order and hands out the next load task of the first group that is not valid,
 * setting allValid once every group reports valid. The nested Job wraps a fixed list of ComTasks,
 * queues them all when started, and listens to them to decide whether the run ended COMPLETE or
 * FAILED. As a listener itself, the controller tracks READ_PARAMS_ALL results: success validates
 * everything, and three failures in a row report the connection as lost.
 */
package rep;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Booleans;

import ctrl.ComEngine;
import ctrl.MAIN;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.JobDialog;
import ui.components.AbstractParamPanel;

import util.Common;
import util.XPrintF;

/** 
 * ParamControl loosely holds the groups of parameters and their associated
 * load/save/status tasks, and when it receives updates, it forwards them
 * to the subgroups. 
 */
public class ParamControl implements Common.Listener {

	/**
	 * A one-shot batch of tasks that moves from NEW to ACTIVE once; its outcome is decided when
	 * the last task in the list reports RESP_OK, and any task not yet marked OK at that point
	 * makes the job FAILED.
	 */
	public static class Job implements Common.Listener {
		
		public static enum State {
			NEW,
			ACTIVE,
			COMPLETE,
			INTERRUPTED,
			FAILED;
		}

		public final ImmutableList<ComTask> EMPTY = ImmutableList.copyOf(Arrays.asList());
		
		private final ImmutableList<ComTask> tasks;
		private State state;
		private Optional<ComTask> currentTask;
		private JobDialog dialog;
		/**
		 * One flag per task, indexed like tasks, set only when that task reports RESP_OK and never
		 * cleared.
		 */
		private boolean[] complete;
		public static boolean debug = false;
		
		private Job(List<ComTask> jobTasks) {
			this.currentTask = Optional.absent();
			tasks = ImmutableList.copyOf(jobTasks);
			this.complete = new boolean[tasks.size()];
			Arrays.fill(this.complete, false);
			this.state = State.NEW;
		}
		
		/**
		 * Does nothing unless the job is NEW, so a second call cannot queue the tasks again;
		 * currentTask ends up as the first task, and ACTIVE is set only after every task has been
		 * handed to the engine.
		 */
		public synchronized void start(JobDialog dialog ) {
			if (this.state !=  State.NEW)
				return;
			if (debug) XPrintF.xprintfn("JOB STARTED");
			this.dialog = dialog;
			for (ComTask t : tasks) {
				if (!currentTask.isPresent())
					currentTask = Optional.of(t);
				MAIN.get().comEngine.queueTask(t);
				if (debug) XPrintF.xprintfn("Queued " + t.toString());
			}
			this.state = State.ACTIVE;
		}
		
		public synchronized boolean isActive() {
			return (this.state == State.ACTIVE);
		}
		
		public synchronized boolean isComplete() {
			return (this.state == State.COMPLETE);
		}
		
		public synchronized boolean isInterrupted() {
			return (this.state == State.INTERRUPTED);
		}
		
		public synchronized boolean isFailed() {
			return (this.state == State.FAILED);
		}
		
		/**
		 * FAILED does not count as finished here; only COMPLETE and INTERRUPTED do.
		 */
		public synchronized boolean isFinished() {
			return (this.state == State.COMPLETE || this.state == State.INTERRUPTED);
		}
		
		/**
		 * Marks the job INTERRUPTED whatever its current state and takes its tasks off the engine
		 * queue.
		 */
		public synchronized void quit() {
			this.currentTask = Optional.absent();
			this.state = State.INTERRUPTED;
			MAIN.getComEngine().removeFromQueue(this.tasks);
		}
		
		/**
		 * Returns the full task list while NEW or ACTIVE, and the empty list in every other state.
		 */
		public ImmutableList<ComTask> getActiveTasks() {
			if (state == State.NEW || state == State.ACTIVE)
				return tasks;
			else
				return EMPTY;
		}
		
		public ImmutableList<ComTask> getTasks() {
			return tasks;
		}
		
		/** Static factory: builds the tasks and registers the job as their listener. */
		public static final Job getAJobAsshole(List<TaskId> jobOffer) {
			// Each TaskId becomes a new task from ComEngine.buildTask; the listeners can only be
			// attached after the Job exists, because the job itself is the listener.
			List<ComTask> jobTasks = new ArrayList<ComTask>();
			for (TaskId t : jobOffer)
				jobTasks.add(ComEngine.buildTask(t));
			Job job = new Job(jobTasks);
			for (ComTask t : jobTasks)
				t.addListener(job);
			return job;
		}
		
		@Override
		public void stateChanged(Object from, Object oldState, Object newState) {
			if (!(from instanceof ComTask)) {
				return;
			} else {
				ComTask task = (ComTask) from;
				if (!tasks.contains(task)) {
					XPrintF.xeprintfn("JOB DOES NOT CONTAIN TASK " + task.toString());
					return;
				}
				if (debug) XPrintF.xprintfn(Common.colorMagenta, "update: %s(%s -> %s) for %s", task.getName(), oldState, newState, dialog != null);
				// The outcome is judged only when the last task reports OK. With three tasks where
				// the second failed, complete is {true,false,true} when the third finishes, so the
				// state becomes FAILED.
				int i = tasks.indexOf(task);
				if (newState == ComTask.State.RESP_OK) {
					complete[i] = true;
					if (i == (tasks.size()-1))
						state = Booleans.contains(complete, false) ? State.FAILED : State.COMPLETE;
				}
				// The dialog is refreshed on every state change of a member task, not only on
				// completion.
				if (dialog != null)
					dialog.update();
			}
		}
		
		
	}

	public boolean debug = MAIN.DEBUG_PARAM_CONTROL;

	public List<ParamGroup> groups;
	final MAIN main;
	public boolean allValid;
	/**
	 * Static, so switching automatic loading off affects every ParamControl instance.
	 */
	static boolean autoLoadParams = true;

	
	public ParamControl(MAIN main) {
		super();
		this.main = main;
		allValid = false;
		this.groups = new ArrayList<ParamGroup>();
	}	
	public void printGroups() {
		for (ParamGroup pg : groups)
			XPrintF.xprintfn(pg.toString());
	}
	public void add(List<ParamGroup> list) {
		allValid = false;
		for (ParamGroup pg : list)
			groups.add(pg);
	}
	/**
	 * Clears the validity of every group, so nextLoadTask starts handing out load tasks again.
	 */
	public void invalidate() {
		main.comEngine.state = 50;
		allValid = false;
		for (ParamGroup pg : groups)
			pg.invalidate();
		main.comEngine.state = 51;
	}
	/**
	 * Invalidates only the group that is this exact object, but allValid is cleared even when no
	 * group matches.
	 */
	public void invalidate(ParamGroup ipg) {
		allValid = false;
		for (ParamGroup pg : groups)
			if (ipg == pg)
				pg.invalidate();
	}
	public void validate() {
		XPrintF.xprintfn(Common.colorGreen, "All settings loaded correctly");
		allValid = true;
		for (ParamGroup pg : groups)
			pg.validate();
	}
	public void taskUpdate(TaskId id, boolean isOk) {
		if (MAIN.DEBUG_TASKS || debug)
			XPrintF.xprintfn(Color.red, "Task Update: " + id.name() + " " + isOk);
		for (ParamGroup pg : groups)
			pg.taskUpdate(id, isOk);
	}
	/** Aborts the parameter load and reports the connection as lost. */
	public static void loadFailure(ComTask task) {
		XPrintF.xeprintfn("Aborting parameter load");
		MAIN.get().connectionLost(true);
	}
	/**
	 * Returns IDLE when everything is valid, auto-loading is off, or main.chTCP() is true.
	 * Otherwise the first group in list order that is not valid supplies its next load task; if no
	 * group is invalid, allValid is set so later calls return IDLE without scanning.
	 */
	public ComTask nextLoadTask() {
		ComTask nextTask = ComTask.IDLE;
		if (!allValid && autoLoadParams) {
			if (!main.chTCP()) {
				for (ParamGroup pg : groups) {
					if (!pg.isValid()) {
						if (debug)
							XPrintF.xprintf("PG %s not valid", pg.getName());
						nextTask = pg.getNextLoadTask();
						return nextTask;
					}
				}
				allValid = true;
			}
		} 
		return nextTask;
	}
	
	
	public void readAll() {
		main.comEngine.queueTask(TaskId.READ_PARAMS_ALL);
	}
	public void saveParameters(AbstractParamPanel absParamPanel) {
		for (ParamGroup pg : groups)
			if (pg.getPanel() == absParamPanel)
				pg.savePanelParameters(true);
	}
	/**
	 * Only one job is tracked at a time; getSaveAllJob interrupts the previous job before building
	 * a new one, while startJob simply replaces it.
	 */
	public static Optional<Job> job = Optional.absent();
	public Job getSaveAllJob() {
		if (job.isPresent()) 
			job.get().quit();
		return Job.getAJobAsshole(planSaveAllJob());
	}
	public void startJob(Job newJob,  JobDialog dialog) {
		job = Optional.of(newJob);
		job.get().start(dialog);
	}
	public void startJob(Job newJob) {
		job = Optional.of(newJob);
		job.get().start(null);
	}

	/**
	 * Fixed save order: all writes sit between ADC_OFF and ADC_RESET, and SAVE_SETTINGS comes
	 * after the last write.
	 */
	public List<TaskId> planSaveAllJob() {
		return new ArrayList<TaskId>(Arrays.asList(TaskId.ADC_OFF, TaskId.WRITE_INPUT_SETTINGS, TaskId.WRITE_OUTPUT_SETTINGS, TaskId.WRITE_PHONES_SETTINGS, TaskId.WRITE_MODEM_SETTINGS, TaskId.WRITE_BASIC_POWER_SETTINGS, TaskId.WRITE_POWER_SETTINGS, TaskId.WRITE_CODES, TaskId.SAVE_SETTINGS, TaskId.ADC_RESET));
	}
	/**
	 * Returns the status task of the first group whose panel is this exact panel, or IDLE when
	 * auto status tasks are off, the panel is null, or no group matches.
	 */
	public ComTask getStatusTask(AbstractParamPanel panel) {
		if (MAIN.get().AUTO_STATUS_TASKS && panel != null) {
			for (ParamGroup pg : groups)
				if (pg.getPanel() == panel) 
					return pg.getStatusTask();
		}
		return ComTask.IDLE;
	}

	/**
	 * Counts READ_PARAMS_ALL failures in a row; a completed read resets it to zero.
	 */
	private int loadAllTaskFailures = 0;
	@Override
	public void stateChanged(Object sender, Object from, Object to) {
		XPrintF.xeprintfn("Load All Params listener!");

		if (sender instanceof ComTask) {
			ComTask task = (ComTask) sender;
			TaskId id = task.getId();
			if (id == TaskId.IDLE)
				throw new IllegalArgumentException();

			// Only READ_PARAMS_ALL is handled here; other task ids are ignored. The counter is not
			// reset when loadFailure is called, so the third failure in a row and each later one
			// without a success in between abort the load.
			if (id == TaskId.READ_PARAMS_ALL) {
				if (task.isCompleted()) {
					loadAllTaskFailures = 0;
					if (debug)
						XPrintF.xprintfn("ALL PARAMS LOADED OK; loadTask READ_PARAMS_ALL complete");
					validate();
				}
				else if (task.isFailed()) {
					XPrintF.xeprintfn("READ_ALL_PARAMS failed");
					if (id != TaskId.IDLE)
						taskUpdate(id , false);
					loadAllTaskFailures++;
					if (loadAllTaskFailures >= 3) {
						XPrintF.xeprintfn("Load all params task failed 3 times, communication failure");
						ParamControl.loadFailure(task);
					}
				}
			} else 
				return;
		} else
			throw new IllegalArgumentException("Callback on a wrong task type");

	}


}
