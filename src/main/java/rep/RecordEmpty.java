/*
 * Record subclass for an empty record: fixed info text and an empty CRC caption.
 */
package rep;

public class RecordEmpty extends Record {
    protected RecordEmpty(long[] bin) {super(bin);}
    @Override
    public String getInfo() {
        return "pusty rekord";
    }
    @Override
    public String crcCaption(){return "";}
}
