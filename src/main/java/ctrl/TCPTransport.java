/*
 * Owns one connected client socket. run reads from it on its own thread and hands each chunk to
 * the consumer, while other threads write packets, raw bytes or text lines back through the same
 * socket. Each received chunk updates lastReceptionTime, and checkState, which isOpen also calls,
 * closes the connection once no data has arrived for longer than timeout. The reader calls notify
 * on this object after each chunk and on exit, waking any thread waiting on its monitor.
 */
package ctrl;

import ctrl.tasks.Packet;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import util.Time;
import util.XPrintF;
import util.logger.Logger;

class TCPTransport implements Runnable, TransportLayer
{
  private final MAIN main;
  private int idx;
  private int timeout;
  private Socket socket;
  
  enum  State { Active, Timeout, Closed };
  /**
   * Reused for every read; only the first c bytes of a read are valid when passed to the consumer.
   */
  private byte inbytes[] = new byte[4096];
  private long lastReceptionTime;
  public  State state;
  boolean forceNewLine;
  Consumer consumer;
  XPrintF x;


   /**
   * Constructor
   * socket is the connected client socket
   * timeout is the reception timeout in milliseconds
   * consumer processes the received bytes
   */
  public TCPTransport(MAIN main, int idx, Socket socket, int timeout, Consumer consumer, XPrintF x)
  {
    this.main = main;

    // exit if neither full nor TCP control
    if (!MAIN.fullControl && !MAIN.TCPControl) {
      // When neither control mode is on, socket, consumer and state stay null; run returns at the
      // same check before using them.
      return;
    }

    this.idx = idx;
    this.socket = socket;
    this.timeout = timeout;
    this.consumer = consumer;
    this.x = x;

    lastReceptionTime = System.currentTimeMillis();
    state = State.Active;
  }

  public static String timestamp(int idx) {
    return Time.timestamp() + " [" + idx + "]";
  }

  /**
   * Reads input stream as long as it is open
   * Passes received data to the consumer
   */
  @Override
  public void run()
  {
    // exit if neither full nor TCP control
    if (!MAIN.fullControl && !MAIN.TCPControl) {
      return;
    }

    try (InputStream instream = socket.getInputStream()) {
      while (!this.socket.isClosed()) {
        int c = instream.read(inbytes);
        // read returns -1 at end of stream when the peer closes; that, like 0, ends the loop.
        if (c<=0) {
          Logger.getInstance().log("connection lost", Color.red);
          state = State.Closed;
          break;
        }
        lastReceptionTime = System.currentTimeMillis();
        consumer.process(inbytes, c);
        synchronized (this) {
          notify();
        }
      }
    } catch (IOException e) {
      x.eprintfn(timestamp(idx) + " input stream exception: " + e.getMessage());
      state = State.Closed;
    }

    x.printfn(util.Common.colorRed, timestamp(idx) + " Connection Receiver Closed\n");

    // notify about closing
    synchronized (this) {
      notify();
    }
    main.mainPanel.comPanel.update();
  }

  public State checkState()
  {
    // Example: with timeout 1800000 and the last chunk 1800001 ms ago the check fires; close then
    // overwrites Timeout with Closed, so Closed is returned.
    if (System.currentTimeMillis()-lastReceptionTime > timeout) {
      x.printfn(util.Common.colorRed, timestamp(idx) + " Connection Timeout");
      state = State.Timeout;
      close();
    }
    return state;
  }

  public long getLastReceptionTime() {
    return lastReceptionTime;
  }

  public OutputStream getOutputStream() {
    if (socket==null || socket.isClosed())
      return null;
    try {
      return socket.getOutputStream();
    } catch (IOException e) {
      XPrintF.xeprintfn("Exception writing to socket: " + e.getMessage());
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void close()
  {
    // Captured before the overwrite so the shutdown message is printed only when an active
    // connection is closed.
    State prevState = this.state;

    if (prevState == State.Active) {
      XPrintF.xprintfn(util.Common.colorTCPIn, "Closing TCP connection");
    }

    this.state = State.Closed;

    try {
      if (socket!=null && !socket.isClosed())
        socket.close();
    } catch (IOException e) {
      x.eprintfn(timestamp(idx) + " socket closing exception");
      e.printStackTrace();
    }
  }

  @Override
  public boolean isOpen()
  {
    // Because this goes through checkState, polling isOpen can close a timed-out socket.
    if (this.checkState()==State.Active) {
      return true;
    }
    return false;
  }

  public synchronized void writePacket(Packet packet)
  {
    Logger.getInstance().log(packet.getName());

    if (main.showAll) {
      XPrintF.xprintfn(util.Common.colorTCPOut, "\n" + packet.printPacket(this.idx, 79));
    }

    writeBytes(packet.getByteArray());
  }

  @Override
  public void writeBytes(byte []bytes)
  {
    try {
      OutputStream out = getOutputStream();
      if (out != null) {
        out.write(bytes);
      }
      // The bytes are logged even when the socket is closed and nothing was written.
      Logger.getInstance().log(bytes, Color.MAGENTA);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void writeString(String s)
  {
    x.printfn(util.Common.colorComOut, s);
    // Each string goes out as one newline-terminated line encoded with util.Common.defCharset.
    s += "\n";
    writeBytes(s.getBytes(util.Common.defCharset));
  }
  
}
