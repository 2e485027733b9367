package ctrl;

/**
 * Interface for classes capable of processing input bytes
 * from TCP connection or COM port
 *
 */
public interface Consumer {
    void process(byte[] readBuffer, int cnt);
  }
