package ui;

import codes.CodesIO;

import ctrl.MAIN;
import ctrl.tasks.ComTask;
import ctrl.tasks.TaskId;

import javax.swing.JOptionPane;

import util.Common;

/** "Zapisz do urządzenia": zapis kodów zdarzeń terminala do urządzenia */
class CodesTablePanelCodesActionClosure2 implements Runnable {
	final CodesTablePanel.CodesAction action;

	CodesTablePanelCodesActionClosure2(CodesTablePanel.CodesAction action) {
		this.action = action;
	}

	@Override
	public void run() {
		try {
			Common.executeWriteCodesTask(MAIN.get().codes.generateCodesBlock(), 3);
			Common.executeTask(new ComTask(TaskId.SAVE_SETTINGS));
			CodesIO.setSavedToDevice();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji podczas zapisu kodów", "Błąd", JOptionPane.ERROR_MESSAGE);
		}
		MAIN.get().mainPanel.codesPanel.updateInfo();
	}
}
