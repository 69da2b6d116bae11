/*
 * Exercises the Httpd web server over raw sockets: each test starts a server on a free loopback
 * port, optionally with one filter and its arguments, and sends handwritten HTTP requests. A path
 * names a weblet class, and the Echo weblet writes back the parameters a, n and f, so query, form
 * and multipart parsing can be checked from the body alone. The other tests check the two
 * exec-agent filters for authorization, address and path rules, capturing standard output to read
 * their log lines.
 */
package syteto.femtowebserver.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

import syteto.execagent.ExecAgentHttpAccessFilter;
import syteto.execagent.ExecAgentHttpCall;
import syteto.execagent.ExecAgentHttpCallFilter;

public class HttpdTest
{
    public static class Echo implements HttpdWebletInterface
    {
        public void execute (HttpRequest _req, HttpResponse _res, HttpdProperties _headers)
        {
            // getParameterAsInt yields -1 when n is not a number, as the form-post case shows.
            _res.print ("a=" + _req.getParameter ("a") + " n=" + _req.getParameterAsInt ("n") + " f=" + _req.getParameter ("f"));
        }
    }

    private static final String ECHO = "/syteto/femtowebserver/httpd/HttpdTest$Echo";
    private Httpd httpd;

    /**
     * The filter is added before start, and _args reach it as given, null included.
     */
    private Httpd start (Class _filter, String[] _args) throws Exception
    {
        this.httpd = new Httpd (0, "127.0.0.1", null, null);
        if (_filter != null)
            this.httpd.addFilter (_filter, _args);
        this.httpd.start();
        return this.httpd;
    }

    @After
    public void stop()
    {
        // Interrupting the server thread stops it; tests that restart the server call this
        // themselves, and this hook stops the last one.
        this.httpd.interrupt();
    }

    private String call (String _request) throws Exception
    {
        // Reads until the server closes the socket, which ends each of these HTTP/1.0 responses.
        try (Socket sock = new Socket ("127.0.0.1", this.httpd.getPort())) {
            sock.getOutputStream().write (_request.getBytes (StandardCharsets.ISO_8859_1));
            return new String (sock.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private String get (String _path, String _extraHeader) throws Exception
    {
        // A non-empty extra header must end in CRLF; the final CRLF closes the header block.
        return call ("GET " + _path + " HTTP/1.1\r\nHost: x\r\n" + _extraHeader + "\r\n");
    }

    private static String post (String _path, String _contentType, String _body)
    {
        // Content-Length counts chars, which equals bytes here because call encodes ISO-8859-1.
        return "POST " + _path + " HTTP/1.0\r\nContent-Type: " + _contentType + "\r\nContent-Length: " + _body.length() + "\r\n\r\n" + _body;
    }

    @Test
    public void servesWebletsByPath() throws Exception
    {
        start (null, null);
        String res = get (ECHO + "?a=x%20y&n=7", "");
        // 16 is the length of "a=x y n=7 f=null", with %20 decoded to a space.
        assertTrue (res, res.startsWith ("HTTP/1.0 200") && res.contains ("Content-Length: 16\r\n") && res.endsWith ("a=x y n=7 f=null"));
        // %26 decodes to '&' inside the value instead of splitting parameters, and "x" is no
        // number, so n is -1.
        assertTrue (call (post (ECHO, "application/x-www-form-urlencoded", "a=b%26c&n=x")).endsWith ("a=b&c n=-1 f=null"));
        String multipart = "--XY\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nline1\r\nline2\r\n"
            + "--XY\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.dat\"\r\nContent-Type: application/octet-stream\r\n\r\n\u00ff--X\r\n--XY--\r\n";
        assertTrue (call (post (ECHO, "multipart/form-data; boundary=XY", multipart)).endsWith ("a=line1\r\nline2 n=-1 f=\u00ff--X"));
        assertTrue (get ("/syteto/femtowebserver/httpd/NoSuchWeblet", "").startsWith ("HTTP/1.0 404"));
        // An existing class that is not a weblet also gets 404.
        assertTrue (get ("/java/lang/String", "").startsWith ("HTTP/1.0 404"));
    }

    private static String basic (String _userPassword)
    {
        // getBytes uses the default charset, which is enough for the ASCII credentials used here.
        return "Authorization: Basic " + Base64.getEncoder().encodeToString (_userPassword.getBytes()) + "\r\n";
    }

    @Test
    public void accessFilterChecksAuthorizationThenAddress() throws Exception
    {
        start (ExecAgentHttpAccessFilter.class, new String[] { "user", "pw" });
        String res = get (ECHO, "");
        // A request without credentials gets 401 with a Basic challenge.
        assertTrue (res, res.startsWith ("HTTP/1.0 401") && res.contains ("WWW-Authenticate: Basic realm=\"Get Access\""));
        assertTrue (get (ECHO, basic ("user:wrong")).startsWith ("HTTP/1.0 401"));
        assertTrue (get (ECHO, basic ("user:pw")).startsWith ("HTTP/1.0 200"));
        stop();

        start (ExecAgentHttpAccessFilter.class, null);
        assertTrue (get (ECHO, "").startsWith ("HTTP/1.0 200"));
        stop();

        start (ExecAgentHttpAccessFilter.class, new String[] { "", "", "10.1.2.3" });
        String log = logOf (() -> assertTrue (get (ECHO, "").startsWith ("HTTP/1.0 403")));
        assertTrue (log, log.contains ("access denied from remote host 127.0.0.1"));
        stop();

        start (ExecAgentHttpAccessFilter.class, new String[] { "user", "pw", "10.1.2.3", "127.0.0.1" });
        assertTrue (get (ECHO, basic ("user:pw")).startsWith ("HTTP/1.0 200"));
    }

    @Test
    public void callFilterAdmitsOnlyThePostPath() throws Exception
    {
        start (ExecAgentHttpCallFilter.class, null);
        String log = logOf (() -> assertTrue (get (ECHO, "").startsWith ("HTTP/1.0 403")));
        assertTrue (log, log.contains ("access denied from remote host 127.0.0.1 to " + ECHO));
        // The post path gets through the filter; what the server then answers to a GET is not
        // checked.
        assertTrue (get (ExecAgentHttpCall.HTTP_POST_PATH, "").startsWith ("HTTP/1.0 403") == false);
    }

    interface Call { void run() throws Exception; }

    private static String logOf (Call _call) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut (new PrintStream (log, true));
        try {
            _call.run();
            // The wait lets the server thread print its log line, which may come after the
            // response has been read.
            Thread.sleep (100);
        } finally {
            // Restored in finally so a failing call does not leave System.out redirected for later
            // tests.
            System.setOut (out);
        }
        return log.toString();
    }
}
