/*
 * Each add call wraps its components in a left-flowing JPanel placed on the parent and records
 * them as one row; column operations then pick cells by index across every row. minW and alignment
 * are stored state read when syncW or align runs, so set them first. reset forgets the recorded
 * rows, though panels already added stay in the parent.
 */
package ui.components;

import ctrl.MAIN;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/* Adds rows of components to the parent container and lines up
 * their widths and alignment column by column.
 */

public class SubBox {
  public static final int ALIGN = 0;
  public static final int SYNC_W = 1;

  /**
   * One list per add call; rows may differ in length.
   */
  List<List<Component>> listOlists = new ArrayList<>();
  Container parent;
  int minW;
  int alignment;

  public SubBox(Container parent) {
    this.parent = parent;
  }

  public SubBox setParent(Container parent) {
    this.parent = parent;
    return this;
  }

  public SubBox reset() {
    listOlists = new ArrayList<>();
    return this;
  }

  @SafeVarargs
  public final SubBox add(Component... components) {
    List<Component> list = Arrays.asList(components);
    listOlists.add(list);
    FlowLayout fl = new FlowLayout(FlowLayout.LEFT, 5 , 0);
    JPanel p = new JPanel(fl);
    for (Component c : list) p.add(c);
    parent.add(p);
    return this;
  }

  public SubBox minW(int w) {
    minW = w;
    return this;
  }

  public SubBox left() {
    alignment = JLabel.LEFT;
    return this;
  }

  public SubBox right() {
    alignment = JLabel.RIGHT;
    return this;
  }

  public SubBox center() {
    alignment = JLabel.CENTER;
    return this;
  }

  /**
   * Right-aligns and width-syncs columns 0 and 1.
   */
  public SubBox sort() {
    return
      right()
      .syncW(0)
      .align(0)
      .syncW(1)
      .align(1)
      ;
  }

  public SubBox syncW(List<Component> cl) {
    // Starts from minW with the fixed row height; with minW 50 and widths 40 and 70 every
    // component gets 70. All components share this one Dimension object.
    Dimension d = new Dimension(minW, MAIN.dimH);
    for (Component c : cl) d.width = Math.max(d.width, c.getPreferredSize().width);
    for (Component c : cl) c.setPreferredSize(d);
    return this;
  }

  public SubBox align(List<Component> cl) {
    for (Component c : cl) {
      // Only labels and text fields take the alignment; other components are left as they are.
      if (c instanceof JLabel) ((JLabel)c).setHorizontalAlignment(alignment);
      if (c instanceof JTextField) ((JTextField)c).setHorizontalAlignment(alignment);
    }
    return this;
  }

  public SubBox syncW(int col) {
    apply(Arrays.asList(col), Collections.emptyList(), SYNC_W);
    return this;
  }

  public SubBox align(int col) {
    apply(Arrays.asList(col), Collections.emptyList(), ALIGN);
    return this;
  }

  /**
   * Despite its name, op decides whether the columns are aligned or width-synced.
   */
  public SubBox syncW(List<Integer> cols, int op) {
    apply(cols, Collections.emptyList(), op);
    return this;
  }

  public List<Component> select(List<Integer> cols, List<Integer> rows) {
    List<Component> target = new ArrayList<>();
    for (Integer row=0; row < listOlists.size(); row++)
    for (Integer col=0; col < listOlists.get(row).size(); col++ ) {
      // An empty list means every index; cols [1] with rows [] picks the second component of each
      // row that has one.
      if ((rows.size() == 0 || rows.contains(row)) && (cols.size() == 0 || cols.contains(col)))
        target.add(listOlists.get(row).get(col));
    }
    return target;
  }

  public SubBox apply(List<Integer> cols, List<Integer> rows, int op) {
    List<Component> cl = select(cols,rows);
    switch (op) {
      case ALIGN: align(cl); break;
      // Any other op value selects the components but changes nothing.
      case SYNC_W: syncW(cl); break;
    }
    return this;
  }
}
