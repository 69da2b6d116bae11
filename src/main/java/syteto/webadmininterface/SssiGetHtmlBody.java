package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;

/**
 * The BODY tag of the web admin's pages.
 */
public class SssiGetHtmlBody
{
    /**
     * @param _attributes the tag's attributes, e.g. LINK="#0000FF"
     * @param _request the page's request (the same body serves every request)
     */
    public static String htmlBody (String _attributes, HttpRequest _request)
    {
        return "<BODY " + _attributes.trim() + ">";
    }
}
