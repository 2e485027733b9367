package ui;

import ctrl.MAIN;

/** Stan przycisku trybu online zgodny z MAIN.getOnlineMode() */
class CodesTablePanelToggleOnlineButtonClosure implements Runnable {
	final CodesTablePanel.ToggleOnlineButton button;

	CodesTablePanelToggleOnlineButtonClosure(CodesTablePanel.ToggleOnlineButton button) {
		this.button = button;
	}

	@Override
	public void run() {
		button.setSelected(MAIN.get().getOnlineMode());
	}
}
