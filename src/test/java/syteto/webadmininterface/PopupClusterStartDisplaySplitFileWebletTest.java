/*
 * Starts a JobControllerStandIn on a jobs file and the WebAdmin on a settings file, both in a
 * temporary folder, then fetches the split-file preview page over HTTP. Job 4 is a cluster of
 * three members with 1, 1 and 3 users, set against an input file of three user lines after a
 * comment line. The test checks the error, ok or warning shown for each member and the lines
 * listed for a selected member. Both servers are interrupted in the finally block.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syteto.femtowebserver.httpd.Httpd;
import syteto.jobcontroller.JobControllerStandIn;

public class PopupClusterStartDisplaySplitFileWebletTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes the page as ISO-8859-1 and turns each &nbsp; into a space, so the patterns below can
     * match plain words.
     */
    private static String get (int _port, String _query) throws Exception
    {
        try (InputStream in = new URL ("http://127.0.0.1:" + _port + "/syteto/webadmininterface/PopupClusterStartDisplaySplitFileWeblet?" + _query).openStream()) {
            return new String (in.readAllBytes(), StandardCharsets.ISO_8859_1).replace ("&nbsp;", " ");
        }
    }

    @Test
    public void previewShowsEachMembersShareThroughWebAdminAndStandIn() throws Exception
    {
        File dir = tmp.getRoot();
        Files.writeString (new File (dir, "agents.txt").toPath(), "1;Agent One;1;127.0.0.1;1;;\n2;Agent Two;1;127.0.0.1;2;;\n3;Agent Three;1;127.0.0.1;3;;\n");
        tmp.newFolder ("in");
        // The lineCommentTag=%23 in each query is a URL-encoded '#', so "#head" counts as a
        // comment and not as an input line.
        Files.writeString (new File (dir, "in/users.txt").toPath(), "#head\nu1\nu2\nu3\n");
        File jobs = new File (dir, "jobs.txt");
        Files.writeString (jobs.toPath(), "job;4;Cluster A;agents.txt;in\nmember;1;1\nmember;2;1\nmember;3;3\n");
        JobControllerStandIn jc = new JobControllerStandIn (jobs);
        jc.start();
        File settings = new File (dir, "webadmin.properties");
        // With port=0 the server takes a free port, which getPort then reports.
        Files.writeString (settings.toPath(), "port=0\nexecAgentList=agents.txt\nresultDirectory=in\n");
        Httpd httpd = WebAdmin.start (settings);
        try {
            // no file name, or a file that is not there: no lines for any member, and the servers go on
            for (String query : new String[] { "jobId=4&lineCommentTag=%23", "jobId=4&inputFileName=none.txt&lineCommentTag=%23" }) {
                String page = get (httpd.getPort(), query);
                // Each of the three members must show the error, followed by the bracketed form in
                // the line listing of the selected member.
                assertTrue (page, page.matches ("(?s)(.*Error: not enough input lines available){3}.*\\[Error: not enough input lines available\\].*"));
            }
            String page = get (httpd.getPort(), "jobId=4&inputFileName=users.txt&lineCommentTag=%23&selectSplitIndex=-1");
            assertTrue (page, page.contains ("(Cluster: Cluster A / Job 4)"));
            // 3 lines for 1+1+3 users: 0, 1, 2 lines
            assertTrue (page, page.matches ("(?s).*Agent One .*> 1 <.*> 0 <.*Error: not enough input lines available.*"
                    + "Agent Two .*> 1 <.*> 1 <.*split ok.*Agent Three .*> 3 <.*> 2 <.*Warning: more concurrent users than splitted input lines.*"));
            // a negative selection shows the first member: its error
            assertTrue (page, page.contains ("Lines for Exec Agent 'Agent One'") && page.contains ("[Error: not enough input lines available]"));
            page = get (httpd.getPort(), "jobId=4&inputFileName=users.txt&lineCommentTag=%23&selectSplitIndex=2");
            assertTrue (page, page.matches ("(?s).*Lines for Exec Agent 'Agent Three'.*> 3 <.*> 1 <.* u2 .*> 4 <.*> 2 <.* u3 .*"));
        }
        finally {
            // Reached even when an assertion fails, so neither server thread is left running.
            httpd.interrupt();
            jc.interrupt();
        }
    }
}
