/*
 * Toggle button labelled with the size of ComEngine's task queue. While selected, it adds the
 * first task's name and state. The label is rebuilt on each click and on every global ComTask
 * update, through a Runnable passed to Common.runOnEDT.
 */
package ui.components;

import ctrl.ComEngine;
import ctrl.MAIN;
import ctrl.tasks.ComTask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import util.Common;

public class TasksButton extends JToggleButton {

  MAIN main;

  String currentTaskName;
  int totalTasks;

  public TasksButton(MAIN main) {
    this.main = main;
    currentTaskName = "";
    totalTasks = 0;

    setText(reportStatus());
    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        update();
      }
    });

    ComTask.addGlobalGenericListener(new ComEngine.GenericTaskUpdater(this));
  }

  public void update() {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        setText(reportStatus());
        // The button must already sit in a container here, because getParent() returns null before
        // it is added.
        getParent().revalidate();
        getParent().repaint();
      }
    };
    Common.runOnEDT(r);
  }

  public String reportStatus() {
    String status = "";

    // This recomputes the count on every call, so totalTasks only holds the last reported value.
    totalTasks = main.comEngine.taskQueueSize();

    ComTask task = null;
    if (totalTasks > 0)
      task = main.comEngine.peekFirstTask();

    if (task != null) {
      // For 3 queued tasks while selected, this gives "3, <name>: <state>", and just "3" when not
      // selected.
      status += 
          totalTasks +
          (isSelected() ? String.format(", %s: %s", task.getName(), task.getState().name()) : "");
    } else {
      // The result is "0" when not selected and "0EMPTY" when selected.
      status += "0" + (isSelected() ? "EMPTY" : "");
    }
    return status;

  }



}
