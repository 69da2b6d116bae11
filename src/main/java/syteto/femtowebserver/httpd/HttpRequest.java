/*
 * Parses one request straight off the connection's stream, all in the constructor: the request
 * line, the header lines up to the first empty line, the query, then exactly content-length bytes
 * of body. Parameters from the query and from the body share one table, so a body value replaces a
 * query value of the same name; multipart parts are also kept as raw bytes. The getters only read
 * what the constructor stored, and the basic authorization getters decode the authorization header
 * on each call.
 */
package syteto.femtowebserver.httpd;

import syteto.utils.Lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;

/**
 * An HTTP/1.0 or 1.1 request: its path, header fields and parameters, taken from the query and
 * from a POST body (url-encoded or multipart).
 */
public class HttpRequest
{
    /**
     * The path only; the query part has already been split off.
     */
    private String request;
    private String remoteAddress;
    private HttpdProperties headers = new HttpdProperties();
    private Hashtable parameters = new Hashtable();
    /**
     * Filled only by multipart parts; url-encoded values exist only as text.
     */
    private Hashtable parameterBytes = new Hashtable();

    HttpRequest (InputStream _in, String _remoteAddress) throws IOException
    {
        this.remoteAddress = _remoteAddress;
        // "GET /x/Y?id=3 HTTP/1.1" gives three pieces; only piece 1 is used, so the method and the
        // version are not checked.
        String[] requestLine = Lib.readLine (_in).split (" ");
        if (requestLine.length < 2)
            throw new IOException ("bad request line");
        String line;
        // Names are lower-cased, so lookups below use lower case keys; a line without ':' or
        // starting with it is skipped, and a repeated name keeps the last value.
        while ((line = Lib.readLine (_in)).length() > 0) {
            int i = line.indexOf (':');
            if (i > 0)
                this.headers.put (line.substring (0, i).trim().toLowerCase(), line.substring (i + 1).trim());
        }
        // For "/x/Y?id=3", q is 4, the path becomes "/x/Y" and "id=3" is parsed as parameters.
        int q = requestLine[1].indexOf ('?');
        this.request = (q < 0) ? requestLine[1] : requestLine[1].substring (0, q);
        if (q >= 0)
            parseUrlEncoded (requestLine[1].substring (q + 1));

        // A missing content-length gives an empty body; readFully blocks until every announced
        // byte has arrived and throws EOFException if the stream ends first.
        byte[] body = new byte[Integer.parseInt (this.headers.getProperty ("content-length", "0"))];
        new DataInputStream (_in).readFully (body);
        String contentType = this.headers.getProperty ("content-type", "");
        // startsWith on the lower-cased type also accepts suffixes such as "; charset=...".
        if (contentType.toLowerCase().startsWith ("application/x-www-form-urlencoded"))
            parseUrlEncoded (new String (body, StandardCharsets.ISO_8859_1));
        else if (contentType.toLowerCase().startsWith ("multipart/form-data"))
            parseMultipart (body, contentType.substring (contentType.indexOf ("boundary=") + 9));
    }

    private void parseUrlEncoded (String _params)
    {
        String[] pairs = _params.split ("&");
        for (int i = 0; i < pairs.length; i++) {
            // e > 0 skips pairs without '=' and pairs with an empty name: "a=1&b&=2" yields only
            // a=1.
            int e = pairs[i].indexOf ('=');
            if (e > 0)
                this.parameters.put (URLDecoder.decode (pairs[i].substring (0, e), StandardCharsets.ISO_8859_1), URLDecoder.decode (pairs[i].substring (e + 1), StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Each part between the delimiter lines "--" + boundary holds its header fields, an empty
     * line and its content.
     */
    private void parseMultipart (byte[] _body, String _boundary)
    {
        // Quotes are removed, so boundary="xyz" gives the delimiter "--xyz".
        byte[] delimiter = ("--" + _boundary.replace ("\"", "").trim()).getBytes (StandardCharsets.ISO_8859_1);
        int pos = Lib.indexOf (_body, delimiter, 0);
        while (pos >= 0) {
            // The 2 skips the CRLF that ends the delimiter line.
            int partStart = pos + delimiter.length + 2;
            // A part counts only if another delimiter follows; the closing "--xyz--" has none
            // after it, so the loop stops there.
            int next = Lib.indexOf (_body, delimiter, partStart);
            if (next < 0)
                break;
            // Without a blank line indexOf gives -1 and contentStart becomes 3, which the check
            // below rejects; a blank line found past the next delimiter is rejected by
            // contentStart <= next - 2.
            int contentStart = Lib.indexOf (_body, "\r\n\r\n".getBytes(), partStart) + 4;
            String partHeader = new String (_body, partStart, Math.max (contentStart - 4 - partStart, 0), StandardCharsets.ISO_8859_1);
            int n = partHeader.indexOf ("name=\"");
            if ((contentStart >= 4) && (contentStart <= next - 2) && (n >= 0)) {
                // For the header 'form-data; name="f"', the name is f, taken up to the next quote.
                String name = partHeader.substring (n + 6, partHeader.indexOf ('"', n + 6));
                // Ending at next - 2 leaves out the CRLF that comes before the next delimiter.
                byte[] value = Arrays.copyOfRange (_body, contentStart, next - 2);
                this.parameterBytes.put (name, value);
                this.parameters.put (name, new String (value, StandardCharsets.ISO_8859_1));
            }
            pos = next;
        }
    }

    public String getParameter (String _name)
    {
        return (String) this.parameters.get (_name);
    }

    public String getParameterString (String _name)
    {
        return getParameter (_name);
    }

    /**
     * @return the parameter's value as a number, -1 when it is missing or not a number
     */
    public int getParameterAsInt (String _name)
    {
        try {
            // " 42 " gives 42; a missing parameter (null) or "abc" throws and gives -1, as does
            // the text "-1" itself.
            return Integer.parseInt (getParameter (_name).trim());
        }
        catch (Exception _e) {
            return -1;
        }
    }

    /**
     * @return the raw content of a multipart part, null when there is none of that name
     */
    public byte[] getParameterBytes (String _name)
    {
        return (byte[]) this.parameterBytes.get (_name);
    }

    /**
     * @return the path of the request, without the query
     */
    public String getRequest()
    {
        return this.request;
    }

    /**
     * @return the last part of the path, e.g. C of /a/b/C
     */
    public String getRequestFile()
    {
        // "/a/b/C" gives "C"; "/" gives the empty string.
        return this.request.substring (this.request.lastIndexOf ('/') + 1);
    }

    public String getRemoteAddress()
    {
        return this.remoteAddress;
    }

    HttpdProperties getHeaders()
    {
        return this.headers;
    }

    public boolean hasBasicAuthorization()
    {
        // The scheme is matched without regard to case, so "BASIC " counts too.
        return this.headers.getProperty ("authorization", "").toLowerCase().startsWith ("basic ");
    }

    private String getBasicAuthorization (int _index)
    {
        try {
            // substring(6) skips "Basic "; the limit of 2 keeps colons in the password, so "u:p:q"
            // gives user u and password "p:q"; a missing header or bad Base64 throws and gives
            // null.
            String[] userPassword = new String (Base64.getDecoder().decode (this.headers.getProperty ("authorization").substring (6).trim()), StandardCharsets.ISO_8859_1).split (":", 2);
            // Without a colon there is no second piece, so the password is null.
            return (userPassword.length > _index) ? userPassword[_index] : null;
        }
        catch (Exception _e) {
            return null;
        }
    }

    public String getBasicAuthorizationUsername()
    {
        return getBasicAuthorization (0);
    }

    public String getBasicAuthorizationPassword()
    {
        return getBasicAuthorization (1);
    }
}
