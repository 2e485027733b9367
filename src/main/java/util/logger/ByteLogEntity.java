/*
 * A log entry holding a byte array and a color, black by default, with its creation time recorded
 * by LogEntity.
 */
package util.logger;

import java.awt.Color;

public class ByteLogEntity extends LogEntity {

    private byte[] bytes;
    
    public ByteLogEntity(byte[] bytes, Color color) {
        super(color);
        this.bytes = bytes;
    }
    
    public ByteLogEntity(byte[] bytes) {
        this(bytes, Color.black);
    }

    public byte[] getBytes() {
        return bytes;
    }

}
