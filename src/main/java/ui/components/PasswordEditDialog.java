/*
 * Shows a modal dialog where a new device password is typed twice, enabling Save only while both
 * entries match and the length is 0 or between 4 and 32. Saving puts the password into
 * Parameter.PSWD_HASH_1 and queues, in this order, WRITE_PASSWORD, a PASSWORD task carrying a
 * password packet when the password is not empty, and SAVE_SETTINGS, then stores it in
 * MAIN.password. Cancel, and closing the window, both hide and dispose the dialog.
 */
package ui.components;

import ctrl.MAIN;
import ctrl.tasks.ComTask;
import ctrl.tasks.Packet;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rep.Parameter;

public class PasswordEditDialog extends JDialog {
  private final MAIN main;
  private ParamTextField passwordParamField;
  private JPasswordField passwordTextField;
  private JButton saveButton, cancelButton;
  private Action actionSave = new Action("Zapisz zmiany"),
                 actionCancel = new Action("Anuluj");

  public PasswordEditDialog(MAIN main) {
    super(MAIN.frame,"Zmień hasło", true);
    this.main = main;

    // A field bound to the password hash is placed in the dialog but hidden straight after being
    // added.
    passwordParamField = new ParamTextField(Parameter.PSWD_HASH_1);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        // Closing the window runs the cancel branch; the null event is fine because
        // actionPerformed never reads it.
        actionCancel.actionPerformed(null);
      }
    });
    setLayout(new BorderLayout());

    passwordTextField = new JPasswordField(32);
    final JPasswordField confirmPasswordTextField = new JPasswordField(32);

    GridLayout fieldsLayout = new GridLayout(0,2);
    fieldsLayout.setHgap(5);
    fieldsLayout.setVgap(5);
    JPanel fields = new JPanel(fieldsLayout);
    fields.add(new JLabel("Nowe hasło:", JLabel.CENTER));
    fields.add(passwordTextField);
    fields.add(new JLabel("Powtórz:", JLabel.CENTER));
    fields.add(confirmPasswordTextField);
    fields.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    add(new SubPanel(passwordParamField));
    passwordParamField.setVisible(false);

    JPanel buttons = new JPanel();
    buttons.setLayout(new FlowLayout());
    buttons.add(saveButton = new JButton(actionSave));
    cancelButton = new JButton(actionCancel);
    buttons.add(cancelButton);

    String message = "Hasło musi mieć minimum 4 znaki i maksymalnie 32. Zapisanie pustego hasła spowoduje usunięcie go z urządzenia";
    passwordTextField.setToolTipText(message);
    confirmPasswordTextField.setToolTipText(message);
    saveButton.setToolTipText(message);

    add(fields,BorderLayout.NORTH);
    add(buttons,BorderLayout.SOUTH);

    final InputVerifier passwordVerifier = new InputVerifier() {
      @Override
      public boolean verify(JComponent input) {
        // For example "abc" twice disables Save (too short), 33 characters disables it, and two
        // empty fields enable it, since an empty password removes it from the device.
        if (!Arrays.equals(passwordTextField.getPassword(), confirmPasswordTextField.getPassword())
        || (passwordTextField.getPassword().length < 4 && passwordTextField.getPassword().length > 0) || passwordTextField.getPassword().length > 32)
          saveButton.setEnabled(false);
        else
          saveButton.setEnabled(true);
        // The verifier is only called from the document listener, so this return value is ignored
        // and only the button state matters.
        return true;
      }
    };

    DocumentListener documentListener = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        // verify ignores its argument and checks both fields on each call.
        passwordVerifier.verify(passwordTextField);
        passwordVerifier.verify(confirmPasswordTextField);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        passwordVerifier.verify(passwordTextField);
        passwordVerifier.verify(confirmPasswordTextField);
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        passwordVerifier.verify(passwordTextField);
        passwordVerifier.verify(confirmPasswordTextField);
      }
    };

    passwordTextField.getDocument().addDocumentListener(documentListener);
    confirmPasswordTextField.getDocument().addDocumentListener(documentListener);

    setSize(new Dimension(250, 120));
    setResizable(false);
    setLocationRelativeTo(MAIN.frame);
  }

  public class Action extends AbstractAction {
    public Action(String name) {
      super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The two action instances are told apart by identity against the dialog's fields.
      if (this == actionCancel) {
        setVisible(false);
        dispose();
      } else if (this == actionSave) {
        String newPassword = new String(passwordTextField.getPassword());

        Parameter.PSWD_HASH_1.setValue(newPassword);
        main.comEngine.queueTask(TaskId.WRITE_PASSWORD);

        // The PASSWORD task, sent only for a non-empty password, carries the new password in its
        // packet.
        if (!newPassword.isEmpty()) {
          ComTask authTask = new ComTask (TaskId.PASSWORD);
          authTask.addOutPacket (Packet.getPasswordPacket (newPassword));
          main.comEngine.queueTask(authTask);
        }

        main.comEngine.queueTask(TaskId.SAVE_SETTINGS);

        // The application keeps the new password, or an empty string after it is cleared.
        MAIN.password = newPassword;
        setVisible(false);
        dispose();
      }
    }
  }
}
