// Stand-in for the iaik SSL library (iaik.security.ssl.SSLSocket), written from its callers;
// the handshakes are done with the JDK's JSSE. Only the members the callers use.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import iaik.x509.X509Certificate;

/**
 * A client SSL socket over a TCP connection; the handshake is a JSSE client handshake offering
 * the context's protocol versions and cipher suites.
 */
public class SSLSocket extends Socket {

    private Socket socket;
    private String host;
    private SSLClientContext context;
    private javax.net.ssl.SSLSocket ssl;
    private PrintWriter debug;
    private int version;
    private CipherSuite suite;
    private X509Certificate[] chain;

    /** Connects to the server (the handshake follows with startHandshake or the first I/O). */
    public SSLSocket(InetAddress _address, int _port, SSLClientContext _context) throws IOException {
        this(new Socket(_address, _port), _context);
        host = new InetSocketAddress(_address, _port).getHostString();
    }

    /** Layers SSL on a connected socket, e.g. a proxy tunnel. */
    public SSLSocket(Socket _socket, SSLClientContext _context) {
        socket = _socket;
        context = _context;
    }

    public void setSoTimeout(int _timeout) throws SocketException {
        socket.setSoTimeout(_timeout);
    }

    /** Where the handshake is traced; null for none. */
    public void setDebugStream(PrintWriter _debug) {
        debug = _debug;
    }

    public void setDebugStream(PrintStream _debug) {
        debug = (_debug == null) ? null : new PrintWriter(_debug, true);
    }

    private void trace(String _line) {
        if (debug != null) {
            debug.println("ssl_debug: " + _line);
            debug.flush();
        }
    }

    /** Does the handshake; an SSLv2-only context fails, as JSSE does not speak SSL 2.0. */
    public void startHandshake() throws IOException {
        ssl = (javax.net.ssl.SSLSocket)context.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
        String[] protocols = context.getProtocols();
        String[] suites = context.getCipherSuites(ssl.getSupportedCipherSuites());
        trace("starting handshake with " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        trace("offering protocol versions " + Arrays.asList(protocols));
        trace("offering " + suites.length + " cipher suites " + Arrays.asList(suites));
        try {
            if (protocols.length == 0 || suites.length == 0) {
                throw new SSLHandshakeException("No protocol version or cipher suite enabled that JSSE can use (SSL 2.0 is not supported)");
            }
            ssl.setEnabledProtocols(protocols);
            ssl.setEnabledCipherSuites(suites);
            ssl.startHandshake();
        } catch (IOException e) {
            trace("handshake failed: " + e);
            throw e;
        }
        SSLSession session = ssl.getSession();
        version = 0x300 + Arrays.asList(SSLClientContext.PROTOCOLS).indexOf(session.getProtocol());
        suite = CipherSuite.forName(session.getCipherSuite());
        Certificate[] certs = session.getPeerCertificates();
        chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            chain[i] = new X509Certificate((java.security.cert.X509Certificate)certs[i]);
        }
        trace("negotiated " + session.getProtocol() + " with " + session.getCipherSuite());
        trace("received server certificate chain of " + chain.length + " certificate(s)");
        trace("handshake done");
    }

    /** The negotiated suite, null before a handshake. */
    public CipherSuite getActiveCipherSuite() {
        return suite;
    }

    /** The negotiated version as on the wire (0x300 SSL 3.0, 0x301 TLS 1.0, ...), 0 before a handshake. */
    public int getActiveProtocolVersion() {
        return version;
    }

    /** JSSE does not tell the server's suites: the list holds the negotiated one. */
    public CipherSuiteList getPeerSupportedCipherSuiteList() {
        return (suite == null) ? null : new CipherSuiteList(new CipherSuite[] { suite });
    }

    /** The server's certificate chain (server first), null without a successful handshake. */
    public X509Certificate[] getPeerCertificateChain() {
        return chain;
    }

    public InputStream getInputStream() throws IOException {
        if (ssl == null) {
            startHandshake();
        }
        return ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (ssl == null) {
            startHandshake();
        }
        return ssl.getOutputStream();
    }

    public void close() throws IOException {
        if (ssl != null) {
            ssl.close();
        } else {
            socket.close();
        }
    }
}
