/*
 * Shows the text after the marker "@#$i ", up to the first newline, in an info dialog started on a
 * new thread. Input without the marker shows nothing.
 */
package jalnetor;

import javax.swing.JOptionPane;

public class ParserMessageBox {

	public ParserMessageBox(String input) {
		String test = input;
		if (test.contains("@#$i ")) {

			test = test.substring(test.indexOf("@#$i ") + "@#$i ".length());
			int end = test.indexOf("\n");
			if (end != -1)
				test = test.substring(0, end);

			final String message = test;
			Thread showMessageBox = new Thread(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null, message, "Info",
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
			showMessageBox.start();
		}
	}

}
