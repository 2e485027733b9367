/*
 * A singleton logger whose enabled flag is fixed to false. It has log overloads for bytes or
 * strings with a color, and the one-argument overloads pass black.
 */
package util.logger;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class Logger {

    private final static boolean LOGGING_ENABLED = false;
    
    private static Logger instance = new Logger();
    
    private FileOutputStream fos = null;
    private ObjectOutputStream oos = null;
    
    private final String hostName = "localhost";
    private final int port = 12345;
    
    private Logger() {
    }
    
    public static Logger getInstance() {
        return instance;
    }
    
    private void sendViaUdp(byte[] bytes) {
        try {
            InetAddress ipAddress = InetAddress.getByName(hostName);
            // A private helper resolves localhost and sends the bytes as one datagram to port
            // 12345. Errors are printed and swallowed, so callers never see them.
            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, ipAddress, port);
            DatagramSocket socket = new DatagramSocket();
            socket.send(datagramPacket);
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public synchronized void log(byte[] bytes, Color color) {
    }

    public void log(byte[] bytes) {
        log(bytes, Color.BLACK);
    }
    
    public synchronized void log(String string, Color color) {
    }

    public void log(String string) {
        log(string, Color.black);
    }
    
}
