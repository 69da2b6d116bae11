package syteto.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by all programs.
 */
public class Lib
{
    public static String toHtmlText (String _text)
    {
        return toHtmlText (_text, false);
    }

    /**
     * Escapes the HTML special characters.
     * @param _keepBlanks true also turns each blank into &amp;nbsp;, so runs of blanks stay visible
     */
    public static String toHtmlText (String _text, boolean _keepBlanks)
    {
        StringBuffer sb = new StringBuffer (_text.length() + 16);
        for (int i = 0; i < _text.length(); i++)
        {
            char c = _text.charAt (i);
            switch (c)
            {
                case '&': sb.append ("&amp;"); break;
                case '<': sb.append ("&lt;"); break;
                case '>': sb.append ("&gt;"); break;
                case '"': sb.append ("&quot;"); break;
                case ' ': sb.append (_keepBlanks ? "&nbsp;" : " "); break;
                default: sb.append (c);
            }
        }
        return sb.toString();
    }

    public static byte[] mergeByteArrays (byte[][] _arrays)
    {
        int length = 0;
        for (int i = 0; i < _arrays.length; i++)
            length += _arrays[i].length;
        byte[] result = new byte[length];
        int pos = 0;
        for (int i = 0; i < _arrays.length; i++)
        {
            System.arraycopy (_arrays[i], 0, result, pos, _arrays[i].length);
            pos += _arrays[i].length;
        }
        return result;
    }

    /**
     * @return e.g. "7 sec", "2 min 05 sec", "1 h 02 min 05 sec"
     */
    public static String formatElapsedSeconds (int _seconds)
    {
        int h = _seconds / 3600;
        int m = (_seconds / 60) % 60;
        int s = _seconds % 60;
        if (h > 0)
            return h + " h " + ((m < 10) ? "0" : "") + m + " min " + ((s < 10) ? "0" : "") + s + " sec";
        if (m > 0)
            return m + " min " + ((s < 10) ? "0" : "") + s + " sec";
        return s + " sec";
    }

    /**
     * @return the number with thousands separators, e.g. 1,234,567
     */
    public static String formatLong (long _value)
    {
        return String.format ("%,d", _value);
    }

    public static String formatInt (int _value)
    {
        return formatLong (_value);
    }

    /**
     * @return true when every byte is printable ASCII, tab, CR or LF
     */
    public static boolean isAsciiContent (byte[] _data)
    {
        for (int i = 0; i < _data.length; i++)
        {
            int b = _data[i] & 0xff;
            if (((b < 0x20) && (b != '\t') && (b != '\r') && (b != '\n')) || (b > 0x7e))
                return false;
        }
        return true;
    }

    /**
     * @return the first position of _pattern in _data from _from on, -1 when there is none
     */
    public static int indexOf (byte[] _data, byte[] _pattern, int _from)
    {
        outer:
        for (int i = Math.max (_from, 0); i <= _data.length - _pattern.length; i++) {
            for (int j = 0; j < _pattern.length; j++)
                if (_data[i + j] != _pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Reads one line ending with LF, without the CR LF (ISO-8859-1).
     * @throws EOFException when the stream ends before the line does
     */
    public static String readLine (InputStream _in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream (128);
        int b;
        while ((b = _in.read()) != '\n')
        {
            if (b < 0)
                throw new EOFException ("connection closed by peer");
            line.write (b);
        }
        String s = line.toString (StandardCharsets.ISO_8859_1);
        return s.endsWith ("\r") ? s.substring (0, s.length() - 1) : s;
    }
}
