/*
 * Panel with a TCP console and, in the non-editable view, buttons that drive the connection and
 * send modem commands. One Action class serves every button and dispatches on which instance
 * fired. The second-connection actions store a command in MODEM_COMMAND and then queue tasks that
 * read settings, write the command and execute it.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import rep.Command;
import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ConsolePane;

import util.Common;
import util.Settings;
import util.XPrintF;

public class TCPPanel extends AbstractParamPanel 
{
  final MAIN           main;
  
  public static long ResetModemCommand=0x0101;

  public ConsolePane            console;
  public JScrollPane cScroll;

  public Action     actionServer= new Action ("Server");
  public Action     enable2ndConnection = new Action ("W\u0142\u0105cz drugie po\u0142\u0105czenie");
  public Action     disable2ndConnection = new Action ("Wy\u0142\u0105cz drugie po\u0142\u0105czenie");
  
  public Action     actionHello= new Action ("Wy\u015blij Hello");
  
  public Action     actionForceTCP= new Action ("Wymu\u015b TCP");
  
  /**
   * Server and Hello return early. The enable and disable actions fall through to the shared tail
   * that queues the command tasks.
   */
  public class Action extends AbstractAction
  {
    public Action (String name) {super (name);};
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (this == actionServer)
      {
        // The toggle's state decides the action: selected starts TCP on the configured port,
        // deselected disconnects.
        if (((JToggleButton) e.getSource()).isSelected()) main.mainPanel.comPanel.startTCP(Settings.tcpPort);
        else main.mainPanel.comPanel.disconnect();
        return;
      }
      if (this == actionForceTCP)
      {     
        return;
      }
      if (this == enable2ndConnection)
      {  
        Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandEnable2ndConnection);
      }
      if (this == disable2ndConnection)
      {  
        Parameter.setNumParam(Parameter.MODEM_COMMAND, Command.CommandDisable2ndConnection);
      }
      if (this == actionHello)
      {
        XPrintF.xprintfn(Common.colorCyan,"HELLO!");
        main.comEngine.queueTask(new ComTask (TaskId.HELLO,ComTask.Connection.TCP));
        return;
      }
      
      // Tasks are queued only for a nonzero command, in read, write, execute order.
      if(Parameter.MODEM_COMMAND.value!=0)
      {
        main.comEngine.queueTask(TaskId.READ_VITIAL_SETTINGS);
        main.comEngine.queueTask(TaskId.WRITE_MODEM_COMMAND);
        main.comEngine.queueTask(TaskId.MODEM_EXECUTE_COMMAND);
      }
    }
  }
  
  public TCPPanel (MAIN main,boolean editable)
  {
    super (new BorderLayout());
    this.main = main;
    JPanel cont = new JPanel (new BorderLayout());
    cont.setBorder (Common.createDefaultBorder ("Komunikacja TCP"));
    add (cont, BorderLayout.CENTER);

    cScroll = new JScrollPane (console = new ConsolePane (200000));
    cont.add (cScroll, BorderLayout.CENTER);
    
    // Buttons are added only to the non-editable panel. The server toggle and the Hello button
    // also need MAIN.fullControl.
    if (!editable)
    {
    JPanel ct = new JPanel ();
    ct.setLayout (new FlowLayout ());

    if (MAIN.fullControl)
      ct.add (new JToggleButton (actionServer));

    ct.add (new JButton(enable2ndConnection));
    ct.add (new JButton(disable2ndConnection));
    
    if (MAIN.fullControl)
      ct.add (new JButton (actionHello));

    add (ct, BorderLayout.SOUTH);
    }
  }
  
}
// END OF TCPPanel
