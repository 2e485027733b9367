/*
 * Tracks whether one panel's parameters have been loaded from the device, keeping a validity flag
 * per load task along with a summary flag. The constructor adds the optional status task to the
 * load tasks, marks all of them invalid, and registers the group as a global listener for each
 * one, so completions and failures arrive through stateChanged and are recorded by taskUpdate.
 * getNextLoadTask builds a task for the first load id that is still invalid, and the group counts
 * failures of that particular task instance, aborting the load after three. Saving queues the save
 * tasks and, when reloading, invalidates the group and queues its load tasks again.
 */
package rep;

import ctrl.ComEngine;
import ctrl.MAIN;
import ctrl.tasks.ComCodesTask;
import ctrl.tasks.ComParamTask;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ui.components.AbstractParamPanel;

import util.Common;
import util.XPrintF;

public class ParamGroup implements Common.Listener {

	final MAIN main;
	final String name;
	/** redundant with validMap */
	private boolean valid;
 	private List<TaskId> loadTasks;
	private List<TaskId> saveTasks;
	/**
	 * Keys are exactly the load task ids, filled by invalidate in the constructor; taskUpdate
	 * ignores any other id.
	 */
	private Map<TaskId, Boolean> validMap;
	private TaskId statusTaskId;
	private AbstractParamPanel paramPanel;

	private boolean debug = MAIN.DEBUG_PARAM_CONTROL;
	
	/**
	 * IDLE always counts as valid; any other id is looked up in validMap.
	 */
	public boolean getValidForTaskId(TaskId id) {
		if (id == TaskId.IDLE)
			return true;
		return validMap.get(id);
	}
	
	public static final List<TaskId> NO_TASKS = Arrays.asList();
	
	public ParamGroup(
			String name, AbstractParamPanel paramPanel, List<TaskId> loadTasks, List<TaskId> saveTasks,
			TaskId statusTask 

		) {
		
		main = MAIN.get();
		this.name = name;
		this.valid = false;
		this.saveTasks = new ArrayList<TaskId>(saveTasks);
		this.statusTaskId = statusTask;
		
		this.loadTasks = new ArrayList<TaskId>(loadTasks);
		// The status task is also treated as a load task, so the group is not valid until it has
		// been read too; it is not added twice if it is already listed.
		if (statusTask != TaskId.IDLE && !this.loadTasks.contains(statusTask))
			this.loadTasks.add(statusTask);
		
		// A null panel prints the group name and ends the whole process.
		if (paramPanel == null) {
			System.err.println("name " + name);
			System.err.println("param panel null");
			System.exit(0);
		}
		this.paramPanel = paramPanel;
		validMap = new HashMap<TaskId, Boolean>();
		// Must run after loadTasks and validMap are set, because invalidate fills the map from
		// loadTasks.
		invalidate();
		for (TaskId id : this.loadTasks)
			ComTask.addGlobalListener(id, this);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("ParamGroup \"%s\": v:%s load<<", getName(), (valid ? "V" : "-")));
		for (TaskId t : loadTasks) 
			sb.append(t.toString()).append(":");
		sb.append(">>save<<");
		for (TaskId t : saveTasks) 
			sb.append(t.toString()).append(":");
		sb.append(String.format(">>status<<%s>>", statusTaskId.toString()));
		return sb.toString();
	}

	public ParamGroup(String name, AbstractParamPanel basicParamPanel, 
			List<TaskId> loadTasks, List<TaskId> saveTasks) {
		
		this(name, basicParamPanel, loadTasks, saveTasks, TaskId.IDLE);
	}	
	
	public ParamGroup(String name, AbstractParamPanel basicParamPanel, 
			TaskId loadTask, TaskId saveTask, TaskId statusTask) {
		
		// IDLE as the load or save task means no task and gives an empty list.
		this(name, basicParamPanel, 
				(loadTask != TaskId.IDLE ? Arrays.asList(loadTask) : NO_TASKS), 
				(saveTask != TaskId.IDLE ? Arrays.asList(saveTask) : NO_TASKS), 
				statusTask);
		
	}
	public ParamGroup(String name, AbstractParamPanel basicParamPanel, 
			TaskId loadTask, TaskId saveTask) {
		
		this(name, 
			 basicParamPanel, 
			 loadTask,
			 saveTask,
			 TaskId.IDLE
		);
	}
	public ParamGroup(String name, AbstractParamPanel basicParamPanel, 
			TaskId loadTask) {
		
		this(name, 
			 basicParamPanel, 
			 Arrays.asList(loadTask),
			 NO_TASKS,
			 TaskId.IDLE
		);
	}
	
	public String getName() {
		return name;
	}
	public boolean isValid() {
		// A group named exactly Codes is always reported valid, so ParamControl.nextLoadTask never
		// asks it for a load task.
		if (name.equals("Codes"))
			return true;
		return valid;
	}
	
	/**
	 * The group is valid only when every load task is valid, so a group with no load tasks is
	 * valid.
	 */
	public boolean updateValid() {
		boolean valid = true;
		for (TaskId t : this.loadTasks)
			if (!getValidForTaskId(t)) {
				valid = false;
				break;
			}
		this.valid = valid;
		return valid;
	}

	public void invalidate() {
		for (TaskId t : this.loadTasks)
			this.validMap.put(t, t == TaskId.IDLE);
		updateValid();
		if (paramPanel != null)
			paramPanel.update(false);
	}
	public void validate() {
		for (TaskId t : this.loadTasks)
			this.validMap.put(t, true);
		updateValid();
		paramPanel.update(true);
	}
	/** Returns the tasks that load this group's parameters */
	public List<TaskId> getLoadTasks() {
		return loadTasks;
	}
	
	public AbstractParamPanel getPanel() {
		return paramPanel;
	}
	public List<TaskId> getSaveTasks() {
		return saveTasks;
	}
	/**
	 * Save tasks are queued in list order. With reload, SAVE_SETTINGS follows, the group is
	 * invalidated, and every load task is queued again to read the values back.
	 */
	public void savePanelParameters(boolean reload) {
		for (TaskId task : this.saveTasks)
			main.comEngine.queueTask(task);
		if (reload) {
			main.comEngine.queueTask(TaskId.SAVE_SETTINGS);
			main.paramControl.invalidate(this);
			Iterator<TaskId> it = loadTasks.iterator();
			while (it.hasNext()) {
				TaskId task = it.next();
				main.comEngine.queueTask(task);
			}
		}
	}
	
	/** Marks the group valid without loading anything */
	public TaskId nothingToLoad() {
		this.valid = true;
		return TaskId.IDLE;
	}

	/**
	 * Failures are counted only for the task instance last handed out by getNextLoadTask, matched
	 * by serial id, and reset when that instance completes.
	 */
	private int loadTaskFailures = 0;
	private ComTask nextLoadTask = ComTask.IDLE;
	public ComTask getNextLoadTask() {
		// The first load id still marked false becomes a built task remembered in nextLoadTask;
		// when none is left, IDLE is returned.
		TaskId nextLoadTaskId = TaskId.IDLE;
		for (TaskId tId : this.loadTasks) {
			if (!getValidForTaskId(tId)) {
				nextLoadTaskId = tId;
				break;
			}
		}
		if (nextLoadTaskId == TaskId.IDLE)
			nextLoadTask = ComTask.IDLE;
		else {
			nextLoadTask = ComEngine.buildTask(nextLoadTaskId);
			if (debug)
				XPrintF.xprintfn("Paramgroup %s nextloadTask: %s", getName(), nextLoadTask.toString(false,false));
		}
		return nextLoadTask;
	}

	
	@Override
	public void stateChanged(Object sender, Object from, Object to) {
		
		// Of the codes tasks, only READ_CODES gets past this check; every other codes task returns
		// early.
		if (sender instanceof ComCodesTask) {
			ComCodesTask codesTask = (ComCodesTask) sender;
			TaskId id = codesTask.getId();
			if (id != TaskId.READ_CODES) 
				return;
			else {
				if (codesTask.isFailed()) {
					XPrintF.xprintfn("Read codes task failed");
				}
			}
		}
		

		if (sender instanceof ComTask) {
			ComTask task = (ComTask) sender;
			TaskId id = task.getId();
			// Tasks outside this group's load list are ignored, including those of other groups
			// sharing the global listener.
			if (!this.loadTasks.contains(id))
				return;
			if (id == TaskId.IDLE)
				throw new IllegalArgumentException();
		
			if (task.isCompleted()) {
				if (debug)
					XPrintF.xprintfn("Paramgroup %s loadTask %s complete", getName(), nextLoadTask.toString(false,false));
				taskUpdate(id, true);
				// The result is recorded for any instance with this id, but only the instance this
				// group asked for resets the failure counter.
				if (task.getSerialId() == nextLoadTask.getSerialId()) {
					nextLoadTask = ComTask.IDLE;
					loadTaskFailures = 0;
				}
			} else if (task.isFailed()) {
				if (debug)
					XPrintF.xeprintfn("Paramgroup %s loadTask %s failure", getName(), nextLoadTask.toString(false, false));
				if (id != TaskId.IDLE)
					taskUpdate(id , false);
				if (task.getSerialId() == nextLoadTask.getSerialId()) {
					loadTaskFailures++;
					// Fires on the third failure and on each later one, since only a completion of
					// the requested instance resets the counter.
					if (loadTaskFailures >= 3) {
						if (debug)
							XPrintF.xeprintfn("Paramgroup %s own loadTask %s failed >= 3 times, aborting", getName(), nextLoadTask.toString(false, false));
						ParamControl.loadFailure(nextLoadTask);
					}
				}
			}	
		} else 
			throw new IllegalArgumentException("Callback on a wrong task type");

	}
	public ComTask getStatusTask() {
		if (this.statusTaskId == TaskId.IDLE)
			return ComTask.IDLE;
		// A new ComParamTask is created on every call.
		return new ComParamTask(this.statusTaskId);

	}

	
	int loadIdx = 0;
	public void taskUpdate(TaskId id, boolean result) {
		if (id == TaskId.IDLE || !this.validMap.containsKey(id))
			return;
		this.validMap.put(id, result);
		// After this update the group is valid only if no entry in validMap is false.
		valid = !this.validMap.containsValue(false);
		if (paramPanel == null) 
			System.err.println("NULL!!!!");
		paramPanel.update(valid);
		if (debug && valid) {
			XPrintF.xprintfn(Common.colorGreen, "Paramgroup %s VALID!", getName());
		}
	}
		

}
