/*
 * Binds a text field to a Parameter, showing its value and a border colour that reflects how long
 * ago the parameter was last updated. update(boolean) sets the border (gray while editable,
 * age-based otherwise, magenta with no parameter), passes the caller's validity to
 * AbstractParamPanel.repChildUpdate, then shows the formatted value or "--". Subclasses can
 * override update, postUpdate and preSet to format shown text and edited input, and setParam
 * writes the text back through preSet.
 */
package ui.components;

import ctrl.MAIN;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import rep.Parameter;

import util.Common;
import util.XPrintF;

public class ParamTextField extends TextField {
  protected Parameter parameter;
  long updateTime;
  JLabel lbl;

  public ParamTextField(Parameter parameter) {
    super();
    // Widens the default preferred width by 4 pixels and fixes the height to the shared row height
    // MAIN.dimH.
    setPreferredSize(new Dimension(getPreferredSize().width+4, MAIN.dimH));
    this.parameter = parameter;
    setDisabledTextColor(Color.BLACK);
    lbl = new JLabel("aaa");
  }

  public ParamTextField() {
    this(null);
  }

  public void setGray(boolean grayOut) {
    // The device name field keeps black disabled text even when it is marked invalid.
    if (grayOut && parameter == Parameter.DEVICE_NAME) return;
    setDisabledTextColor(grayOut ? Color.LIGHT_GRAY : Color.BLACK);
  }

  public String update() {
    return parameter != null ? parameter.valueToString() : "";
  }

  public String postUpdate(String s) {
    return s;
  }

  public String preSet (String s) {
    return s;
  }

  public static Color updateColor(long updateTime) {
    return updateColor(updateTime, false);
  }
  /**
   * Age is clamped to 0..10000 ms and scaled to a = age/10000; at 3 s a is 0.3, giving red 0 and
   * green 0.5, at exactly 5 s green drops to 0.3, and at 8 s the colour switches to red 0.8 with
   * no green.
   */
  public static Color updateColor(long updateTime, boolean report) {
    float max = 10000.0f;
    long nTime = System.currentTimeMillis();
    float dTime = nTime-updateTime;
    // Negative ages, from timestamps later than the current clock, count as fresh.
    if (dTime > max) dTime = max;
    else
      if (dTime < 0) dTime = 0;
    float q = 1.0f;
    Float a = dTime / max;
    if (report) {
      XPrintF.xprintfn(
        "a:" + a + " " +
        "0" + (a > 0.5f ? a*q : 0) +
        " " +
        ((a <= 0.5f ? 0.8f - a*q : 0))
      );
    }
    // green while the value is fresh, red once it is older than half of max
    Color c = new Color(
      0 + (a > 0.5f ? a*q : 0),
      (a <= 0.5f ? 0.8f-a*q : 0),
      0.0f,
      1.0f
      );
    return c;
  }

  public final void update(boolean valid) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        // If the runnable ends up off the Swing thread it only logs and changes nothing.
        if (!SwingUtilities.isEventDispatchThread()) {
          XPrintF.xprintfn("NOT EDT!");
          return;
        }


        boolean mValid = valid;

        Color c = Color.MAGENTA;
        if (isEditable())
          c = Color.GRAY;
        else {
          if(parameter != null)
            c = updateColor(parameter.updateTime);
          else
            c = Color.MAGENTA;
          }
        setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(c),
            BorderFactory.createEmptyBorder(0,3,0,3))
        );


        String paramName = "", updateTimeStr = "";
        if(parameter != null) {
          paramName = parameter.name();
          updateTimeStr = parameter.updateTime + "";
        }


        if (MAIN.DEBUG_UI_UPDATE)
          XPrintF.xprintfn(
            Common.colorPurple, "Update param text field "
            + paramName + " " + mValid + " " +
            updateTimeStr
          );

        // The panel receives the caller's flag before the null and never-updated checks below
        // override it.
        AbstractParamPanel.repChildUpdate(ParamTextField.this, mValid);

        String updateInfo = "";
        if (parameter == null) {
          mValid = false;
        } else {
          // An update time of zero means no value has arrived yet, so the field shows "--" instead
          // of a default value.
          if (parameter.updateTime == 0) {
            mValid = false;
          }
        }

        setGray(!mValid);
        if (mValid) {
          setText(postUpdate(update()) + updateInfo);
        } else {
          setHorizontalAlignment(SwingConstants.LEFT);
          setText("--");
        }

      }
    };
    Common.runOnEDT(r);
  }


  /**
   * Requires a non-null parameter.
   */
  public void setParam () {
    parameter.setValue(preSet(getText()));
  }
}
