package syteto.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes a Base64 text, as URL parameters carry it.
 */
public class Base64Decoder
{
    private String input;
    private boolean urlSafe;

    /**
     * @param _urlSafe true when '-' and '_' may stand for '+' and '/' (both are accepted then)
     */
    public Base64Decoder (String _input, boolean _urlSafe)
    {
        this.input = _input;
        this.urlSafe = _urlSafe;
    }

    /**
     * @return the decoded text (UTF-8), null for a null input
     */
    public String processString()
    {
        if (this.input == null)
            return null;
        String s = this.input.trim();
        if (this.urlSafe)
            s = s.replace ('-', '+').replace ('_', '/');
        return new String (Base64.getMimeDecoder().decode (s), StandardCharsets.UTF_8);
    }
}
