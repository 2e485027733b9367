package ui;

import ctrl.MAIN;
import ctrl.tasks.ComCodesTask;
import ctrl.tasks.TaskId;

import javax.swing.JOptionPane;

import util.Common;

/** "Odczytaj z urządzenia": odczyt kodów zdarzeń z urządzenia */
class CodesTablePanelCodesActionClosure implements Runnable {
	final CodesTablePanel.CodesAction action;

	CodesTablePanelCodesActionClosure(CodesTablePanel.CodesAction action) {
		this.action = action;
	}

	@Override
	public void run() {
		try {
			while (System.currentTimeMillis() - MAIN.getComEngine().getLastInputPacketTime() < 100) Common.msleep(10);	// queueTask drops a READ this soon after a reply
			Common.executeTask(ComCodesTask.buildCodesTasks(TaskId.READ_CODES));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MAIN.frame, "Wystąpił błąd komunikacji podczas odczytu kodów", "Błąd", JOptionPane.ERROR_MESSAGE);
		}
		MAIN.get().mainPanel.codesPanel.updateInfo();
	}
}
