package syteto.webadmininterface;

import syteto.utils.Lib;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text lines as HTML, with each hit of a search string (any case) marked and counted. The hits
 * carry the anchors searchMatch1, searchMatch2, ... in their order.
 */
public class HtmlSearchResult
{
    private static final String ANCHOR = "searchMatch";

    private Vector formattedResult = new Vector();
    private Vector matchLines = new Vector();
    private int matchCount = 0;

    /**
     * @param _lines the text lines (String)
     * @param _searchString null: nothing is marked
     */
    public HtmlSearchResult (Vector _lines, String _searchString)
    {
        Pattern search = (_searchString == null || _searchString.length() == 0) ? null
                : Pattern.compile (Pattern.quote (_searchString), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        for (int i = 0; i < _lines.size(); i++) {
            String line = (String) _lines.elementAt (i);
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            Matcher hit = (search == null) ? null : search.matcher (line);
            while ((hit != null) && hit.find()) {
                this.matchCount++;
                sb.append (Lib.toHtmlText (line.substring (pos, hit.start()), true));
                sb.append ("<A NAME=\"" + ANCHOR + this.matchCount + "\"></A><B><FONT COLOR=\"RED\" STYLE=\"background-color:#FFFF00\">");
                sb.append (Lib.toHtmlText (hit.group(), true) + "</FONT></B>");
                pos = hit.end();
            }
            if (pos > 0)
                this.matchLines.addElement (Integer.valueOf (i));
            sb.append (Lib.toHtmlText (line.substring (pos), true));
            this.formattedResult.addElement (sb.toString());
        }
    }

    /**
     * @return the lines as HTML (String), one for each line given
     */
    public Vector getFormattedResult()
    {
        return this.formattedResult;
    }

    /**
     * @return the number of hits in all lines
     */
    public int getMatchCount()
    {
        return this.matchCount;
    }

    /**
     * @return true when the line of this index holds a hit
     */
    public boolean matchLine (int _index)
    {
        return this.matchLines.contains (Integer.valueOf (_index));
    }

    /**
     * @return a script that scrolls the page to the first hit
     */
    public static String javaScriptJumpToFirstMatch()
    {
        return javaScriptJumpToHrefTarget ("#" + ANCHOR + "1");
    }

    /**
     * @param _hrefTarget e.g. "#httpResponseContent"
     * @return a script that scrolls the page to this target
     */
    public static String javaScriptJumpToHrefTarget (String _hrefTarget)
    {
        return "<script type=\"text/javascript\">\r\n<!--\r\nwindow.location.hash = \"" + _hrefTarget + "\";\r\n// -->\r\n</script>\r\n";
    }
}
