/*
 * Read-only text field that shows a CodesTablePanel table status and colors the text by how long
 * ago the table was last read from the device. setInfo sets the text and, only for
 * READED_FROM_DEVICE, records the read time and turns on color aging; repeated calls to
 * updateColor then recolor the text from that time. The atomic fields are written by the caller's
 * thread and read inside the runnables passed to Common.runOnEDT.
 */
package ui.components;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JTextField;

import ui.CodesTablePanel;

import util.Common;

public class CodesTablePanelInfo extends JTextField {
		
	private AtomicLong lastReadFromDeviceTime = new AtomicLong();
	private AtomicBoolean updateColorMode = new AtomicBoolean(false);

	
	public CodesTablePanelInfo() {
		this.setEditable(false);
		this.setEnabled(true);
		this.setDisabledTextColor(Color.black);
	}
	
	public void setInfo(final CodesTablePanel.TableStatus status) {
		if (status == CodesTablePanel.TableStatus.READED_FROM_DEVICE) {
			// Only a device read starts color aging; any other status stops updateColor from
			// recoloring.
			updateColorMode.set(true);
			lastReadFromDeviceTime.set(System.currentTimeMillis()); // only if readed from device
		} else
			this.updateColorMode.set(false);
		// Color for an age of zero, taken now; its green channel is then lowered by 50 for the
		// text.
		final Color color = ParamTextField.updateColor(System.currentTimeMillis());
		Runnable r = new Runnable() {
			public void run() {
				CodesTablePanelInfo.this.setText(status.toString());
				CodesTablePanelInfo.this.setForeground(new Color(
						color.getRed(), color.getGreen() - 50, color.getBlue()));
			}
		};
		Common.runOnEDT(r);
	}

	public void updateColor() {
		if (this.updateColorMode.get()) {
			Runnable r = new Runnable() {
				public void run() {
					// Recolors from the stored read time, so the color keeps changing as that read
					// ages.
					CodesTablePanelInfo.this.setForeground(ParamTextField.updateColor(lastReadFromDeviceTime.get()));
			}};
			Common.runOnEDT(r);
		}
	}


		
}
