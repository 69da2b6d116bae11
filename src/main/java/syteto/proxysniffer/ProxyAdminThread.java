package syteto.proxysniffer;

import syteto.femtowebserver.lib.Stdout;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Proxy admin command server.
 */
class ProxyAdminThread extends Thread {
  
  // admin command acceptor socket
  private ServerSocket adminSocket = null;
  
  // zero padding for client thread names
  private static final String ZERO_PAD = "A000000000";

  /**
   * Constructor
   */
  ProxyAdminThread() throws IOException {
  }

  /**
   * Interrupt, closes admin command acceptor socket
   */
  public void interrupt() {
    super.interrupt();
    Stdout.log("proxy admin shutdown started ...");
    try {
      if(adminSocket!=null) adminSocket.close();
     }
    catch(IOException ignore) {
    }
    Stdout.log("... proxy admin shutdown done");
  }
  
  /**
   * Thread main execution method.
   * Binds acceptor socket to port, starts handler threads and waits for command senders on acceptor socket.
   */
  public void run() {
    Thread.currentThread().setName("proxy adm ");
    
    // bind admin command socket
    boolean isServerPortBound = false;
    while(!isServerPortBound) {
      try {
        adminSocket = new ServerSocket(7998, 20);
        Stdout.log("proxy admin socket successful created on port 7998");
        isServerPortBound = true;
      }
      catch(Exception e) {
        Stdout.log("unable to create proxy admin socket on port 7998. Sleeping for 20 seconds ...");
        try { 
          Thread.sleep(20*1000);
        } 
        catch(InterruptedException e2) { 
          return;
        }
      }

      if(isInterrupted()) {
        // interrupt() may have come before the socket was set, so it could not close it
        try {
          if(adminSocket!=null) adminSocket.close();
        }
        catch(IOException ignore) {
        }
        return;
      }
    }

    // server admin  
    Stdout.log("proxy admin ready");
    
    // main loop waiting for client connections
    int clientThreadCount = 0;
    do {
      try {
        Socket sock = adminSocket.accept();
        ProxyAdminClientThread clientThread = 
            new ProxyAdminClientThread(this, sock);
        String count = clientThreadCount + "";
        clientThread.setName(ZERO_PAD.substring(0, 10-count.length()) + count);
        clientThread.start();
        clientThreadCount++;
      }
      catch(IOException e) {
        if(!isInterrupted()) {
          Stdout.log("*** error: unable to accept admin client");
          Stdout.log(e);
        }
      }
    } while(!isInterrupted());
  }
}
