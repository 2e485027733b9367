/*
 * Places a ParamTextField, with an optional text label to its right, in a horizontal box pinned to
 * the west of a BorderLayout panel. Every constructor funnels into the three-argument one, and the
 * alignment overloads set the field's horizontal alignment afterwards.
 */
package ui.components;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SubPanel extends JPanel {
    Box box = Box.createHorizontalBox();
    ParamTextField ptf;
    /**
     * Static and read only at construction, so changing it affects only panels built later without
     * a column count.
     */
    public static int defaultTextFieldColumns = 14;
    public SubPanel(ParamTextField ptf, int columns, String desc) {
        super(new BorderLayout());
        // WEST keeps the box at its preferred width instead of stretching it across the panel.
        add(box, BorderLayout.WEST);
        box.add(this.ptf = ptf);
        this.ptf.setColumns(columns);
        // The 5-pixel strut is added even when there is no label.
        box.add(Box.createHorizontalStrut(5));
        if(desc != null) {
            box.add(new JLabel(desc));
        }
    }
    
    public SubPanel(ParamTextField ptf, int columns, String desc, int align) {
        this(ptf, columns, desc);
        this.ptf.setHorizontalAlignment(align);
    }
    
    public SubPanel(ParamTextField ptf, int columns) {
        this(ptf, columns, null);
    }
    
    public SubPanel(ParamTextField ptf, int columns, int align) {
        this(ptf, columns, null);
        this.ptf.setHorizontalAlignment(align);
    }
    
    public SubPanel(ParamTextField ptf) {
        this(ptf, defaultTextFieldColumns, null);
    }
    
    
    public SubPanel(ParamTextField ptf, String desc) {
        this(ptf, defaultTextFieldColumns, desc);
    }
    
    public SubPanel(ParamTextField ptf, String desc, int align) {
        this(ptf, defaultTextFieldColumns, desc);
        this.ptf.setHorizontalAlignment(align);
    }
}
