/*
 * A non-modal Swing dialog shows a JobTable for a ParamControl.Job, with a Cancel button while the
 * job runs. Callers build it, call showDialog, then call update as the job progresses. Each update
 * reloads the table on the event thread and, once the job reports finished, retitles the dialog by
 * outcome and swaps Cancel for the close button. Closing the window acts like Cancel.
 */
package ui;

import ctrl.MAIN;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import rep.ParamControl;

import util.Common;
import util.XPrintF;

public class JobDialog extends JDialog{
    final JobTable table;
    final JButton buttonOk;
    final JButton buttonCancel;
    final ParamControl.Job job;
    /**
     * Both buttons share one Action class; actionPerformed tells the instances apart by identity,
     * so only the cancel instance prints.
     */
    public Action actionClose = new Action("Zamknij"), actionCancel = new Action("Anuluj");
    public class Action extends AbstractAction{
        public Action(String name){super(name);}
        public void actionPerformed(ActionEvent event) {
            if(this == actionCancel){
                XPrintF.xprintfn("Cancel");
            }
            setVisible(false);
            dispose();
        }
    }
    public JobDialog(String title, ParamControl.Job job){
        super(MAIN.frame, title, false);
        this.job = job;
        table = new JobTable(job);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // Passing null is enough, since actionPerformed never reads the event.
                actionCancel.actionPerformed(null);
            }
        });
        setLayout(new BorderLayout());
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());
        buttons.add(buttonOk = new JButton(actionClose));
        // The close button starts hidden; update reveals it once the job finishes.
        buttonOk.setVisible(false);
        buttons.add(buttonCancel = new JButton(actionCancel));
        buttons.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        setLocationRelativeTo(MAIN.frame);
        add(table, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        update();
        setModal(false);
        pack();
    }
    public void showDialog(){
        Common.runOnEDT(new Runnable() {public void run() {setVisible(true);}});
    }
    public void update(){
        Common.runOnEDT(new Runnable() {
            public void run() {
                table.reload();
                // The close button's visibility works as a done-once flag, so the retitle and
                // button swap happen only on the first update after the job finishes. If none of
                // the three outcomes holds, the title stays but the buttons still swap.
                if(table.job.isFinished() == true && buttonOk.isVisible() == false){
                    if(job.isComplete() == true){
                        JobDialog.this.setTitle("Zadanie zakończone pomyślnie");
                    }else if(job.isInterrupted() == true){
                        JobDialog.this.setTitle("Zadanie przerwane");
                    }else if(job.isFailed() == true){
                        JobDialog.this.setTitle("Zadanie nieudane");
                    }
                    buttonOk.setVisible(true);
                    buttonCancel.setVisible(false);
                }
            }
        });
    }
}
