/*
 * Starts an ExecAgent and the WebAdmin in a temporary directory, along with a one-shot HTTP server
 * that answers with a 404 and a Link header. It then gives the agent two ErrorLoadTest jobs: one
 * pointed at that server and run to completion, the other given no arguments and never started.
 * The tests fetch the agent's job-file download weblet and the web admin's error detail pages, and
 * look for expected HTML fragments. The results directory, the finished job and the shared fields
 * set in start are used by all tests, and stop removes the whole directory.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.execagent.ExecAgent;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.Httpd;
import syteto.utils.PerformanceData;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web admin's pages, through the running web admin and a running exec agent with a finished job. */
public class WebAdminPagesTest
{
    static File dir;
    static Httpd webAdmin;
    static String base;
    static ExecAgentNetCmd agent;
    static int jobId, idleJobId;

    @BeforeClass
    public static void start() throws Exception
    {
        dir = Files.createTempDirectory ("webadmin").toFile();
        int agentPort;
        // Finds a free port by binding port 0 and closing it, then hands that port to the agent.
        try (ServerSocket s = new ServerSocket (0)) {
            agentPort = s.getLocalPort();
        }
        ExecAgent.main (new String[] { "tcpPort=" + agentPort, "httpPort=0", "bindAddress=127.0.0.1", "workingDirectory=" + new File (dir, "agent") });
        // Lists the agent under id 1 at its port. This is the id used by getDataItem (1) and by
        // execAgentId=1 in the pages.
        Files.writeString (new File (dir, "agents.txt").toPath(), "# test\n1;test agent;1;127.0.0.1;" + agentPort + ";;;;;;\n");
        new File (dir, "results").mkdir();
        File settings = new File (dir, "webadmin.properties");
        Files.writeString (settings.toPath(), "port=0\nexecAgentList=agents.txt\nresultDirectory=results\n");
        webAdmin = WebAdmin.start (settings);
        base = "http://127.0.0.1:" + webAdmin.getPort();

        // the tested server: a 404 page with a Link header
        ServerSocket tested = new ServerSocket (0, 1, InetAddress.getLoopbackAddress());
        new Thread (() -> {
            try (ServerSocket t = tested; Socket c = t.accept()) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                // Reads byte by byte until the request ends with "--XY--\r\n", the closing
                // multipart boundary of the body the test expects, or until the stream ends.
                for (int b; !request.toString().endsWith ("--XY--\r\n") && ((b = c.getInputStream().read()) >= 0); )
                    request.write (b);
                c.getOutputStream().write (("HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\nLink: </a.css>; rel=preload\r\n\r\n"
                        + "<HTML><HEAD><TITLE>404 Not Found</TITLE></HEAD><BODY><H1>404 Not Found</H1></BODY></HTML>\r\n").getBytes());
            }
            catch (IOException _e) {}
        }).start();

        agent = new ExecAgentNetCmd (WebAdmin.getExecAgentConnectDataList().getDataItem (1));
        byte[] program = WebAdminPagesTest.class.getResourceAsStream ("/ErrorLoadTest.class").readAllBytes();
        // Only the first job gets the tested server's port as its argument. The second has no
        // arguments and is never started.
        jobId = agent.transmitJobRequest (new ExecAgentJob ("ErrorLoadTest.class", program, new String[] { "" + tested.getLocalPort() }));
        idleJobId = agent.transmitJobRequest (new ExecAgentJob ("ErrorLoadTest.class", program, new String[0]));
        assertNull (agent.startJob (jobId));
        // Polls every 100 ms, at most 300 times (about 30 seconds), while the job still runs. The
        // next assertion then requires it to have completed.
        for (int i = 0; (i < 300) && (agent.getJobStatus (jobId) == ExecAgentJob.STATUS_RUNNING); i++)
            Thread.sleep (100);
        assertEquals (ExecAgentJob.STATUS_COMPLETED, agent.getJobStatus (jobId));
    }

    @AfterClass
    public static void stop() throws IOException
    {
        webAdmin.interrupt();
        // Reverse order puts each entry before its parent directory, so every directory is already
        // empty when it is deleted.
        Files.walk (dir.toPath()).sorted (Comparator.reverseOrder()).forEach (f -> f.toFile().delete());
    }

    static HttpURLConnection get (String _path) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL (base + _path).openConnection();
        // Every page fetched through get must answer 200, otherwise the test fails here.
        assertEquals (200, c.getResponseCode());
        return c;
    }

    static String page (String _path) throws IOException
    {
        return new String (get (_path).getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    static String b64 (String _s)
    {
        // URL-safe Base64, so the encoded paths and contexts can go into query strings as they
        // are.
        return Base64.getUrlEncoder().encodeToString (_s.getBytes (StandardCharsets.UTF_8));
    }

    @Test
    public void downloadJobFile() throws Exception
    {
        String path = "/syteto/execagent/ExecAgentDownloadJobFileWeblet?execAgentId=1&jobId=" + jobId + "&fileName=";
        HttpURLConnection c = get (path + PerformanceData.RESULT_FILE_NAME + "&download=1");
        assertEquals ("attachment; filename=\"" + PerformanceData.RESULT_FILE_NAME + "\"", c.getHeaderField ("Content-Disposition"));
        // The downloaded bytes must equal the result file the agent hands over directly.
        assertArrayEquals (agent.acquireJobFile (jobId, PerformanceData.RESULT_FILE_NAME), c.getInputStream().readAllBytes());
        // The double quote in a"b.txt must become an underscore in the header's file name.
        assertEquals ("attachment; filename=\"a_b.txt\"", get (path + "a%22b.txt&download=1").getHeaderField ("Content-Disposition"));
        c = get (path + "stdout.txt");
        assertEquals ("text/plain", c.getContentType());
        // Without download=1 the file is shown as text/plain rather than sent as an attachment.
        assertNull (c.getHeaderField ("Content-Disposition"));
    }

    @Test
    public void liveErrorDetails() throws Exception
    {
        String path = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetIframeWeblet?filePathB64=" + b64 ("/x/ErrorLoadTest.class") + "&execAgentId=1&dataRecordIndex=1&failureInfoIndex=0";
        // The search for "not FOUND" must mark exactly two hits: searchMatch2 exists, while
        // searchMatch3 does not.
        String p = page (path + "&jobId=" + jobId + "&searchString=not+FOUND&searchFormActive=1");
        for (String s : new String[] { "after start date)", "URL&nbsp;[1]&nbsp;/&nbsp;Err&nbsp;1", "404&nbsp;(", "HTTP error status 404", "<B>POST /missing HTTP/1.1</B>",
                "Content-Disposition: form-data; name=&quot;t&quot;", "&nbsp;hello&nbsp;", "multipartFragmentNr=8&contentType=APPLICATION/OCTET-STREAM\">", "APPLICATION/OCTET-STREAM&nbsp;3 bytes)",
                "<B>HTTP/1.0 404 Not Found</B>", "<B><FONT COLOR=\"RED\">1</B>", "<A NAME=\"searchMatch2\">", "<PRE CLASS=\"smallFormText\">" })
            assertTrue (s, p.contains (s));
        assertFalse (p.contains ("searchMatch3"));
        // The job that was never started has no data to show.
        assertTrue (page (path + "&jobId=" + idleJobId).contains ("<B>[No Data]</B>"));
    }

    @Test
    public void analyseErrorDetails() throws Exception
    {
        // Copies the finished job's result file into the results directory, so the analysis weblet
        // can find it under the key r1.ser.
        Files.write (new File (dir, "results/r1.ser").toPath(), agent.acquireJobFile (jobId, PerformanceData.RESULT_FILE_NAME));
        String path = "/syteto/webadmininterface/AnalyseLoadtestDisplayErrorWeblet?key=r1.ser&backContext=" + b64 ("?key=r1.ser");
        // The previous and next contexts go in Base64 and must come back decoded in the links.
        String p = page (path + "&dataRecordIndex=1&failureInfoIndex=0&prevDetailsContext=" + b64 ("&dataRecordIndex=0&failureInfoIndex=0") + "&nextDetailsContext=" + b64 ("&n=2"));
        for (String s : new String[] { "<B>Test:</B> ErrorLoadTest</TD>", "<B>Users:</B> 1</TD>", "<B>File:</B> r1.ser</TD>", "&nbsp;<B>page 1</B>&nbsp;", "URL [1], Error 1: HTTP error status 404",
                "AnalyseLoadtestSelectErrorWeblet?key=r1.ser&amp;backContext=" + b64 ("?key=r1.ser") + "&amp;dataRecordIndex=0&amp;failureInfoIndex=0\" TARGET=\"AnalyseLoadtestSelectError\">previous",
                "&amp;n=2\" TARGET=\"AnalyseLoadtestSelectError\">next", "&nbsp;hello&nbsp;", "Thread Statistic at Error Time",
                "<TD NOWRAP ALIGN=RIGHT>&nbsp;[1]&nbsp;</TD><TD NOWRAP>&nbsp;<B>1 Thread</B>", "Link: &lt;/a.css&gt;; rel=preload" })
            assertTrue (s, p.contains (s));
        // a result file whose name holds quotes
        Files.write (new File (dir, "results/Joe's \"A\".ser").toPath(), agent.acquireJobFile (jobId, PerformanceData.RESULT_FILE_NAME));
        p = page ("/syteto/webadmininterface/AnalyseLoadtestDisplayErrorWeblet?key=" + URLEncoder.encode ("Joe's \"A\".ser", "ISO-8859-1") + "&dataRecordIndex=1&failureInfoIndex=0");
        // The name must be URL-encoded in the JavaScript call and HTML-escaped in the VALUE
        // attribute, and a raw "A" in quotes must appear nowhere.
        assertTrue (p, p.contains ("PopupHelpErrorExplanation('Joe%27s+%22A%22.ser','1','0')") && p.contains ("VALUE=\"Joe's &quot;A&quot;.ser\""));
        assertFalse (p, p.contains ("\"A\""));
        // Record 0 has no URL data. A request with no indices selects no error. A key with "../"
        // (..%2F) gives no detail.
        assertTrue (page (path + "&dataRecordIndex=0&failureInfoIndex=0").contains ("[no URL data available]"));
        assertTrue (page (path).contains ("[no error detail selected]"));
        assertTrue (page (path.replace ("r1.ser", "..%2Fr1.ser") + "&dataRecordIndex=1&failureInfoIndex=0").contains ("[no error detail available]"));
    }
}
