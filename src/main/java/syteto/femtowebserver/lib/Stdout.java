package syteto.femtowebserver.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log output of all server programs: one line on stdout, with the time and the thread's name.
 */
public class Stdout
{
    public static synchronized void log (String _text)
    {
        System.out.println (new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS").format (new Date()) + " [" + Thread.currentThread().getName() + "] " + _text);
        System.out.flush();
    }

    public static void log (Exception _e)
    {
        log (_e.toString());
        _e.printStackTrace (System.out);
    }
}
