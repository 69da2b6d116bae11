/*
 * Runs one HTTP/1.x exchange and keeps its outcome for later inspection. execute connects
 * directly, through the http proxy with a rewritten request line, or through a CONNECT tunnel
 * built by SSLProxyHandshake, adds TLS for https, sends the stored header and content, then reads
 * the status line and header lines before handing the stream to readContent. Before each phase
 * execute advances executionStep, so failed can classify any exception by the step reached. The
 * results of the last execute call are kept in status, header, content, errorType and
 * failureException, and the getters read them from there.
 */
package syteto.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP/1.x call of a load test: sends the request header and content as given, over a plain
 * socket or TLS, directly or through the next proxy, and reads the response status line, headers
 * and content (by length, chunked or to close; gzip decoded). Records the execution step reached,
 * the error type, the failure exception and log lines. Serializable with its data (not the socket),
 * as the failed URL of a failure info.
 */
public class HttpTestURL implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** status when no HTTP response was received (I/O failure) */
    public final static int STATUS_NO_RESPONSE = -1;

    /**
     * The steps are numbered in the order execute passes through them, and failed uses the last
     * one set to pick the error type.
     */
    public final static int STEP_NOT_STARTED = 0;
    public final static int STEP_CONNECT = 1;          // incl. the proxy's CONNECT
    public final static int STEP_SSL_HANDSHAKE = 2;
    public final static int STEP_SEND_HEADER = 3;
    public final static int STEP_SEND_CONTENT = 4;
    public final static int STEP_WAIT_HEADER = 5;
    public final static int STEP_READ_CONTENT = 6;
    public final static int STEP_DONE = 7;

    /**
     * failed sets all of these except ERROR_HTTP_STATUS, which execute sets itself after a
     * complete response.
     */
    public final static int ERROR_NONE = 0;
    public final static int ERROR_CONNECT = 1;
    public final static int ERROR_SSL = 2;
    public final static int ERROR_TIMEOUT = 3;
    public final static int ERROR_NETWORK = 4;
    public final static int ERROR_PROTOCOL = 5;
    public final static int ERROR_HTTP_STATUS = 6;     // a complete response with status >= 400

    /**
     * Shared by all instances; getTrustAllFactory builds it on first use.
     */
    private static SSLSocketFactory trustAllFactory = null;

    private String protocol;
    private String host;
    private int port;
    private byte[] requestHeader;
    private byte[] requestContent;
    private int timeoutSec;
    private String bindAddress;
    /**
     * Transient, so after deserialization it is null and execute falls back to the trust-all
     * factory.
     */
    private transient SSLSocketFactory sslSocketFactory;
    /**
     * Never null after construction, because the constructor substitutes a new LogVector for a
     * null one.
     */
    private LogVector logVector;
    private NextProxyConfig proxy = null;

    /**
     * Stays 0 until execute ends, so httpStatusToString reports 0 as no HTTP response.
     */
    private int status = 0;
    /**
     * Index 0 holds the status line, which getHeaderField skips.
     */
    private Vector header = null;
    private byte[] content = null;
    private int executionStep = STEP_NOT_STARTED;
    private int errorType = ERROR_NONE;
    private Exception failureException = null;

    /**
     * @param _protocol "http" or "https"
     * @param _requestHeader the complete request header, ending with the empty line
     * @param _content the request content, or null
     * @param _timeoutSec connect and read timeout, 0: none
     * @param _bindAddress the local address to connect from, or null for any
     * @param _sslSocketFactory the factory for https, or null for one that accepts every server certificate
     * @param _logVector receives the log lines, or null
     */
    public HttpTestURL (String _protocol, String _host, int _port, String _requestHeader, byte[] _content, int _timeoutSec, String _bindAddress, SSLSocketFactory _sslSocketFactory, LogVector _logVector)
    {
        this.protocol = _protocol;
        this.host = _host;
        this.port = _port;
        // ISO-8859-1 maps each char below 256 to one byte, so decoding the bytes again gives back
        // the same header text.
        this.requestHeader = _requestHeader.getBytes (StandardCharsets.ISO_8859_1);
        this.requestContent = _content;
        this.timeoutSec = _timeoutSec;
        this.bindAddress = _bindAddress;
        this.sslSocketFactory = _sslSocketFactory;
        this.logVector = (_logVector != null) ? _logVector : new LogVector();
    }

    /**
     * http goes through the config's http proxy, https through a CONNECT tunnel of its https proxy.
     */
    public void setProxy (NextProxyConfig _proxy)
    {
        this.proxy = _proxy;
    }

    /**
     * @return the HTTP status, STATUS_NO_RESPONSE on a failure before or while reading the response,
     * or the proxy's status when it refused the CONNECT
     */
    public int execute()
    {
        Socket socket = null;
        // Any protocol other than https, in any letter case, is treated as plain http.
        boolean https = this.protocol.equalsIgnoreCase ("https");
        String target = this.host + ":" + this.port;
        try
        {
            this.executionStep = STEP_CONNECT;
            socket = new Socket();
            // A timeout of 0 means no limit for both the read timeout and the connect timeouts
            // below; 30 seconds gives 30000 ms.
            socket.setSoTimeout (this.timeoutSec * 1000);
            if (this.bindAddress != null)
                socket.bind (new InetSocketAddress (this.bindAddress, 0));
            String reqHeader = new String (this.requestHeader, StandardCharsets.ISO_8859_1);
            // Only an https call with an https proxy is tunnelled; an https call whose config has
            // no https proxy falls through to the direct connect.
            if (https && (this.proxy != null) && this.proxy.useHttpsProxy())
            {
                this.logVector.log ("CONNECT " + target + " via proxy " + this.proxy.getHttpsProxyHost() + ":" + this.proxy.getHttpsProxyPort());
                SSLProxyHandshake handshake = new SSLProxyHandshake (this.proxy, this.host, this.port, socket);
                int proxyStatus = handshake.getProxyStatusCode();
                // A code of -1 is counted as no response, with the handshake's own exception as
                // the cause.
                if (proxyStatus == -1)
                    return failed (handshake.getException(), STATUS_NO_RESPONSE);
                // The step is still STEP_CONNECT, so a refusal such as 407 is returned as the
                // status with error type "connect failed".
                if (proxyStatus != 200)
                    return failed (new IOException ("proxy refused CONNECT " + target + ": " + proxyStatus + " " + httpStatusToString (proxyStatus)), proxyStatus);
            }
            else if (!https && (this.proxy != null) && this.proxy.useHttpProxy())
            {
                this.logVector.log ("connect to proxy " + this.proxy.getHttpProxyHost() + ":" + this.proxy.getHttpProxyPort() + " for " + target);
                socket.connect (new InetSocketAddress (this.proxy.getHttpProxyHost(), this.proxy.getHttpProxyPort()), this.timeoutSec * 1000);
                // absolute URI in the request line, then the proxy's authorization
                int lineEnd = reqHeader.indexOf ("\r\n");
                int uriStart = reqHeader.indexOf (' ') + 1;
                String auth = "";
                if (this.proxy.getProxyAuthorization() != null)
                    auth = "Proxy-Authorization: Basic " + this.proxy.getProxyAuthorization() + "\r\n";
                // A request line that already carries an absolute URI keeps it, and only the
                // authorization line is inserted; port 80 is left out of the rebuilt URI.
                if (reqHeader.charAt (uriStart) == '/')
                    reqHeader = reqHeader.substring (0, uriStart) + "http://" + this.host + ((this.port != 80) ? ":" + this.port : "") + reqHeader.substring (uriStart, lineEnd + 2) + auth + reqHeader.substring (lineEnd + 2);
                else
                    reqHeader = reqHeader.substring (0, lineEnd + 2) + auth + reqHeader.substring (lineEnd + 2);
            }
            else
            {
                this.logVector.log ("connect to " + target);
                socket.connect (new InetSocketAddress (this.host, this.port), this.timeoutSec * 1000);
            }

            // TLS is layered over the socket that is already connected, whether direct or
            // tunnelled. The autoClose flag true makes closing the SSL socket close the plain one
            // too.
            if (https)
            {
                this.executionStep = STEP_SSL_HANDSHAKE;
                SSLSocketFactory factory = (this.sslSocketFactory != null) ? this.sslSocketFactory : getTrustAllFactory();
                SSLSocket sslSocket = (SSLSocket) factory.createSocket (socket, this.host, this.port, true);
                // The reassignment makes the writes, the reads and the close in finally all go
                // through the TLS layer.
                socket = sslSocket;
                sslSocket.startHandshake();
                this.logVector.log ("SSL/TLS handshake done: " + sslSocket.getSession().getProtocol() + " " + sslSocket.getSession().getCipherSuite());
            }

            // The header sent here may have been rewritten for the http proxy. No Content-Length
            // is added, so the given header must already announce the content.
            this.executionStep = STEP_SEND_HEADER;
            OutputStream out = socket.getOutputStream();
            out.write (reqHeader.getBytes (StandardCharsets.ISO_8859_1));
            if (this.requestContent != null)
            {
                this.executionStep = STEP_SEND_CONTENT;
                out.write (this.requestContent);
            }
            out.flush();

            this.executionStep = STEP_WAIT_HEADER;
            DataInputStream in = new DataInputStream (new BufferedInputStream (socket.getInputStream()));
            // The status line is parsed with the same helper that reads the proxy's CONNECT reply.
            // Header lines are then collected until the first empty line.
            String statusLine = Lib.readLine (in);
            int responseStatus = SSLProxyHandshake.parseStatusCode (statusLine);
            this.header = new Vector();
            this.header.addElement (statusLine);
            String line;
            while ((line = Lib.readLine (in)).length() > 0)
                this.header.addElement (line);
            this.logVector.log ("response: " + statusLine);

            this.executionStep = STEP_READ_CONTENT;
            // HEAD, 1xx, 204 and 304 responses carry no body, so nothing is read for them;
            // otherwise reading until close could wait for the timeout.
            this.content = readContent (in, reqHeader.startsWith ("HEAD ") || (responseStatus < 200) || (responseStatus == 204) || (responseStatus == 304));
            this.logVector.log ("content: " + getContentLength() + " bytes");

            this.executionStep = STEP_DONE;
            // Status is stored only after the content has been read, so a failure during the read
            // reports STATUS_NO_RESPONSE even though the header is kept.
            this.status = responseStatus;
            if (this.status >= 400)
                this.errorType = ERROR_HTTP_STATUS;
        }
        catch (Exception _e)
        {
            // Any exception, checked or runtime, ends the call here with the step it reached.
            return failed (_e, STATUS_NO_RESPONSE);
        }
        finally
        {
            // Runs on every return, including the early returns in the proxy branch.
            if (socket != null)
            {
                try { socket.close(); }
                    catch (IOException _e) {}
            }
        }
        return this.status;
    }

    /**
     * Reads the content by the response headers; decodes gzip.
     * @return the content, null when it is empty
     */
    private byte[] readContent (DataInputStream _in, boolean _noContent) throws IOException
    {
        if (_noContent)
            return null;
        byte[] data;
        String transferEncoding = getHeaderField ("Transfer-Encoding");
        String contentLength = getHeaderField ("Content-Length");
        // Chunked transfer encoding takes precedence over Content-Length when both are present.
        if ((transferEncoding != null) && transferEncoding.toLowerCase().contains ("chunked"))
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            while (true)
            {
                // Chunk extensions after ';' are dropped before the size is parsed as hex, so
                // "1a;x=y" reads 26 bytes.
                String line = Lib.readLine (_in);
                if (line.indexOf (';') >= 0)
                    line = line.substring (0, line.indexOf (';'));
                int size = parseNumber (line, 16);
                if (size == 0)
                    break;
                byte[] chunk = new byte[size];
                _in.readFully (chunk);
                bout.write (chunk);
                // Consumes the CRLF that follows each chunk's data.
                Lib.readLine (_in);
            }
            // A zero-size chunk ends the data; the trailer lines up to the empty line are read and
            // discarded.
            while (Lib.readLine (_in).length() > 0)   // trailer
                ;
            data = bout.toByteArray();
        }
        else if (contentLength != null)
        {
            data = new byte[parseNumber (contentLength, 10)];
            _in.readFully (data);
        }
        else
            data = _in.readAllBytes();

        String contentEncoding = getHeaderField ("Content-Encoding");
        // A ZipException from bad gzip data is counted by failed as an invalid HTTP response.
        if ((data.length > 0) && (contentEncoding != null) && (contentEncoding.equalsIgnoreCase ("gzip") || contentEncoding.equalsIgnoreCase ("x-gzip")))
            data = new GZIPInputStream (new ByteArrayInputStream (data)).readAllBytes();
        // Empty content becomes null, so hasContent is false and getContentLength is 0.
        return (data.length > 0) ? data : null;
    }

    private static int parseNumber (String _value, int _radix) throws ProtocolException
    {
        try
        {
            return Integer.parseInt (_value.trim(), _radix);
        }
        catch (NumberFormatException _e)
        {
            // ProtocolException makes failed report ERROR_PROTOCOL for a malformed length.
            throw new ProtocolException ("invalid length in response: " + _value);
        }
    }

    /**
     * Records a failure of the current step.
     */
    private int failed (Exception _e, int _status)
    {
        this.failureException = _e;
        this.status = _status;
        // The checks run in order, so a timeout counts as ERROR_TIMEOUT even during connect or
        // handshake, and the step decides before the exception type does.
        if (_e instanceof SocketTimeoutException)
            this.errorType = ERROR_TIMEOUT;
        else if (this.executionStep == STEP_CONNECT)
            this.errorType = ERROR_CONNECT;
        else if (this.executionStep == STEP_SSL_HANDSHAKE)
            this.errorType = ERROR_SSL;
        else if ((_e instanceof ProtocolException) || (_e instanceof ZipException))
            this.errorType = ERROR_PROTOCOL;
        else
            this.errorType = ERROR_NETWORK;
        this.logVector.log ("*** " + getErrorTypeString() + " at step \"" + executionStepToString (this.executionStep) + "\": " + _e);
        return _status;
    }

    private static synchronized SSLSocketFactory getTrustAllFactory() throws Exception
    {
        // The method is synchronized, so callers racing on first use still share one factory.
        if (trustAllFactory == null)
        {
            // a load-test client accepts the server certificate without verification
            TrustManager trustAll = new X509TrustManager()
            {
                public void checkClientTrusted (X509Certificate[] _chain, String _authType) {}
                public void checkServerTrusted (X509Certificate[] _chain, String _authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext context = SSLContext.getInstance ("TLS");
            context.init (null, new TrustManager[] { trustAll }, null);
            trustAllFactory = context.getSocketFactory();
        }
        return trustAllFactory;
    }

    /**
     * @return the trimmed value of the first response header field of that name, or null
     */
    private String getHeaderField (String _name)
    {
        if (this.header == null)
            return null;
        // Matching ignores letter case and the first field of that name wins; lines without a name
        // before a colon are skipped.
        for (int i = 1; i < this.header.size(); i++)
        {
            String line = (String) this.header.elementAt (i);
            int colon = line.indexOf (':');
            if ((colon > 0) && line.substring (0, colon).trim().equalsIgnoreCase (_name))
                return line.substring (colon + 1).trim();
        }
        return null;
    }

    public int getStatus()
    {
        return this.status;
    }

    /**
     * @return the response header lines (String), the status line first; null when none was received
     */
    public Vector getHeader()
    {
        return this.header;
    }

    public byte[] getRequestHeader()
    {
        return this.requestHeader;
    }

    public byte[] getRequestContent()
    {
        return this.requestContent;
    }

    /**
     * @return the response content, gzip decoded; null when there is none
     */
    public byte[] getDecompressedContent()
    {
        return this.content;
    }

    public boolean hasContent()
    {
        return this.content != null;
    }

    public int getContentLength()
    {
        return (this.content != null) ? this.content.length : 0;
    }

    /**
     * @return the Content-Type of the response in upper case, or null
     */
    public String getContentType()
    {
        String contentType = getHeaderField ("Content-Type");
        // For example "text/html; charset=UTF-8" becomes "TEXT/HTML; CHARSET=UTF-8".
        return (contentType != null) ? contentType.toUpperCase() : null;
    }

    public boolean isAsciiContent()
    {
        return (this.content != null) && Lib.isAsciiContent (this.content);
    }

    public String getContentString()
    {
        // Decodes with the platform default charset.
        return (this.content != null) ? new String (this.content) : null;
    }

    /**
     * @return the content's lines (String), empty when there is no content
     */
    public Vector getContentStringVector()
    {
        Vector lines = new Vector();
        if (this.content != null)
        {
            // The limit -1 keeps trailing empty parts, and the loop drops only the last one:
            // "a\r\nb\n" gives a and b, while "a\n\nb" keeps the empty middle line.
            String[] split = getContentString().split ("\r?\n", -1);
            for (int i = 0; i < split.length; i++)
                if ((i < split.length - 1) || (split[i].length() > 0))
                    lines.addElement (split[i]);
        }
        return lines;
    }

    /**
     * @return the content's lines trimmed, without the empty ones
     */
    public Vector getTrimmedContentStringVector()
    {
        Vector lines = new Vector();
        Vector all = getContentStringVector();
        for (int i = 0; i < all.size(); i++)
        {
            String line = ((String) all.elementAt (i)).trim();
            if (line.length() > 0)
                lines.addElement (line);
        }
        return lines;
    }

    public Exception getFailureException()
    {
        return this.failureException;
    }

    public int getExecutionStep()
    {
        return this.executionStep;
    }

    public String getErrorTypeString()
    {
        switch (this.errorType)
        {
            case ERROR_NONE: return "no error";
            case ERROR_CONNECT: return "connect failed";
            case ERROR_SSL: return "SSL/TLS handshake failed";
            case ERROR_TIMEOUT: return "timeout";
            case ERROR_NETWORK: return "network I/O error";
            case ERROR_PROTOCOL: return "invalid HTTP response";
            // The text for an error status includes the status itself, for example "HTTP error
            // status 404".
            case ERROR_HTTP_STATUS: return "HTTP error status " + this.status;
            default: return "unknown error type " + this.errorType;
        }
    }

    public static String executionStepToString (int _step)
    {
        switch (_step)
        {
            case STEP_NOT_STARTED: return "Not Started";
            case STEP_CONNECT: return "Connect";
            case STEP_SSL_HANDSHAKE: return "SSL Handshake";
            case STEP_SEND_HEADER: return "Send Request Header";
            case STEP_SEND_CONTENT: return "Send Request Content";
            case STEP_WAIT_HEADER: return "Wait for Response Header";
            case STEP_READ_CONTENT: return "Read Response Content";
            case STEP_DONE: return "Done";
            default: return "Unknown Step " + _step;
        }
    }

    /**
     * @return the reason phrase of an HTTP status, or a text saying that there was no HTTP response
     */
    public static String httpStatusToString (int _status)
    {
        switch (_status)
        {
            case 100: return "Continue";
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 305: return "Use Proxy";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Request Entity Too Large";
            case 414: return "Request-URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Requested Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
        }
        // Values below 100 cover STATUS_NO_RESPONSE and 0, the status before execute ends;
        // unlisted codes such as 429 give "HTTP status 429".
        if (_status < 100)
            return "no HTTP response (network or I/O failure, status " + _status + ")";
        return "HTTP status " + _status;
    }
}
