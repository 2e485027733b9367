/*
 * Abstract Swing panel base that walks its own component tree to push widget values into
 * parameters (setParams) and to enable, disable or gray widgets from one validity flag (update).
 * update(boolean) stores the flag, then calls the Container overload on itself; that overload
 * dispatches on each child's type and recurses into nested JPanel and Box containers, while nested
 * AbstractParamPanel instances go through their own update(boolean). Both update paths hand their
 * work to Common.runOnEDT. The static reportingEnabled and reportNestLevel are shared by every
 * panel and drive indented debug output of each update step. The tab index must be set with
 * setTabIdx before getTabIdx is called.
 */
package ui.components;

import ctrl.MAIN;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ui.MainPanel;

import util.Common;
import util.XPrintF;

public abstract class AbstractParamPanel extends JPanel implements MainPanel.TabPanel {

	
	/**
	 * Static, so switching it affects reporting for all panels; update(boolean) may also turn it
	 * on briefly for classes in reportClasses.
	 */
	public static boolean reportingEnabled = MAIN.DEBUG_UI_UPDATE;
	/**
	 * Depth of the current update recursion, used only to indent report lines through nestOffset.
	 */
	static int reportNestLevel = 0;
	public void setTabIdx(int i) {
		this.tabPanelIdx = i;
	}
	public int getTabIdx() {
		// -5 is the unset marker from the field initializer, so reading the index before setTabIdx
		// fails instead of returning it.
		if (this.tabPanelIdx==-5)
			throw new IllegalArgumentException("tabPanelIdx not set!");
		return this.tabPanelIdx;
	}
	/**
	 * Last flag passed to update(boolean); isDataValid reports it.
	 */
	boolean valid;	
	private int specialAction;
	private GenericParamEditDialog genericParamEditDialog;
	private int tabPanelIdx = -5;
	public boolean isDataValid() {
		return this.valid;
	}

	public void setGenericParamEditDialog(GenericParamEditDialog gedg) {
		this.genericParamEditDialog = gedg;
	}
	public GenericParamEditDialog getGenericParamEditDialog() {
		return this.genericParamEditDialog;
	}

	public AbstractParamPanel() {		super();	}
	public AbstractParamPanel( LayoutManager layman ) {		super(layman);	}
	public void setParams() {		setParams(this);	}
	public void setSpecialAction(int specialAction) {
		this.specialAction = specialAction;
	}
	public int getSpecialAction() {
		return this.specialAction;
	}

	/**
	 * Every Swing JComponent is itself a Container, so the parameter widget tests must come before
	 * the generic Container branch; otherwise their children would be walked and setParam never
	 * called. Nested AbstractParamPanels use their own setParams().
	 */
	public void setParams( Container con ) {		Component com;
		for ( Component c : con.getComponents() )		{
			com = c;
			if (com instanceof ParamTextField)				((ParamTextField)com).setParam();
			else if (com instanceof ParamComboBox)				((ParamComboBox)com).setParam();
			else if (com instanceof AbstractParamPanel)				((AbstractParamPanel)com).setParams();
			else if (com instanceof Container)					setParams((Container) com);
		}
	}

	/*
	 * GUI updates
	 * */

	public static void repChildUpdate(Object object,boolean valid) {
		if (!reportingEnabled)
			return;
		XPrintF.xprintf(Common.colorOrange,nestOffset() + "update child "+object.getClass().getName()+" ");
		XPrintF.xprintfn(valid?Common.colorGreen:Common.colorRed, valid+"");
	}
	
	/**
	 * 
	 * @param button
	 * @param valid true enabled
	 */
	void update(JButton button, boolean valid) {
		repChildUpdate(button,valid);
		// A button whose name contains "doNotTouch" keeps its enabled state; a button with no name
		// is always updated.
		if (button.getName()==null || !button.getName().contains("doNotTouch"))
			button.setEnabled(valid);
	}
	
	/**
	 * 
	 * @param button
	 * @param valid true enabled
	 */
	void update(JToggleButton button,boolean valid) {
		repChildUpdate(button,valid);
		button.setEnabled(valid);
	}

	/**
	 * 
	 * @param txt
	 * @param valid gray if false
	 */
	void update(TextField txt,boolean valid) {
		repChildUpdate(txt,valid);
		txt.setGray(valid);
		// An invalid field shows "--"; becoming valid again does not restore the old text here.
		if (!valid) {
			txt.setText("--");
		}
	}

	/**
	 * 
	 * @param cmb
	 * @param valid gray if false
	 */
	void update(ComboBox<?> cmb,boolean valid) {
		repChildUpdate(cmb,valid);
		cmb.setGray(valid);
	}		


	/**
	 * Updates all children of the container on the EDT.
	 * @param con
	 * @param valid 
	 */
	void update( final Container con,final  boolean valid ) {
		Runnable r = new Runnable() {
		public void run() {
		Component com;
		// The first matching branch wins, so order matters: JCheckBox, a JToggleButton subclass,
		// is caught first and left alone, and ToggleButton is tested before plain JToggleButton.
		// Children matching no branch, such as labels, are skipped.
		for ( Component c : con.getComponents() )		{
			com = c;
			if (com instanceof ParamTextField)				((ParamTextField)com).update(valid);
			else if (com instanceof ParamComboBox)				((ParamComboBox)com).update(valid);
			else if (com instanceof AbstractParamPanel)				((AbstractParamPanel)com).update(valid);						
			else if (com instanceof JCheckBox)			{
				// check boxes are left untouched
 			}
			else if (com instanceof JButton)				update( (JButton) com,valid);
			else if (com instanceof ToggleButton)				((ToggleButton)com).update(valid);
			else if (com instanceof JToggleButton)				update( (JToggleButton)com,valid);
			else if (com instanceof TextField)				update( (TextField)com,valid);
			else if (com instanceof ComboBox)				update( (ComboBox<?>)com,valid);
			else if (com instanceof JPanel || com instanceof Box)			{
				if (reportingEnabled) {
					XPrintF.xprintf(Common.colorOrange,nestOffset() + "update container "+com.getClass().getName()+" ");
					XPrintF.xprintfn(valid?Common.colorGreen:Common.colorRed, valid+"");
				}
				// The level is raised only around the recursive call so that the children's report
				// lines are indented one step deeper.
				reportNestLevel++; update((Container) com,valid); reportNestLevel--;
			}
		}
		}};
		Common.runOnEDT(r);
	}

	
	/**
	 * One " > " per level, e.g. level 2 gives " >  > ".
	 */
	static String nestOffset() {
		StringBuilder sb = new StringBuilder();
		for ( int i=0; i<reportNestLevel; i++ )			sb.append(" > ");
		return sb.toString();
	}
	/**
	 * Panel classes whose updates are reported even when reporting is globally off.
	 */
	private static List<Class<?>> reportClasses = new ArrayList<Class<?>>();
	public void update(final boolean valid) {
		Runnable r = new Runnable() {
		
			public void run() {
				// Records that reporting was switched on only for this panel, so it is switched
				// off again once this update finishes.
				boolean shortEn = false;
				if (!reportingEnabled) {
					for (Class<?> c : reportClasses) {
						if (c.isInstance(AbstractParamPanel.this)) {
							reportingEnabled = true;
							shortEn  = true;
						}
					}
				}
				if (reportingEnabled) XPrintF.xprintf(Common.colorPurple,nestOffset()+"* Update abstract panel "+AbstractParamPanel.this.getClass().getName()+" ");
				if (reportingEnabled) XPrintF.xprintfn(valid?Common.colorGreen:Common.colorRed, valid+"");
				// The flag is stored before the children are touched, so isDataValid already
				// reflects the new state while they update.
				AbstractParamPanel.this.valid = valid;
				reportNestLevel++;
				AbstractParamPanel.this.update(AbstractParamPanel.this,valid);
				reportNestLevel--;
				if (reportingEnabled) XPrintF.xprintfn(Common.colorPurple,nestOffset()+"* Update complete\n");
				if (shortEn) {
					reportingEnabled = false;
				}
			}
		};
		Common.runOnEDT(r);
	}

	/**
	 * Only prints a message; it sets no values itself.
	 */
	public void setParamsValues() throws Exception {
		System.out.println("setParams values from abstract param panel");
	}

}
