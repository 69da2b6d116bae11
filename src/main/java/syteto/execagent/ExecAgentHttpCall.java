/*
 * Sends one agent command over HTTP as a multipart form POST and exposes the reply as a stream.
 * The caller first writes the command into getDout(), then calls execute(), then reads the reply
 * from getDin(). execute() frames the buffered bytes as a file part among fixed form fields and
 * builds the request headers. It sends them through HttpTestURL, optionally via a proxy, and
 * requires status 200. At the end it drops the output streams, so one instance carries a single
 * request. cleanup() closes the reply streams.
 */
package syteto.execagent;

import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.LogVector;
import syteto.utils.NextProxyConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ExecAgentHttpCall
{
    /**
     * POST target on the agent; ExecAgentHttpCallFilter refuses any request for a different path.
     */
    public final static String HTTP_POST_PATH = "/syteto/execagent/ExecAgentClientWeblet";

    private HttpTestURL testURL = null;

    /**
     * Passed to HttpTestURL so its transfer log can be read later through getLogVector().
     */
    private LogVector logVector = new LogVector();

    /**
     * In seconds; handed to HttpTestURL unchanged and only affects calls to execute() made after
     * it is set.
     */
    private int requestTimeout = 300;

    /**
     * Shared by all instances; it is bumped under boundaryLock so that concurrent calls each get a
     * distinct multipart boundary.
     */
    private static long boundary = 41184676334L; // just a starting point
    private static final Integer boundaryLock = new Integer (1);

    private ExecAgentConnectDataItem connectDataItem = null;

    private DataOutputStream dout = null;
    private ByteArrayOutputStream bout = null;

    private DataInputStream din = null;
    private ByteArrayInputStream bin = null;

    public ExecAgentHttpCall (ExecAgentConnectDataItem _connectDataItem)
    {
        // The call works on its own ExecAgentConnectDataItem built from the caller's item rather
        // than holding the caller's reference.
        this.connectDataItem = new ExecAgentConnectDataItem (_connectDataItem);
        // Command bytes written through getDout() collect in this buffer until execute() turns
        // them into the request body.
        this.bout = new ByteArrayOutputStream (1024);
        this.dout = new DataOutputStream (this.bout);
    }

    public DataOutputStream getDout()
    {
        return this.dout;
    }

    public DataInputStream getDin()
    {
        return this.din;
    }

    public void setRequestTimeout (int _sec)
    {
        this.requestTimeout = _sec;
    }

    /**
     * Reply data can only be read after this returns normally; a non-200 status or transport
     * failure throws IOException and leaves getDin() null.
     */
    public void execute() throws IOException
    {
        String protocol;
        String urlServerName;
        String host;
        int port;
        String postRequestHeader;
        String authorization;
        int httpResponseCode;
        byte[] buf;

        byte[] byteData;


        byte[][] mp;
        long currentBoundary;

        // create multi-part body
        this.dout.flush();
        this.bout.flush();
        this.dout.close();
        this.bout.close();
        // The data stream is flushed and closed first so that every byte the caller wrote is in
        // the array taken here.
        byteData = this.bout.toByteArray();

        // enter sync block
        synchronized (ExecAgentHttpCall.boundaryLock) {
            // Incrementing and reading inside the lock ensures two calls never share a boundary
            // value.
            ExecAgentHttpCall.boundary++;
            currentBoundary = ExecAgentHttpCall.boundary;
        }

        // Nineteen pieces make four form parts: a currentTime field, the execAgentData file part
        // holding the command bytes, empty f_upload_file_name and f_comment fields, and the
        // closing delimiter line ending in "--".
        mp = new byte[19][];
        mp[0] = (new StringBuffer ("-----------------------------").append (currentBoundary).append ("\r\n")).toString().getBytes();
        mp[1] = "Content-Disposition: form-data; name=\"currentTime\"\r\n".getBytes();
        mp[2] = "\r\n".getBytes();
        mp[3] = (new StringBuffer ("").append (System.currentTimeMillis()).append ("\r\n")).toString().getBytes();

        mp[4] = (new StringBuffer ("-----------------------------").append (currentBoundary).append ("\r\n")).toString().getBytes();
        mp[5] = "Content-Disposition: form-data; name=\"execAgentData\"; filename=\"execAgentData.dat\"\r\n".getBytes();
        mp[6] = "Content-Type: application/octet-stream\r\n".getBytes();
        mp[7] = "\r\n".getBytes();
        mp[8] = byteData;
        mp[9] = "\r\n".getBytes();

        mp[10] = (new StringBuffer ("-----------------------------").append (currentBoundary).append ("\r\n")).toString().getBytes();
        mp[11] = "Content-Disposition: form-data; name=\"f_upload_file_name\"\r\n".getBytes();
        mp[12] = "\r\n".getBytes();
        mp[13] = "\r\n".getBytes();

        mp[14] = (new StringBuffer ("-----------------------------").append (currentBoundary).append ("\r\n")).toString().getBytes();
        mp[15] = "Content-Disposition: form-data; name=\"f_comment\"\r\n".getBytes();
        mp[16] = "\r\n".getBytes();
        mp[17] = "\r\n".getBytes();
        mp[18] = (new StringBuffer ("-----------------------------").append (currentBoundary).append ("--\r\n")).toString().getBytes();

        byteData = Lib.mergeByteArrays (mp);

        // write post request
        host = this.connectDataItem.getAgentHost();
        port = this.connectDataItem.getAgentPort();

        // HTTP/1.0 with Connection: close means the agent replies and drops the connection, one
        // request per socket.
        postRequestHeader = "POST " + ExecAgentHttpCall.HTTP_POST_PATH + " HTTP/1.0\r\n";

        authorization = this.connectDataItem.getAgentAuthorization();
        // The Authorization header is added only when the connect data has a value, which is
        // inserted after "Basic " unchanged.
        if (authorization != null)
        {
            postRequestHeader += "Authorization: Basic " + authorization + "\r\n";
        }

        // protocol 2 = http, 3 = https
        urlServerName = host;
        // The Host header gets a port only when it is not the default for the protocol, e.g.
        // protocol 2 on 8080 gives "host:8080" while protocol 3 on 443 gives "host".
        if (((this.connectDataItem.getProtocol() == 2) && (port != 80))
        || ((this.connectDataItem.getProtocol() == 3) && (port != 443)))
        {
            urlServerName += ":" + port;
        }

        // Content-Length is the length of the merged multipart body, and the Content-Type boundary
        // must match the delimiter lines built above.
        postRequestHeader +=
            "Pragma: no-cache\r\n" +
            "Connection: close\r\n" +
            "User-Agent: Mozilla/4.8 [en] (Windows NT 5.0; U)\r\n" +
            "Host: " + urlServerName + "\r\n" +
            "Accept: */*\r\n" +
            "Accept-Encoding: gzip\r\n" +
            "Accept-Language: en\r\n" +
            "Accept-Charset: iso-8859-1,*,utf-8\r\n" +
            "Content-Type: multipart/form-data; boundary=---------------------------" + currentBoundary + "\r\n" +
            "Content-Length: " + byteData.length + "\r\n" +
            "\r\n";

        protocol = "http";
        if (this.connectDataItem.getProtocol() == 3)
            protocol = "https";
        this.testURL = new HttpTestURL (protocol, host, port, postRequestHeader, byteData, this.requestTimeout, null, null, this.logVector);

        if (this.connectDataItem.hasProxy())
        {
            // The proxy host and port are passed twice, in the same order, with the proxy
            // authorization last.
            NextProxyConfig nextProxyConfig = new NextProxyConfig (true, true, this.connectDataItem.getProxyHost(), this.connectDataItem.getProxyPort(), this.connectDataItem.getProxyHost(), this.connectDataItem.getProxyPort(), this.connectDataItem.getProxyAuthorization());
            this.testURL.setProxy (nextProxyConfig);
        }
        httpResponseCode = this.testURL.execute();
        // Any status other than 200 becomes an IOException whose message is the status text from
        // HttpTestURL.
        if (httpResponseCode != 200)
            throw new IOException (HttpTestURL.httpStatusToString (httpResponseCode));

        // retrieve content
        buf = this.testURL.getDecompressedContent();
        // When the reply has no content, din stays null and getDin() returns null.
        if (buf != null) {
            this.bin = new ByteArrayInputStream (buf);
            this.din = new DataInputStream (this.bin);
        }

        // cleanup
        this.dout = null;
        // With dout cleared, writing to getDout() after execute() is no longer possible on this
        // instance.
        this.bout = null;
    }

    public LogVector getLogVector()
    {
        return this.logVector;
    }

    public Vector getContent()
    {
        // Both content getters return null before execute() has created the HttpTestURL.
        if (this.testURL == null)
            return null;
        return this.testURL.getTrimmedContentStringVector();
    }

    public String getContentString()
    {
        if (this.testURL == null)
            return null;
        return this.testURL.getContentString ();
    }

    public Exception getFailureException()
    {
        return this.testURL.getFailureException();
    }

    /**
     * Only the reply streams are released; the log vector and the HTTP content stay available.
     */
    public void cleanup()
    {
        if (this.din != null)
        {
            try { this.din.close(); }
                catch (Exception _e) {}
        }
        if (this.bin != null)
        {
            try { this.bin.close(); }
                catch (Exception _e) {}
        }
        this.din = null;
        this.bin = null;
    }
}
