/*
 * Accepts TCP clients on one port and gives each one its own reader thread. run is meant to
 * execute on a dedicated thread: it waits for the console field to be set, opens the listening
 * socket, then loops on accept. Every accepted socket is wrapped in a TCPTransport with a fresh
 * InputParser, which replace main.tcpTransport and main.tcpParser. stop, called from another
 * thread, sets the shared flag and closes the socket, which ends the loop.
 */
package ctrl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import ui.components.ConsolePane;

import util.Time;
import util.XPrintF;

public class TCPServer implements Runnable
{
  final MAIN main;

  protected int           port;
  /**
   * Starts at 0 and rises by one per accepted client; it is the [n] tag in log lines and the index
   * given to the transport and parser.
   */
  protected int           connectionIdx;
  protected ServerSocket  serverSocket   = null;
  /**
   * Accessed through the synchronized isStopped and stop, so a flag set by another thread is seen
   * by the server loop.
   */
  protected boolean       isStopped      = false;
  protected Thread        runningThread  = null;

  public ConsolePane console;

  XPrintF x = new XPrintF();
  
  public TCPServer(MAIN main, int port) {
    this.main = main;
    this.port = port;
  }

  /**
   * Enter endless listening on given socket port
   * Start worker thread for every connected client
   */
  @Override
  public void run(){
    // disable reading records from file
    MAIN.get().mainPanel.recordPanel.setEnableReadingRecordsFromFile(false);

    // exit if neither full nor TCP control
    if (!MAIN.fullControl && !MAIN.TCPControl) {
      return;
    }

    synchronized(this) {
      this.runningThread = Thread.currentThread();
    }

    // wait for the local console until the server is stopped
    while (console==null) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      if (isStopped()) {
        x.eprintfn("Could not open local console");
        return;
      }
    }
    x.setLocalConsole(console);

    x.printfn("Opening TCP server socket on port %d", port);
    serverSocket = openServerSocket(port);
    if (serverSocket==null) {
      x.eprintfn("Cannot open port %d!\nServer stopped", port);
      main.tcpServer = null;
      main.mainPanel.comPanel.update();
      return;
    }

    x.printfn("Server running");
    main.mainPanel.comPanel.update();

    // main server loop
    while (!isStopped()) {
      Socket clientSocket = null;
      try {
        // block until a connection is made
        clientSocket = this.serverSocket.accept();
      } catch (IOException e) {
        // Closing the socket in stop also makes accept throw; the flag separates that shutdown
        // from a real error, which is logged and retried.
        if (isStopped())
          break;
        x.eprintfn("Error accepting client connection: %s", e.getMessage());
        continue;
      }

      x.printfn(util.Common.colorTCPIn, Time.timestamp() + " [" + connectionIdx + "] Client connected from " + clientSocket.getRemoteSocketAddress().toString());

      // create new thread to handle the client connection
      main.tcpTransport = new TCPTransport(main,
                                           connectionIdx,
                                           clientSocket,
                                           1800000,
                                           main.tcpParser = new InputParser(main, connectionIdx),
                                           x);
      // The 1800000 ms timeout passed above means 30 minutes without received data.
      new Thread(main.tcpTransport).start();
      
      main.mainPanel.comPanel.update();

      connectionIdx++;
    }

    x.printfn("TCP server stopped");
    main.mainPanel.comPanel.update();
  }

  public synchronized boolean isStopped() {
    return isStopped;
  }

  public synchronized void stop() {
    if (!isStopped) {
      XPrintF.xprintfn(util.Common.colorTCPIn, "TCP Server shutdown");
    }
    this.isStopped = true;
    try {
      if (this.serverSocket != null)
        this.serverSocket.close();
    } catch (IOException e) {
      throw new RuntimeException("Error closing server", e);
    }
  }

  /**
   * Returns null instead of throwing when the port cannot be bound, for example because it is in
   * use.
   */
  private static ServerSocket openServerSocket(int port) {
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket(port);
      return serverSocket;
    } catch (IOException e ) {
      XPrintF.xeprintfn(e.getMessage());
    }
    return null;
  }
  
}
