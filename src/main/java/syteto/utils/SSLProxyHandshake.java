package syteto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Opens a tunnel through the https proxy of a NextProxyConfig: connects to the proxy, sends
 * CONNECT host:port and reads the proxy's status line and headers. When the proxy answers 200,
 * getProxySocket() is the tunnel to the target, ready for the SSL/TLS handshake.
 */
public class SSLProxyHandshake
{
    private int proxyStatusCode = -1;
    private Socket proxySocket = null;
    private Exception exception = null;

    /**
     * Never throws: a failure leaves the status code -1 (see getException()).
     * @param _socket an unconnected socket to use (e.g. bound, with a timeout set), or null for a new one
     */
    public SSLProxyHandshake (NextProxyConfig _config, String _host, int _port, Socket _socket)
    {
        Socket socket = _socket;
        try
        {
            if (socket == null)
                socket = new Socket();
            socket.connect (new InetSocketAddress (_config.getHttpsProxyHost(), _config.getHttpsProxyPort()), socket.getSoTimeout());
            String request = "CONNECT " + _host + ":" + _port + " HTTP/1.0\r\nHost: " + _host + ":" + _port + "\r\n";
            if (_config.getProxyAuthorization() != null)
                request += "Proxy-Authorization: Basic " + _config.getProxyAuthorization() + "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write ((request + "\r\n").getBytes (StandardCharsets.ISO_8859_1));
            out.flush();

            // read unbuffered, so that no byte of the tunnel is consumed
            InputStream in = socket.getInputStream();
            int statusCode = parseStatusCode (Lib.readLine (in));
            while (Lib.readLine (in).length() > 0)
                ;
            this.proxyStatusCode = statusCode;
        }
        catch (Exception _e)
        {
            this.exception = _e;
        }
        if (this.proxyStatusCode == 200)
            this.proxySocket = socket;
        else if (socket != null)
        {
            try { socket.close(); }
                catch (IOException _e) {}
        }
    }

    /**
     * @return the status code of the proxy's answer to CONNECT, -1 if none was received
     */
    public int getProxyStatusCode()
    {
        return this.proxyStatusCode;
    }

    /**
     * @return the tunnel socket, null unless the status code is 200
     */
    public Socket getProxySocket()
    {
        return this.proxySocket;
    }

    /**
     * @return the failure when the status code is -1
     */
    public Exception getException()
    {
        return this.exception;
    }

    /**
     * @return the status code of an HTTP/1.x status line
     */
    static int parseStatusCode (String _statusLine) throws ProtocolException
    {
        StringTokenizer st = new StringTokenizer (_statusLine, " ");
        try
        {
            if (st.nextToken().startsWith ("HTTP/"))
                return Integer.parseInt (st.nextToken());
        }
        catch (RuntimeException _e) {}
        throw new ProtocolException ("invalid HTTP status line: " + _statusLine);
    }
}
