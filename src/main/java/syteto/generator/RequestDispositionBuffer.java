package syteto.generator;

import syteto.utils.Lib;

import java.util.Arrays;
import java.util.Vector;

/**
 * Splits a multipart request content (multipart/form-data) into fragments, in their order: each
 * delimiter line, each header line of a part, the empty line after the headers and the part's
 * data. The delimiter is taken from the content's first line.
 */
public class RequestDispositionBuffer
{
    private static final byte[] CRLF = { '\r', '\n' };

    private Vector fragmentVector = new Vector();

    public RequestDispositionBuffer (byte[] _content)
    {
        int pos = Lib.indexOf (_content, CRLF, 0);
        if ((pos < 2) || (_content[0] != '-') || (_content[1] != '-')) {
            // not multipart: one fragment
            this.fragmentVector.addElement (_content);
            return;
        }
        byte[] delimiter = Arrays.copyOfRange (_content, 0, pos);
        byte[] dataEnd = Lib.mergeByteArrays (new byte[][] { CRLF, delimiter });
        this.fragmentVector.addElement (delimiter);
        pos += 2;
        while (pos < _content.length) {
            // header lines, then the empty line
            byte[] line;
            do {
                line = nextLine (_content, pos);
                pos += line.length + 2;
            } while ((line.length > 0) && (pos < _content.length));
            if (pos >= _content.length)
                break;
            // data up to CRLF and the delimiter
            int end = Lib.indexOf (_content, dataEnd, pos);
            if (end < 0)
                end = _content.length;
            this.fragmentVector.addElement (Arrays.copyOfRange (_content, pos, end));
            pos = end + 2;
            if (pos >= _content.length)
                break;
            // delimiter line; the closing one ends in "--"
            line = nextLine (_content, pos);
            pos += line.length + 2;
            if (line.length > delimiter.length)
                break;
        }
    }

    /**
     * Adds the line that starts at _pos (without its CRLF) as a fragment.
     */
    private byte[] nextLine (byte[] _content, int _pos)
    {
        int end = Lib.indexOf (_content, CRLF, _pos);
        byte[] line = Arrays.copyOfRange (_content, _pos, (end < 0) ? _content.length : end);
        this.fragmentVector.addElement (line);
        return line;
    }

    /**
     * @return the fragments (byte[])
     */
    public Vector getFragmentVector()
    {
        return this.fragmentVector;
    }
}
