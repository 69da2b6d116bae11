/*
 * Collects a weblet's status, content type, extra header fields and body; write turns them into
 * one HTTP/1.0 response with Content-Length and Connection: close. Bytes given to setContent take
 * precedence over printed text, and text is encoded as ISO-8859-1 when it is written, so
 * characters outside that set are not sent as printed.
 */
package syteto.femtowebserver.httpd;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The response of a weblet: text printed into it, or content set as bytes. Default: 200, text/html.
 */
public class HttpResponse
{
    private int status = 200;
    private String statusText = "OK";
    private String contentType = "text/html";
    private Vector headerFields = new Vector();
    private StringBuffer text = new StringBuffer();
    private byte[] content = null;

    public void print (String _s)
    {
        this.text.append (_s);
    }

    public void println (String _s)
    {
        this.text.append (_s).append ("\r\n");
    }

    public void println()
    {
        println ("");
    }

    public void setContent (byte[] _content)
    {
        this.content = _content;
    }

    public void setContentType (String _contentType)
    {
        this.contentType = _contentType;
    }

    public void setAdditionalHeaderField (String _name, String _value)
    {
        this.headerFields.addElement (_name + ": " + _value);
    }

    public void setStatus (int _status, String _statusText)
    {
        this.status = _status;
        this.statusText = _statusText;
    }

    /**
     * Sets the status and a short HTML page that tells it.
     */
    public void setError (int _status, String _statusText)
    {
        setStatus (_status, _statusText);
        this.contentType = "text/html";
        // Clearing content makes the error page take effect even after setContent; the text is
        // replaced, not appended to.
        this.content = null;
        this.text = new StringBuffer ("<HTML><HEAD><TITLE>" + _status + " " + _statusText + "</TITLE></HEAD><BODY><H1>" + _status + " " + _statusText + "</H1></BODY></HTML>\r\n");
    }

    void write (OutputStream _out) throws IOException
    {
        // Content-Length is the byte count of this chosen body, after encoding.
        byte[] body = (this.content != null) ? this.content : this.text.toString().getBytes (StandardCharsets.ISO_8859_1);
        StringBuffer header = new StringBuffer ("HTTP/1.0 " + this.status + " " + this.statusText + "\r\n");
        header.append ("Content-Type: " + this.contentType + "\r\n");
        header.append ("Content-Length: " + body.length + "\r\n");
        header.append ("Connection: close\r\n");
        // Extra fields follow the fixed ones unchecked, so a Content-Type added here is sent as a
        // second field.
        for (int i = 0; i < this.headerFields.size(); i++)
            header.append (this.headerFields.elementAt (i) + "\r\n");
        // The empty line ends the header; the body follows it directly.
        header.append ("\r\n");
        _out.write (header.toString().getBytes (StandardCharsets.ISO_8859_1));
        _out.write (body);
        _out.flush();
    }
}
