/*
 * Edits a correction table of eight argument/value pairs plus a count parameter. Each pair is
 * bound to consecutive parameters offset from argParam and valParam. Values are fixed-point longs
 * with argDec or valDec decimal digits. A row's checkbox is ticked when its index is below the
 * count. setParams writes the ticked rows back sorted by argument, packed from offset 0, and then
 * stores how many were written.
 */
package ui;

import java.awt.GridLayout;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rep.Parameter;

import ui.components.AbstractParamPanel;
import ui.components.ColoredCheckBox;
import ui.components.ParamTextField;

import util.Common;
import util.XPrintF;

class CorrSubPanel extends AbstractParamPanel {
	final boolean editable;
	ParamTextField txtArg[];
	ParamTextField txtVal[];
	JCheckBox chkEnabled[];

	final int argDec;
	final int valDec;
	
	int argParam;
	int valParam;
	int cntParam;


	public CorrSubPanel(final String title, final String argName, final String argSym, final int argParam, final int argDec, final String valName, final String valSym, final int valParam, final int valDec, final int cntParam, final boolean editable) {
		super(new GridLayout(0, 1, 5, 6));
		this.editable = editable;
		this.argDec = argDec;
		this.valDec = valDec;
		this.argParam = argParam;
		this.valParam = valParam;
		this.cntParam = cntParam;
		setBorder(Common.createDefaultBorder(title));
		Box box, box1;
		add(box = Box.createHorizontalBox());
		box.add(box1 = Box.createHorizontalBox());


		box1.add(Box.createHorizontalStrut(30));

		JPanel panel;
		box1.add(panel = new JPanel());
		panel.setLayout(new GridLayout(0, 2, 5, 6));
		panel.add(box = Box.createHorizontalBox());
		box.add(Box.createHorizontalStrut(15));
		box.add(new JLabel(argName));
		panel.add(box = Box.createHorizontalBox());
		box.add(Box.createHorizontalStrut(15));
		box.add(new JLabel(valName));
		txtArg = new ParamTextField[8];
		txtVal = new ParamTextField[8];
		chkEnabled = new JCheckBox[8];

		for(int i=0; i<8; i++) {
			// driver caldata:
			add(box = Box.createHorizontalBox());
			box.add(box1 = Box.createHorizontalBox());
			
			// Whenever any box recolours, all eight are reset on the EDT so that box i is ticked
			// exactly when i is below the current count; e.g. count 3 ticks rows 0 to 2.
			box1.add(chkEnabled[i] = new ColoredCheckBox(Parameter.getFromId(cntParam), "") {
				public void updateColor() {
					super.updateColor();
					final Runnable r = new Runnable() {
						public void run() {
							for (int i=0; i<8; i++)
								chkEnabled[i].setSelected(i<Parameter.getFromId(cntParam).value);
						}
					};

					Common.runOnEDT(r);
				}
			});
			chkEnabled[i].setEnabled(editable);			
			box1.add(Box.createHorizontalStrut(10));
			
			box1.add(panel = new JPanel());
			panel.setLayout(new GridLayout(0, 2, 5, 3));
			panel.add(box = Box.createHorizontalBox());
			
			box.add(new JLabel(String.format(argSym + "%s: ", i)));			
			// Each field is bound to the parameter i places after argParam and renders its scaled
			// value, or empty text when no parameter is bound.
			box.add(txtArg[i] = new ParamTextField(Parameter.offset(Parameter.getFromId(argParam), i)) {
				@Override
				public String update() {
					return parameter != null ? numToStr(parameter.value, argDec) : "";
				}
			});			
			
			
			box.add(Box.createHorizontalStrut(5));
			txtArg[i].setColumns(8);
			panel.add(box = Box.createHorizontalBox());
			box.add(Box.createHorizontalStrut(5));
			box.add(new JLabel(String.format(valSym + "%s: ", i)));
			box.add(txtVal[i] = new ParamTextField(Parameter.offset(Parameter.getFromId(valParam), i)) {
				@Override
				public String update() {
					return parameter != null ? numToStr(parameter.value, valDec) : "";
				}
			});
			txtVal[i].setColumns(8);
		}
	}

	@Override
	public void update(boolean valid) {
		// The ticks are resynced from the count only on a valid update; otherwise they keep their
		// state.
		super.update(valid);
		if(!valid)
			return;
		final Runnable r = new Runnable() {
			public void run() {				
				for (int i=0; i<8; i++) {
					chkEnabled[i].setSelected(i<Parameter.getFromId(cntParam).value);
					chkEnabled[i].setEnabled(editable);
				}
				
			}
		};

		Common.runOnEDT(r);

	}


	/**
	 * One row's scaled argument, scaled value and tick state, collected by setParams before
	 * anything is written.
	 */
	class Record {
		long arg;
		long val;
		boolean enabled;
	}
	
	/**
	 * Splits v by 10^dec into whole and fractional parts, and carries the sign separately so a
	 * negative value below one keeps it: v=-1234, dec=2 gives "-12" then ".34"; v=-5 gives
	 * "-0.05".
	 */
	static String numToStr(final long v, final int dec) {
		final double div = Math.pow(10, dec);
		String s = String.format("%s%d", v<0 ? "-" : "", (long)Math.abs(v/div));
		// fractional part is zero-padded to the number of decimals
		if(dec>0)
			s += String.format(".%0" + dec + "d", (long)Math.abs(v%div));
		return s; 
	}
	
	/**
	 * Scales the parsed text by 10^dec and rounds, so "1.5" with dec 1 gives 15. Non-numeric text
	 * throws NumberFormatException.
	 */
	static long strToNum(final String s, final int dec) {
		final double div = Math.pow(10, dec);
		double d = Double.parseDouble(s);				
		return Math.round(d*div);
	}
	
	public void setParams() {
		// Keys on the scaled argument, so enabled rows come out in ascending argument order; a
		// later row with the same argument replaces an earlier one.
		final SortedMap<Long, Record> map = new TreeMap<Long, Record>();
		for(int i=0; i<8; i++) {
			Record r = new Record();
			// All eight rows are parsed before any parameter is written, so a parse failure leaves
			// every parameter unchanged.
			r.arg = strToNum(txtArg[i].getText(), argDec);
			r.val = strToNum(txtVal[i].getText(), valDec);
			r.enabled = chkEnabled[i].isSelected();
			if(r.enabled) {
				map.put(r.arg, r);
			}
		}
		int i=0;
		for (Long arg : map.keySet()) {
			Record r = map.get(arg);
			XPrintF.xprintfn("%d record: %d %d %s", i, r.arg, r.val, r.enabled);
			// Enabled rows are packed into slots 0 upward; slots at or beyond the new count keep
			// their previous values.
			Parameter.setNumParam(Parameter.offset(Parameter.getFromId(argParam), i), r.arg);
			Parameter.setNumParam(Parameter.offset(Parameter.getFromId(valParam), i), r.val);
			XPrintF.xprintfn("Param %d <- %d", Parameter.offset(Parameter.getFromId(valParam), i).id, r.val);
			i++;
		}
		// The stored count is the number of distinct enabled arguments, which can be fewer than
		// the number of ticked rows.
		Parameter.setNumParam(Parameter.getFromId(cntParam), (long)i);		
	}	

}
