/*
 * Shows whether a device password is set, judged from the string of PSWD_HASH_1, with buttons to
 * re-read the status or to open PasswordEditDialog. update(boolean) turns the parameter into
 * display text held in passwordState, and the field's update() override returns that text. With
 * editable true, only the label is added, with no field and no buttons.
 */
package ui;

import ctrl.MAIN;
import ctrl.tasks.TaskId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ParamTextField;
import ui.components.PasswordEditDialog;
import ui.components.SubPanel;

import util.Common;

public class PasswordPanel extends AbstractParamPanel {
	private final MAIN main;
	/**
	 * Display text, computed in update(boolean).
	 */
	private String passwordState;
	
	private ParamTextField passwordParamField;

	public final ButtonAction actionRead = new ButtonAction("Odczytaj ustawienia");
	public final ButtonAction actionChange = new ButtonAction("Zmie\u0144 ustawienia");	
	public class ButtonAction extends AbstractAction {

		public ButtonAction(String name) {
			super(name);
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Reading only queues READ_BASIC_STATUS and returns without waiting for the result.
			if (this == actionRead) //Read?
				main.comEngine.queueTask(TaskId.READ_BASIC_STATUS);
			else if (this == actionChange){ //Change?
				PasswordEditDialog dialog = new PasswordEditDialog(main);
		        dialog.setVisible(true);
			}
		}
	}


	
	public PasswordPanel(MAIN main, boolean editable) {
	super(new BorderLayout());
	this.main = main;
	
	Box passwordBox = Box.createVerticalBox();
	JPanel password = new JPanel(new GridLayout(0, 1, 5, 6));
	JPanel topPanel = new JPanel(new FlowLayout());
	
	JPanel west = new JPanel(new BorderLayout());
	
	password.setBorder(Common.createDefaultBorder("Autoryzacja"));
	password.add(topPanel);
	passwordBox.add(password);
	
	passwordParamField = new ParamTextField(Parameter.PSWD_HASH_1) {
		@Override
		public String update() {
			return passwordState;
		}
	};
	

	topPanel.add(new JLabel("Has\u0142o:", JLabel.RIGHT));
	// The field and the buttons are added only in the read-only form, where the field is also made
	// non-editable.
	if (!editable) {
	topPanel.add(new SubPanel(passwordParamField));	
	
	JPanel controlButtons = new JPanel(new FlowLayout());
	controlButtons.add(new JButton(actionRead));
	controlButtons.add(new JButton(actionChange));
	add(controlButtons, BorderLayout.SOUTH);
	passwordParamField.setEditable(false);
	}
	
	west.add(passwordBox, BorderLayout.WEST);
	add(west, BorderLayout.NORTH);
	}
	
	

	@Override
	public void update(boolean valid) {
		// Only the string "1" counts as set, and any other string shows the not-set text.
		// passwordState is assigned before super.update(valid) runs.
		passwordState = (Parameter.PSWD_HASH_1.string).equals("1") ? "USTAWIONE" : "NIEUSTAWIONE";

		super.update(valid);
	}
	@Override
	public void setParams() {
	super.setParams();
	}
}
