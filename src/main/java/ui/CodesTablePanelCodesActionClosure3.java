package ui;

import ctrl.MAIN;

/** "Domyślne terminala": przywrócenie domyślnych kodów zdarzeń w terminalu */
class CodesTablePanelCodesActionClosure3 implements Runnable {
	final CodesTablePanel.CodesAction action;

	CodesTablePanelCodesActionClosure3(CodesTablePanel.CodesAction action) {
		this.action = action;
	}

	@Override
	public void run() {
		MAIN.get().codes.resetCodesToDefault();
		MAIN.get().mainPanel.codesPanel.updateInfo();
	}
}
