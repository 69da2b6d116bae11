/*
 * Checks, without servers, the helpers the error pages rely on: HtmlSearchResult marking of hits,
 * HttpCgiParamHandler splitting of URL-encoded parameters, and RequestDispositionBuffer splitting
 * of multipart bodies. It also checks PopupDirectoryNavigatorMime lookup of types by file name,
 * and the class name chosen from a zipped load test program.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.generator.HttpCgiParamHandler;
import syteto.generator.RequestDispositionBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The rules the error pages rest on. */
public class WebAdminRulesTest
{
    @Test
    public void searchHitsAreMarkedAndCounted()
    {
        HtmlSearchResult r = new HtmlSearchResult (new Vector (Arrays.asList ("<b>Error</b> x", "ok", "error ERROR")), "error");
        assertEquals (3, r.getMatchCount());
        assertTrue (r.matchLine (0) && !r.matchLine (1) && r.matchLine (2));
        String line = (String) r.getFormattedResult().elementAt (0);
        // The line's own HTML is escaped, and the anchor and highlight go around the hit only.
        assertTrue (line, line.startsWith ("&lt;b&gt;<A NAME=\"searchMatch1\"></A><B><FONT"));
        assertTrue (line, line.endsWith (">Error</FONT></B>&lt;/b&gt;&nbsp;x"));
        assertTrue (((String) r.getFormattedResult().elementAt (2)).contains ("\"searchMatch3\""));
        // With a null search string, the line comes back unchanged.
        assertEquals ("ok", new HtmlSearchResult (new Vector (Arrays.asList ("ok")), null).getFormattedResult().elementAt (0));
        assertTrue (HtmlSearchResult.javaScriptJumpToFirstMatch().contains ("\"#searchMatch1\""));
    }

    @Test
    public void urlEncodedSplitting()
    {
        // The empty pair between "&&" is dropped and "+" becomes a space. %C3%A4 is decoded as
        // UTF-8 to ä and %26 to &. "flag", which has no '=', gets "", and the invalid %zz is kept
        // as written.
        HttpCgiParamHandler h = new HttpCgiParamHandler ("a=1+2&&b=%C3%A4%26&flag&bad=%zz");
        assertEquals (Arrays.asList ("a", "b", "flag", "bad"), h.getParamNameVector());
        assertEquals (Arrays.asList ("1 2", "\u00e4&", "", "%zz"), h.getParamValueVector());
    }

    @Test
    public void multipartSplitting()
    {
        byte[] body = ("--XY\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nhi\r\n"
                + "--XY\r\nContent-Type: image/png\r\n\r\n\u0089P\r\nN\r\n--XY--\r\n").getBytes (StandardCharsets.ISO_8859_1);
        Vector f = new RequestDispositionBuffer (body).getFragmentVector();
        String[] expected = { "--XY", "Content-Disposition: form-data; name=\"t\"", "", "hi", "--XY", "Content-Type: image/png", "", "\u0089P\r\nN", "--XY--" };
        assertEquals (expected.length, f.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals (expected[i], new String ((byte[]) f.elementAt (i), StandardCharsets.ISO_8859_1));
        // A body with no boundary stays a single fragment.
        assertEquals (1, new RequestDispositionBuffer ("a=1".getBytes()).getFragmentVector().size());
    }

    @Test
    public void mimeByName()
    {
        // Extensions match without regard to case, only the last extension counts, and an unknown
        // one gives application/octet-stream.
        assertEquals ("text/html", PopupDirectoryNavigatorMime.getMimeType ("Index.HTM"));
        assertEquals ("image/png", PopupDirectoryNavigatorMime.getMimeType ("a.b.png"));
        assertEquals ("application/octet-stream", PopupDirectoryNavigatorMime.getMimeType ("out.bin"));
        assertTrue (PopupDirectoryNavigatorMime.isZipFile ("Test.ZIP"));
        assertFalse (PopupDirectoryNavigatorMime.isZipFile ("Test.class"));
    }

    @Test
    public void zipClassName() throws Exception
    {
        // Text files, classes in subdirectories and inner classes with '$' are passed over, and
        // B.class is expected ahead of A.class.
        assertEquals ("B.class", new PopupDirectoryNavigatorMimeZippedLoadTestProgram (zip ("a.txt", "lib/C.class", "B$1.class", "B.class", "A.class")).getClassName());
        File named = zip ("A.class", "Named.class");
        File renamed = new File (named.getParentFile(), "Named.zip");
        assertTrue (named.renameTo (renamed));
        renamed.deleteOnExit();
        // Once the zip is named Named.zip, the class of that name is chosen over A.class.
        assertEquals ("Named.class", new PopupDirectoryNavigatorMimeZippedLoadTestProgram (renamed).getClassName());
        try {
            // A zip with no top-level class must be refused with IOException.
            new PopupDirectoryNavigatorMimeZippedLoadTestProgram (zip ("a.txt", "x/A.class"));
            fail();
        }
        catch (IOException _e) {}
    }

    private static File zip (String... _names) throws IOException
    {
        File file = File.createTempFile ("prog", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream (new FileOutputStream (file))) {
            for (String name : _names) {
                out.putNextEntry (new ZipEntry (name));
                // Each entry holds one byte, since only the entry names matter here.
                out.write (1);
            }
        }
        return file;
    }
}
