/*
 * Combo box bound to one Parameter that keeps the selection and the parameter value in step.
 * update schedules work on the Swing event thread that sets the border and gray state and, when
 * valid, maps the parameter's long value to a selection. setParam writes the selection back under
 * the shared parameter mutex. The type of the first model item picks the mapping: codes for line
 * and output types, indices otherwise. Subclasses can override preUpdate and preSet to convert
 * values in each direction.
 */
package ui.components;

import ctrl.MAIN;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

import rep.LineType;
import rep.OutputType;
import rep.Parameter;
import rep.PilotFunctionType;
import rep.Resistors;

import util.Common;
import util.XPrintF;

public class ParamComboBox<E> extends ComboBox<E> {
	
	Parameter parameter;
	public boolean debug;
	
	int cnt;
	
	public ParamComboBox(Vector<E> items, Parameter parameter) {
		super(items);
		this.parameter = parameter;
		// Adds 4 pixels to the default preferred width and takes the height from MAIN.dimH.
		setPreferredSize(new Dimension(getPreferredSize().width+4, MAIN.dimH));
		
	}
	
	public ParamComboBox(E[] items, Parameter parameter) {
		super(items);
		this.parameter = parameter;
		setPreferredSize(new Dimension(getPreferredSize().width+4, MAIN.dimH));
	}
	
	@Override
	public void addItem(E item) {
		super.addItem(item);
	}
	
	@Override
	public void removeItem(Object item) {
		super.removeItem(item);
	}
	
	private void update(long selected) {
		// The first element's type decides the matching rule for the whole list.
		if (dataModel.getElementAt(0) instanceof LineType) {
			for (int i=0; i<dataModel.getSize(); ++i) {
				LineType t = (LineType)dataModel.getElementAt(i);
				if (t.code == selected) {
					setSelectedItem(t);
					return;
				}
			}
			setSelectedItem(LineType.Unknown);
		} else 
			if (dataModel.getElementAt(0) instanceof OutputType) {	
			for (int i=0; i<dataModel.getSize(); ++i) {
				OutputType t = (OutputType)dataModel.getElementAt(i);
				if (t.code == selected) {
					setSelectedItem(t);
					return;
				}
			}
			setSelectedItem(OutputType.Unknown);
		} else if (dataModel.getElementAt(0) instanceof Resistors) {
			// When the model holds as many entries as the Resistors.getValues(true) array, the
			// stored value is one-based, so value 3 selects index 2; otherwise the value is the
			// index itself.
			if (dataModel.getSize() == Resistors.getValues(true).length) {
				setSelectedIndex((int) selected-1);
			} else {
				setSelectedIndex((int) selected);
			}
		} else
			if (dataModel.getElementAt(0) instanceof PilotFunctionType) {
				if (selected < dataModel.getSize() && selected >= 0) {
					setSelectedIndex((int) selected);
				} else {
					// Out-of-range values select the first entry while enabled and the last entry
					// while disabled.
					if (isEnabled()) {
						setSelectedIndex(0);
					} else {
						setSelectedIndex(dataModel.getSize()-1);
					}
				}
			} else {
				try {
					setSelectedIndex((int) selected);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					this.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				}
			}
		
	}
	
	public long preUpdate(long value) {
		return value;
	}
	
	public void update(boolean valid) {
		Runnable r = new Runnable() {
			@Override public void run() {
				if (!SwingUtilities.isEventDispatchThread()) {
					XPrintF.xprintfn("NOT EDT!");
					return;
				}

				if (isEnabled())
					setBorder(BorderFactory.createEmptyBorder());
				else 
					setBorder(BorderFactory.createLineBorder(ParamTextField
							.updateColor(parameter.updateTime)));
				

				AbstractParamPanel.repChildUpdate(ParamComboBox.this, valid);
				setGray(!valid);


				if (valid) {
					update(preUpdate(parameter.value));
				}

				if (parameter == null) {

					return;
				}
			}
		};

		Common.runOnEDT(r);
	}

	public long preSet(long value) {
		return value;
	}
	
	public void setParam() {
		synchronized(Parameter.ParameterMutex) {
			// Line and output types write their code; any other item writes its selected index,
			// passed through preSet.
			if (getSelectedItem() instanceof LineType)
				parameter.value = preSet(((LineType)getSelectedItem()).code);
			else if (getSelectedItem() instanceof OutputType)
				parameter.value = preSet(((OutputType)getSelectedItem()).code);
			else parameter.value = preSet(getSelectedIndex());
		}
	}
	
}
