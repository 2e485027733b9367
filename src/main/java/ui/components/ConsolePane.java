/*
 * Appends text to a styled pane from any thread by running each change on the event thread through
 * Common.runOnEDT. Text is inserted either plainly in Courier New or one character at a time with
 * randomly drifting foreground and background colors. Once the document exceeds the character
 * limit, the next add clears it. When frozen, the next add instead drops the text and tints the
 * background. Each add scrolls to the end unless frozen. The newline flag carries state between
 * successive adds.
 */
package ui.components;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import util.Common;

public class ConsolePane extends JTextPane {

	/**
	 * Maximum document length in characters before add clears the pane or, while frozen, rejects
	 * text.
	 */
	private int limit = 965530;
	private SimpleAttributeSet basicAttr;
	private SimpleAttributeSet rainbowAttr;

	private boolean rainbow = false;
	/**
	 * While true, add skips scrolling and rejects text instead of clearing once the limit is
	 * exceeded.
	 */
	private boolean frozen = false;
	private StyledDocument doc;
	private DefaultCaret caret;
	
	public ConsolePane() {
		setText("");
		this.rainbowAttr = new SimpleAttributeSet();
        StyleConstants.setFontFamily(rainbowAttr, "Courier New");
        StyleConstants.setBold(rainbowAttr, true);
        this.basicAttr = new SimpleAttributeSet();
        StyleConstants.setFontFamily(this.basicAttr, "Courier New");
        defBackground = getBackground();
        doc = this.getStyledDocument();
        
        caret = (DefaultCaret)getCaret();
        // The caret never follows insertions, so scrolling is done explicitly through
        // scrollToBottom.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);    
		
        this.addMouseListener( new MouseAdapter() {
    		@Override
    		public void mouseClicked(MouseEvent e) {
    			if (e.getClickCount()==2) {
    				SwingUtilities.isLeftMouseButton(e);
    			}
    		}
		});

	}
	
	   public ConsolePane(int limit) {
		   this();
		   this.limit = limit;
	    }
	   
	   private static Color defBackground = Color.BLACK;
	   private static final Color fullBackground = new Color(0xffe0e0);
	   
	   /**
	    * Unfreezing restores the default background, removing the full-buffer tint. Freezing
	    * leaves the background alone until the limit is hit.
	    */
	   public synchronized void freeze(boolean enable) {
		   frozen = enable;
		   Common.runOnEDT(new Runnable() { public void run() {
			   if (!frozen) {
				   setBackground(defBackground);
			   }
		   }});
	   }
	   
	    public synchronized void clear() {
	    	rainbow = false;
			   Common.runOnEDT(new Runnable() { public void run() {
			    	setBackground(defBackground);
		    		setText("");
			   }});
	    }
	    
	    /**
	     * Requests a 1x1 rectangle beyond the component's current height, so the enclosing scroll
	     * view moves to its end.
	     */
	    public static void scrollToBottom(JComponent component) {
	        Rectangle visibleRect = component.getBounds();
	        int fakeBottom = visibleRect.height;
	        Rectangle bottomRect = new Rectangle(0, fakeBottom+11140, 1, 1);
	        component.scrollRectToVisible(bottomRect);
	    }

	    public synchronized void add(final String newText_ ) {
	    	
			   Common.runOnEDT(new Runnable() { public void run() {
				   // The check runs before inserting, so one chunk can overshoot. For example, at
				   // length limit-10 a 100-character chunk is accepted, and only the following add
				   // clears or is rejected.
				   if (doc.getLength()>limit) { 
					   if (frozen) {
						   setBackground(fullBackground);
						   return;
					   }
					   clear();
				   }
				   String newText = new String(newText_);
		       	  // If the previous chunk ended with a newline, one leading newline here is
		       	  // dropped, so "a\n" followed by "\nb" gives "a\nb".
		       	  if (newText.startsWith("\n") && newline) {
		       		  newText = newText.substring(1);
		       		  
		       	  }
				if (rainbow)
					addRainbowText(newText);
				else {
					addBasicText(newText);
				}
				newline = newText.endsWith("\n");
	            if (!frozen) scrollToBottom(ConsolePane.this);
			   }
			   });
		}
	    
	    public synchronized void add(final String s, final Color c) {
			   Common.runOnEDT(new Runnable() { public void run() {
					Color prev;
					// Temporarily changes the shared basicAttr foreground around the add(s) call,
					// then restores the previous color.
					prev = StyleConstants.getForeground(basicAttr);
					StyleConstants.setForeground(basicAttr, c);
					add(s);
					StyleConstants.setForeground(basicAttr, prev);
			   }});
	    }
	    
	    /**
	     * True when the last inserted chunk ended in a newline. Starts false.
	     */
	    private boolean newline;
		private synchronized void addBasicText(String newText) {
        	try {
				doc.insertString(doc.getLength(), newText, basicAttr);
			
        	} catch (BadLocationException e) {
				System.out.println(e);
				e.printStackTrace();
			}
	    }
    
	    
	    /**
	     * Six values in [0,1) form two RGB triples, and each getColor call nudges all of them by a
	     * small random step.
	     */
	    class RGB {
		    private double permute(double x) {
					// Shifts x by a random amount in [-0.05, 0.05), wraps it with % 1 and mirrors
					// negatives, keeping the result in [0,1). For example, 0.02 shifted by -0.04
					// gives -0.02, which becomes 0.02.
					x = ( x - .05 + Math.random()/10);
					x = x % 1;
					return x<0?-x:x;	
			}
		    private double[] values;			public static final int COUNT = 6;
	    	
	    	public RGB() {
	    		values = new double[COUNT];
	    		for (int i=0;i<COUNT;i++) {
	    			values[i] = Math.random();
	    		}
	    		
	    	}

	    	private double dist() {
	    		return Math.sqrt(
	    				
	    				Math.pow(values[0]-values[3],2)+
	    				Math.pow(values[1]-values[4],2)+
	    				Math.pow(values[2]-values[5],2));
	    				
	    	
	    	}
	    	
			public Color getColor(int n) {
	    		for (int i=0;i<COUNT;i++) {
	    			values[i] = permute(values[i]);
	    		}
	    		// Keeps drifting until the two triples are at least 0.3 apart in RGB space.
	    		while (dist()<.3) {
		    		for (int i=0;i<COUNT;i++) {
		    			values[i] = permute(values[i]);
		    		}	    			
	    		}
				// n picks the triple: n=0 uses indices 0-2 and n=1 uses 3-5.
				return new Color(
						(float)values[(0 + n*3 ) % COUNT],
					   	(float)values[(1 + n*3 ) % COUNT],
					   	(float)values[(2 + n*3 ) % COUNT]);
			}
			
		}
	    /**
	     * Separate generators for foreground and background, each holding its own drifting state.
	     */
	    private RGB rF = new RGB();
	    private RGB rB = new RGB();

	    private synchronized void addRainbowText(String newText) {
        	try {
        		// Inserts every character separately with freshly drifted colors.
        		for ( int i=0; i<newText.length(); i++ ) {
        			StyleConstants.setForeground(rainbowAttr, rF.getColor(0));
        			StyleConstants.setBackground(rainbowAttr, rB.getColor(1));
				doc.insertString(doc.getLength(), String.format("%c", newText.charAt(i)), rainbowAttr);}
				
        	} catch (BadLocationException e) {
				System.out.println(e);
				e.printStackTrace();
			}

	    }
}
