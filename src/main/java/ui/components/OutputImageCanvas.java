/*
 * Draws one image from the shared output image list inside a fixed 200x120 panel with a one-pixel
 * outline, filling with the background colour when no image is set.
 */
package ui.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;

import util.Images;

public class OutputImageCanvas extends JPanel {
	

	private Image currentImage = null;
	private static final int width = 200;
	private static final int height = 120;
	
	public OutputImageCanvas() {
		setPreferredSize(new Dimension(width, height));
	}
	
	public void setImageNumber(int num) {
		try {
			currentImage = Images.getOutputsImageList().get(num);
		} catch (Exception e) {
			// Any exception from the lookup clears the image, so paint falls back to the
			// background fill.
			currentImage = null;
		}
	}
	
	@Override public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		
		if (currentImage != null) {
			g2.drawImage(currentImage, 0, 0, null);
		} else {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, width, height);
		}

		// Width-1 and height-1 keep the outline inside the 200x120 area, because drawRect covers
		// one extra pixel on each axis.
		g2.drawRect(0, 0, width-1, height-1);
	}
	
	
	
}
