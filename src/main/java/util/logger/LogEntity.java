/*
 * A serializable base for log entries: it records a display color and the construction time in
 * epoch milliseconds.
 */
package util.logger;

import java.awt.Color;
import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class LogEntity implements Serializable {
    
    private Color color;
    private long time;
    
    public LogEntity(Color color) {
        this.color = color;
        this.time = System.currentTimeMillis();
    }

    public Color getColor() {
        return color;
    }

    public long getTime() {
        return time;
    }
    
}
