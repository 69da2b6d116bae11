/*
 * Runs the agent's listening side: it opens a server socket, retrying every 20 seconds until this
 * succeeds, then accepts connections in a loop. Each accepted peer is checked against an
 * allow-list of IP strings. A permitted peer gets its own ExecAgentClientThread with a zero-padded
 * sequential name, and a refused peer's socket is closed and logged. Calling interrupt() sets the
 * interrupt flag and closes the server socket, which unblocks accept() so run() can see the flag
 * and return.
 */
package syteto.execagent;

import syteto.femtowebserver.lib.Stdout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The ExecAgentDispatcherThread is the agent, which runs on the
 * exec agent machine.
 */
public class ExecAgentDispatcherThread extends Thread
{
    /**
     * Ten-character pattern for client thread names; the counter's digits replace its right end,
     * e.g. counter 42 gives "E0000000" + "42" = "E000000042".
     */
    private static final String THREAD_NAME_TEMPLATE = "E000000000";

    private int dispatcherPort = -1;
    private String bindAddress = null;
    private ServerSocket dispatcherSocket = null;

    /**
     * Remote IP strings that may connect; an empty vector admits every host, and size() is called
     * on it for each accepted socket.
     */
    private Vector restrictVector = null;

    public ExecAgentDispatcherThread (int dispatcherPort, String bindAddress, Vector restrictVector)
    {
        this.dispatcherPort = dispatcherPort;
        this.bindAddress = bindAddress;
        this.restrictVector = restrictVector;
    }

    /**
     * The interrupt flag is set before the socket is closed, so when accept() then throws, run()
     * sees isInterrupted() true and skips the error log.
     */
    public void interrupt()
    {
        super.interrupt();

        Stdout.log ("exec agent shutdown started ...");
        try
        {
            if (this.dispatcherSocket != null)
                this.dispatcherSocket.close();
        }
        catch (IOException _e) {}
        Stdout.log ("... exec agent shutdown done");
    }

    public void run()
    {
        Thread.currentThread().setName ("exec agent");

        boolean socketCreateSuccess;
        int clientThreadNum;
        ExecAgentClientThread ctc;
        Socket sock;
        String currentRemoteHostAddress;
        boolean ipAccessGranted;
        int count;
        String h;

        socketCreateSuccess = false;
        do {

            // try to create the ServerSocket
            if (socketCreateSuccess == false) {
                // Backlog of 20 pending connections; with no bind address the socket listens on
                // all local interfaces.
                try {
                    if (this.bindAddress == null)
                        this.dispatcherSocket = new ServerSocket (this.dispatcherPort, 20);
                    else
                        this.dispatcherSocket = new ServerSocket (this.dispatcherPort, 20, InetAddress.getByName(this.bindAddress));
                    Stdout.log ("exec agent socket successful created on port " + this.dispatcherPort);
                    socketCreateSuccess = true;
                }
                catch (Exception _e) {
                    Stdout.log ("unable to create exec agent socket on port " + this.dispatcherPort + ". Sleeping for 20 seconds ...");
                    // An interrupt during the retry pause leaves the outer loop, so run() ends
                    // without ever opening a socket.
                    try { Thread.sleep (20000); }
                        catch (InterruptedException _x) { break; }
                }

            } else {

                // start Dispatcher loop
                Stdout.log ("exec agent ready");

                // Counts started client threads only; it feeds the thread names and is not reset
                // while the agent runs.
                clientThreadNum = 0;
                do {
                    try {

                        // accept client request
                        while (true) {
                            // Blocks until a peer connects; the inner loop keeps accepting and
                            // rejecting until one permitted peer is handed off.
                            sock = this.dispatcherSocket.accept();
                            currentRemoteHostAddress = sock.getInetAddress().getHostAddress();

                            // check ip access
                            ipAccessGranted = false;
                            if (this.restrictVector.size() > 0) {
                                for (count = 0; count < this.restrictVector.size(); count++) {
                                    h = (String)this.restrictVector.elementAt(count);
                                    if (currentRemoteHostAddress.compareTo (h) == 0) {
                                        ipAccessGranted = true;
                                        break;
                                    }
                                }
                            } else
                                ipAccessGranted = true;

                            if (ipAccessGranted) {
                                // create a handle for the ExecAgentClientThread
                                ctc = new ExecAgentClientThread (sock);

                                // make a thread of it, and start it
                                h = "" + clientThreadNum;
                                ctc.setName (ExecAgentDispatcherThread.THREAD_NAME_TEMPLATE.substring(0, 10 - h.length()) + h);
                                ctc.start();
                                // Leaving the inner loop here is what advances clientThreadNum, so
                                // refused connections do not use up a thread number.
                                break;
                            } else {
                                sock.close();
                                Stdout.log ("access denied from remote host " + currentRemoteHostAddress);
                            }
                        }
                        clientThreadNum++;

                    } catch (IOException _e) {
                        // An exception caused by interrupt() closing the socket is expected and
                        // not logged; other accept failures are logged and accepting continues.
                        if (isInterrupted() == false) {
                            Stdout.log ("*** error: unable to accept client");
                            Stdout.log (_e);
                        }
                    }
                } while (isInterrupted() == false);
                // Once accepting stops, run() ends for good; the outer loop never goes back to
                // socket creation.
                return;
            }

        } while (isInterrupted() == false);
    }
}
