package syteto.utils;

import java.io.Serializable;
import java.util.Vector;

/**
 * The log lines of one operation, e.g. of an HttpTestURL call.
 */
public class LogVector implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Vector log = new Vector();

    public synchronized void log (String _line)
    {
        this.log.addElement (_line);
    }

    /**
     * @return the log lines (String)
     */
    public Vector getLog()
    {
        return this.log;
    }
}
