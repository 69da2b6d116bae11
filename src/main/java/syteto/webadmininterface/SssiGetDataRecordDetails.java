package syteto.webadmininterface;

import syteto.utils.Lib;

/**
 * Text of a recorded request shown on the detail pages.
 */
public class SssiGetDataRecordDetails
{
    /**
     * @return the text with its HTML special characters escaped
     * @param _keepBlanks true keeps runs of blanks visible (&amp;nbsp;)
     */
    public static String htmlToHtml (String _text, boolean _keepBlanks)
    {
        return Lib.toHtmlText (_text, _keepBlanks);
    }
}
