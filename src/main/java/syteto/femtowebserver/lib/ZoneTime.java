package syteto.femtowebserver.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Short date and time texts in the local time zone.
 */
public class ZoneTime
{
    /**
     * @param _withMillis true adds the milliseconds to the time
     */
    public static String dateToShortString (Date _date, boolean _withMillis)
    {
        return new SimpleDateFormat (_withMillis ? "dd MMM yyyy HH:mm:ss.SSS" : "dd MMM yyyy HH:mm:ss").format (_date);
    }

    public static String dateToShortString (boolean _withMillis)
    {
        return dateToShortString (new Date(), _withMillis);
    }
}
