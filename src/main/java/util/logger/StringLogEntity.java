/*
 * A log entry holding a string and a color, black by default, with its creation time recorded by
 * LogEntity.
 */
package util.logger;

import java.awt.Color;

public class StringLogEntity extends LogEntity {
    
    private String string;
    
    public StringLogEntity(String string) {
        this(string, Color.black);
    }
    
    public StringLogEntity(String string, Color color) {
        super(color);
        this.string = string;
    }

    public String getString() {
        return string;
    }
    
}
