/*
 * Tests HttpTestURL against a throwaway server that answers successive connections with canned
 * bytes and records each request it reads. The cases cover bodies sized by Content-Length, chunked
 * gzip bodies and bodies ending at connection close. They also cover Java serialization of a
 * finished result, connect failures, a plain HTTP proxy and an HTTPS CONNECT tunnel. Since the
 * server replies strictly in order, the calls in a test must come in the same order as its
 * responses.
 */
package syteto.utils;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;
import org.junit.Test;

public class HttpTestURLTest
{
    /**
     * Requests in arrival order; a tunnelled request adds two entries, the CONNECT and the inner
     * request.
     */
    private final Vector<String> received = new Vector<>();

    /** Answers each connection with the next canned response; with _tls it first takes a CONNECT, then talks TLS. */
    private int serve (SSLContext _tls, byte[]... _responses) throws IOException
    {
        // Backlog 10, bound to loopback only.
        ServerSocket ss = new ServerSocket (0, 10, InetAddress.getByName ("127.0.0.1"));
        Thread t = new Thread (() -> {
            // try-with-resources closes the server socket after the last canned response, so later
            // connections are refused.
            try (ServerSocket server = ss) {
                for (byte[] response : _responses) {
                    Socket s = server.accept();
                    if (_tls != null) {
                        received.add (readRequest (s.getInputStream()));
                        s.getOutputStream().write ("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                        // Wraps the connected socket; true closes the plain socket with the TLS
                        // one, and server mode is set before the handshake starts on the first
                        // read.
                        SSLSocket ssl = (SSLSocket) _tls.getSocketFactory().createSocket (s, null, s.getPort(), true);
                        ssl.setUseClientMode (false);
                        s = ssl;
                    }
                    received.add (readRequest (s.getInputStream()));
                    s.getOutputStream().write (response);
                    // Closing marks the end of responses that carry no length.
                    s.close();
                }
            } catch (IOException e) { e.printStackTrace(); }
        });
        // A daemon thread, so a server still waiting for a connection cannot keep the JVM alive.
        t.setDaemon (true);
        t.start();
        return ss.getLocalPort();
    }

    private static String readRequest (InputStream _in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads byte by byte up to the blank line, leaving the body in the stream.
        while (!sb.toString().endsWith ("\r\n\r\n") && (c = _in.read()) >= 0)
            sb.append ((char) c);
        // The match is case-sensitive; the requests here spell "Content-Length" exactly.
        Matcher m = Pattern.compile ("Content-Length: (\\d+)").matcher (sb);
        if (m.find())
            sb.append (new String (_in.readNBytes (Integer.parseInt (m.group (1)))));
        return sb.toString();
    }

    @Test
    public void contentByLengthChunkedGzipAndToCloseAndSerialization() throws Exception
    {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream (gz)) { z.write (" hello gzip\r\n\r\nline 2\n".getBytes()); }
        byte[] g = gz.toByteArray();
        ByteArrayOutputStream chunked = new ByteArrayOutputStream();
        // Chunk sizes are hex; the first chunk, 5 bytes of gzip data, carries the extension
        // ";x=y", and the last chunk 0 is followed by a trailer.
        chunked.write (("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip\r\n\r\n5;x=y\r\n").getBytes());
        chunked.write (g, 0, 5);
        chunked.write (("\r\n" + Integer.toHexString (g.length - 5) + "\r\n").getBytes());
        chunked.write (g, 5, g.length - 5);
        chunked.write ("\r\n0\r\nX-Trailer: 1\r\n\r\n".getBytes());
        // The first response claims 5 bytes, so "IGNORED" after "hello" must not be read.
        int port = serve (null, "HTTP/1.1 200 OK\r\nContent-type: text/html; charset=utf-8\r\nContent-Length: 5\r\n\r\nhelloIGNORED".getBytes(),
            chunked.toByteArray(), "HTTP/1.0 404 Not Found\r\n\r\nto close".getBytes());

        HttpTestURL u = new HttpTestURL ("http", "127.0.0.1", port, "POST /p HTTP/1.0\r\nContent-Length: 3\r\n\r\n", "a=1".getBytes(), 10, "127.0.0.1", null, null);
        assertEquals (200, u.execute());
        // The request body goes out right after the header block.
        assertEquals ("POST /p HTTP/1.0\r\nContent-Length: 3\r\n\r\na=1", received.get (0));
        // The content type comes back upper-cased.
        assertEquals ("TEXT/HTML; CHARSET=UTF-8", u.getContentType());
        // The status line plus the two header lines.
        assertEquals (3, u.getHeader().size());

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Round trip through Java serialization; the copy must keep status, header, body, request
        // body and step.
        new ObjectOutputStream (bout).writeObject (u);
        HttpTestURL copy = (HttpTestURL) new ObjectInputStream (new ByteArrayInputStream (bout.toByteArray())).readObject();
        assertEquals (200, copy.getStatus());
        assertEquals ("HTTP/1.1 200 OK", copy.getHeader().elementAt (0));
        assertEquals ("hello", copy.getContentString());
        assertEquals ("a=1", new String (copy.getRequestContent()));
        assertEquals (HttpTestURL.STEP_DONE, copy.getExecutionStep());

        u = new HttpTestURL ("http", "127.0.0.1", port, "GET / HTTP/1.1\r\n\r\n", null, 10, null, null, null);
        assertEquals (200, u.execute());
        // The chunks are joined and then gunzipped, giving the original text with its leading
        // space.
        assertEquals (" hello gzip\r\n\r\nline 2\n", u.getContentString());
        // The trimmed vector drops the blank line and surrounding spaces; the plain one keeps
        // three lines.
        assertEquals ("[hello gzip, line 2]", u.getTrimmedContentStringVector().toString());
        assertEquals (3, u.getContentStringVector().size());

        u = new HttpTestURL ("http", "127.0.0.1", port, "GET / HTTP/1.0\r\n\r\n", null, 10, null, null, null);
        // HTTP/1.0 with no Content-Length, so the body runs until the server closes.
        assertEquals (404, u.execute());
        assertEquals ("to close", u.getContentString());
        assertEquals ("HTTP error status 404", u.getErrorTypeString());
    }

    @Test
    public void closedPortRecordsFailure() throws Exception
    {
        // The port is closed right after binding, so the connect attempt is refused.
        ServerSocket ss = new ServerSocket (0, 1, InetAddress.getByName ("127.0.0.1"));
        int port = ss.getLocalPort();
        ss.close();
        LogVector log = new LogVector();
        HttpTestURL u = new HttpTestURL ("http", "127.0.0.1", port, "GET / HTTP/1.0\r\n\r\n", null, 10, null, null, log);
        assertEquals (HttpTestURL.STATUS_NO_RESPONSE, u.execute());
        assertTrue (u.getFailureException() instanceof ConnectException);
        assertEquals ("connect failed", u.getErrorTypeString());
        assertEquals (HttpTestURL.STEP_CONNECT, u.getExecutionStep());
        assertNull (u.getHeader());
        // The failed attempt leaves two entries in the log.
        assertEquals (2, log.getLog().size());
    }

    @Test
    public void httpThroughProxyUsesAbsoluteUriAndAuthorization() throws Exception
    {
        int port = serve (null, "HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
        // Port 9 is never contacted; the proxy on port takes the request.
        HttpTestURL u = new HttpTestURL ("http", "127.0.0.1", 9, "GET /x HTTP/1.0\r\nHost: 127.0.0.1:9\r\n\r\n", null, 10, null, null, null);
        // The proxy host and port are set for both plain and secure traffic, plus a credential
        // string sent as Basic.
        u.setProxy (new NextProxyConfig (true, true, "127.0.0.1", port, "127.0.0.1", port, "dTpw"));
        assertEquals (200, u.execute());
        // Through an HTTP proxy the request line carries the absolute URI, and Proxy-Authorization
        // sits right after it, before the original headers.
        assertEquals ("GET http://127.0.0.1:9/x HTTP/1.0\r\nProxy-Authorization: Basic dTpw\r\nHost: 127.0.0.1:9\r\n\r\n", received.get (0));
        assertEquals ("ok", u.getContentString());
    }

    @Test
    public void httpsThroughConnectTunnel() throws Exception
    {
        File ks = File.createTempFile ("httptesturl", ".p12");
        // Deleted so keytool creates the keystore itself at this path; deleteOnExit removes what
        // it writes.
        ks.delete();
        ks.deleteOnExit();
        Process p = new ProcessBuilder (System.getProperty ("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
            "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-alias", "t", "-validity", "2").inheritIO().start();
        assertEquals (0, p.waitFor());
        KeyStore keyStore = KeyStore.getInstance ("PKCS12");
        try (InputStream in = new FileInputStream (ks)) { keyStore.load (in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
        kmf.init (keyStore, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance ("TLS");
        // Server context with the generated key; null trust managers and random source take the
        // defaults.
        tls.init (kmf.getKeyManagers(), null, null);

        int port = serve (tls, "HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\ntls".getBytes());
        HttpTestURL u = new HttpTestURL ("https", "127.0.0.1", 8443, "GET / HTTP/1.0\r\n\r\n", null, 10, null, null, null);
        // Only the secure proxy is configured, so the https request goes through CONNECT.
        u.setProxy (new NextProxyConfig (false, true, null, 0, "127.0.0.1", port, null));
        assertEquals (200, u.execute());
        // The CONNECT names the target host and port, and the GET then travels unchanged inside
        // the TLS tunnel.
        assertTrue (received.get (0).startsWith ("CONNECT 127.0.0.1:8443 HTTP/1.0\r\n"));
        assertEquals ("GET / HTTP/1.0\r\n\r\n", received.get (1));
        assertEquals ("tls", u.getContentString());
    }
}
