package syteto.generator;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Splits url-encoded parameters (name=value&amp;name=value) into their decoded names and values.
 */
public class HttpCgiParamHandler
{
    private Vector paramNameVector = new Vector();
    private Vector paramValueVector = new Vector();

    /**
     * A pair without '=' has an empty value; empty pairs are skipped.
     */
    public HttpCgiParamHandler (String _params)
    {
        String[] pairs = _params.split ("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0)
                continue;
            int e = pairs[i].indexOf ('=');
            this.paramNameVector.addElement (decode ((e < 0) ? pairs[i] : pairs[i].substring (0, e)));
            this.paramValueVector.addElement ((e < 0) ? "" : decode (pairs[i].substring (e + 1)));
        }
    }

    /**
     * @return the decoded text (UTF-8), the text as it is when it holds a bad escape
     */
    private static String decode (String _s)
    {
        try {
            return URLDecoder.decode (_s, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException _e) {
            return _s;
        }
    }

    /**
     * @return the names (String) in their order
     */
    public Vector getParamNameVector()
    {
        return this.paramNameVector;
    }

    /**
     * @return the values (String), at the index of their names
     */
    public Vector getParamValueVector()
    {
        return this.paramValueVector;
    }
}
