/*
 * Check box drawn with a one-pixel line border whose color signals state: gray while enabled; when
 * disabled, a color that ages with the parameter's updateTime; magenta if there is no parameter.
 * The static updateColor maps an age in milliseconds to a color from green to red.
 */
package ui.components;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import rep.Parameter;

import util.Common;
import util.XPrintF;

public class ColoredCheckBox extends JCheckBox {

	private Parameter parameter;

	public ColoredCheckBox(Parameter p,String text) {	
		super();
		this.parameter = p;
		setBorderPainted(true);setContentAreaFilled(false);setBorderPaintedFlat(false);
		setBorder(BorderFactory.createLineBorder(Color.GRAY));
		setFocusPainted(false);
	}
	
	public void updateColor() {
		Runnable r = new Runnable() {public void run() {
			// If the runnable is ever run off the EDT, it only prints a warning and leaves the
			// border unchanged.
			if (!SwingUtilities.isEventDispatchThread()) {
				XPrintF.xprintfn("NOT EDT!");
				return;}
			Color color;
			if (ColoredCheckBox.this.isEnabled()) {
				color = Color.GRAY;
			} else {
				if (parameter!=null)
					color = updateColor(parameter.updateTime);
				else 
					color = Color.MAGENTA;
			}
			ColoredCheckBox.this.setOpaque(true);
			setBorder ( BorderFactory.createLineBorder(color, 1) );
		}};
		Common.runOnEDT(r);

	}

	public static Color updateColor(long updateTime) {
		return updateColor(updateTime,false);
	}

	public static Color updateColor(long updateTime,boolean debug) {
		long now = System.currentTimeMillis();
		// Age in milliseconds, clamped to 0..10000, so future times count as fresh and anything
		// over 10 s is fully aged.
		float age = now - updateTime;
		float max = 10000;
		if (age > max)
			age = max;
		else if (age < 0) {
			age = 0;
		}
		float scaleFactor = 1f;
		Float ratio = age/max;
		if (debug) {XPrintF.xprintfn(""+"a:"+ Float.toString(ratio) + " " + 0 + (ratio >0.5? ratio*scaleFactor :0) + " "
					+ (ratio <=0.5?  0.8f - ratio*scaleFactor : 0));
		}
		float b = 0;
		// Up to half of the 10 s only green is set, falling from 0.8; after that only red, rising
		// with the ratio. Age 2500 gives ratio 0.25 → (0, 0.55, 0); age 7500 gives 0.75 → (0.75,
		// 0, 0); 10 s or more gives pure red.
		float r = 0 + (ratio >0.5? ratio*scaleFactor:0);
		float g = ratio <=0.5?  0.8f - ratio*scaleFactor : 0;
		return new Color(r , g  ,b, 1f );
	}
}
