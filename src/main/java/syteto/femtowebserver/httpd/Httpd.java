/*
 * Listens on a plain or TLS server socket, accepts connections in its own daemon thread and starts
 * one more thread for each connection; that thread reads the request, builds the response, writes
 * it and closes the socket. For each request it makes a new instance of every registered filter
 * class in the order they were added and stops at the first one that set an abort response;
 * otherwise it makes an instance of the class that the path names, and then calls filterResponse
 * on the filters that ran, in the same order. interrupt both sets the flag and closes the server
 * socket, so a blocked accept ends.
 */
package syteto.femtowebserver.httpd;

import syteto.femtowebserver.lib.Stdout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The small web server: a thread for each connection; the configured filters run in order, then
 * the weblet that the path names (/a/b/C is served by the class a.b.C), else 404.
 */
public class Httpd extends Thread
{
    private ServerSocket serverSocket;
    /**
     * Kept parallel with filterArguments: index i of one belongs to index i of the other.
     */
    private Vector filterClasses = new Vector();
    private Vector filterArguments = new Vector();

    /**
     * @param _bindAddress null binds all addresses
     * @param _keystoreFile a key store (JKS or PKCS#12) to serve HTTPS, null for HTTP
     */
    public Httpd (int _port, String _bindAddress, String _keystoreFile, String _keystorePassword) throws Exception
    {
        InetAddress bind = (_bindAddress == null) ? null : InetAddress.getByName (_bindAddress);
        if (_keystoreFile == null) {
            this.serverSocket = new ServerSocket (_port, 50, bind);
        } else {
            KeyStore keyStore = KeyStore.getInstance (KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream (_keystoreFile)) {
                // The same password opens the key store and, at kmf.init, its keys.
                keyStore.load (in, _keystorePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
            kmf.init (keyStore, _keystorePassword.toCharArray());
            SSLContext context = SSLContext.getInstance ("TLS");
            context.init (kmf.getKeyManagers(), null, null);
            // 50 is the backlog of connections waiting to be accepted, as in the plain branch.
            this.serverSocket = context.getServerSocketFactory().createServerSocket (_port, 50, bind);
        }
        setName ("httpd " + getPort());
        // As a daemon thread the server does not keep the JVM running on its own.
        setDaemon (true);
    }

    public void addFilter (Class _filterClass, String[] _arguments)
    {
        this.filterClasses.addElement (_filterClass);
        this.filterArguments.addElement (_arguments);
    }

    public int getPort()
    {
        return this.serverSocket.getLocalPort();
    }

    public void interrupt()
    {
        super.interrupt();
        // Closing makes the blocked accept throw; the loop then sees the interrupt flag and ends
        // without logging.
        try { this.serverSocket.close(); }
            catch (IOException _e) {}
    }

    public void run()
    {
        Stdout.log ("web server ready on port " + getPort());
        while (isInterrupted() == false) {
            try {
                final Socket sock = this.serverSocket.accept();
                // The connection thread is named after the client's port, which Stdout puts into
                // every log line.
                new Thread (() -> serve (sock), "http " + sock.getPort()).start();
            }
            catch (IOException _e) {
                if (isInterrupted() == false)
                    Stdout.log (_e);
            }
        }
    }

    private void serve (Socket _sock)
    {
        // When the request cannot be parsed or a filter throws, the exception is only logged and
        // no response is written before the socket closes.
        try (Socket sock = _sock) {
            HttpRequest req = new HttpRequest (sock.getInputStream(), sock.getInetAddress().getHostAddress());
            HttpResponse res = new HttpResponse();
            HttpResponse answer = handle (req, res);
            answer.write (sock.getOutputStream());
        }
        catch (Exception _e) {
            Stdout.log (_e);
        }
    }

    private HttpResponse handle (HttpRequest _req, HttpResponse _res) throws Exception
    {
        Vector filters = new Vector();
        for (int i = 0; i < this.filterClasses.size(); i++) {
            // A filter class needs a no-argument constructor; if it fails, the exception ends this
            // request in serve.
            HttpdFilter filter = (HttpdFilter) ((Class) this.filterClasses.elementAt (i)).getDeclaredConstructor().newInstance();
            filter.setFilterArguments ((String[]) this.filterArguments.elementAt (i));
            filter.filterRequest (_req, _res);
            // An aborting filter's response is sent at once, and earlier filters get no
            // filterResponse call.
            if (filter.getAbortResponse() != null)
                return filter.getAbortResponse();
            filters.addElement (filter);
        }
        Object weblet = null;
        try {
            // "/a/b/C" becomes a.b.C; any failure (no such class, no usable constructor) leaves
            // weblet null and leads to 404.
            weblet = Class.forName (_req.getRequest().substring (1).replace ('/', '.')).getDeclaredConstructor().newInstance();
        }
        catch (Exception _e) {}
        // A class that exists but does not implement the interface also gets 404.
        if (weblet instanceof HttpdWebletInterface) {
            try {
                ((HttpdWebletInterface) weblet).execute (_req, _res, _req.getHeaders());
            }
            catch (Exception _e) {
                Stdout.log (_e);
                // setError replaces whatever the weblet had already put into the response.
                _res.setError (500, "Internal Server Error");
            }
        } else {
            _res.setError (404, "Not Found");
        }
        // filterResponse also runs on the 404 and 500 pages.
        for (int i = 0; i < filters.size(); i++)
            ((HttpdFilter) filters.elementAt (i)).filterResponse (_req, _res);
        return _res;
    }
}
