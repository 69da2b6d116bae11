/*
 * Runs the load-test program from README.md as a job on a real exec agent and checks its results
 * over both the TCP and the HTTP transport. The one-time setup compiles that program and starts a
 * TCP dispatcher, an HTTP agent with user and password, and a small web server whose Ok weblet
 * blocks on the shared latch. loadTestJob starts the job against three URLs and inspects it while
 * the users are held at the first URL. It then counts down the latch and compares the finished
 * records read through both transports. jobWithoutResults transmits jobs it never starts and
 * expects every result query to return null.
 */
package syteto.execagent;

import static org.junit.Assert.*;

import syteto.femtowebserver.httpd.*;
import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.webadmininterface.PopupClusterStartFinalGetPerformanceThread;

import java.io.File;
import java.nio.file.*;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** The README's load-test program run as a job of a real agent; its results read over TCP and HTTP. */
public class PerformanceJobTest
{
    /**
     * Counted down once and never reset, so after the release every request to the Ok weblet
     * passes straight through.
     */
    static final CountDownLatch release = new CountDownLatch (1);
    /**
     * tcp reaches the dispatcher as item 1 and http the HTTP agent as item 2 with
     * ExecAgentTest.AUTH; loadTestJob reads the job it started over tcp through http as well, so
     * both must reach the same job.
     */
    static ExecAgentConnectDataItem tcp, http;
    /**
     * Class-file bytes of the compiled README program, sent with every job.
     */
    static byte[] program;
    static Httpd server;

    /** answers 200 once the test releases it */
    public static class Ok implements HttpdWebletInterface
    {
        public void execute (HttpRequest _req, HttpResponse _res, HttpdProperties _p) throws Exception
        {
            // Holding here keeps each user thread at the first URL, which lets loadTestJob see the
            // step count 2 and STATUS_RUNNING before it releases them.
            release.await();
            _res.println ("fine");
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // One temp directory holds both the agent working directory and the compiled program.
        File tmp = Files.createTempDirectory ("perfjob").toFile();
        // Set before the dispatcher and the HTTP agent are started below.
        ExecAgentClientThread.workingDirectory = new File (tmp, "wd");
        ExecAgentClientThread.workingDirectory.mkdirs();
        String readme = Files.readString (Path.of ("README.md"));
        // Skips to the first ```java fence after the "## Load-test programs" heading; 8 is the
        // length of "```java\n", so the substring begins with the program's first line.
        readme = readme.substring (readme.indexOf ("```java\n", readme.indexOf ("## Load-test programs")) + 8);
        // The next ``` closes that block; the source is saved as SimpleLoadTest.java, the name the
        // compiled class is read back under.
        Path src = Files.writeString (tmp.toPath().resolve ("SimpleLoadTest.java"), readme.substring (0, readme.indexOf ("```")));
        // Compiles against the test class path so the program sees the agent classes; 0 is the
        // compiler's success code, and the class file lands in tmp.
        assertEquals (0, ToolProvider.getSystemJavaCompiler().run (null, null, null, "-cp", System.getProperty ("java.class.path"), "-d", tmp.getPath(), src.toString()));
        program = Files.readAllBytes (tmp.toPath().resolve ("SimpleLoadTest.class"));

        // The dispatcher listens on a free loopback port for the TCP item; the HTTP item points at
        // an agent web server guarded by user "u" and password "p".
        int port = ExecAgentTest.freePort();
        new ExecAgentDispatcherThread (port, "127.0.0.1", new Vector()).start();
        tcp = ExecAgentTest.item (1, port, null);
        http = ExecAgentTest.item (2, ExecAgentTest.agentHttpd (null, "u", "p").getPort(), ExecAgentTest.AUTH);
        // Port 0 takes a free port, read back with getPort; this server hosts the Ok weblet and
        // answers /missing with 404.
        server = new Httpd (0, "127.0.0.1", null, null);
        server.start();
        // Polls until the TCP agent answers without error, every 100 ms for at most 50 rounds,
        // about five seconds.
        for (int i = 0; ExecAgentTest.errorOf (tcp) != null; i++)
            assertTrue (i < 50 && sleep());
    }

    /**
     * Always returns true, so inside assertTrue only the round limit decides when the wait fails.
     */
    static boolean sleep() throws InterruptedException
    {
        Thread.sleep (100);
        return true;
    }

    @Test
    public void loadTestJob() throws Exception
    {
        String base = "http://127.0.0.1:" + server.getPort();
        // The three URLs give one passing request (the Ok weblet), one HTTP 404 and one connection
        // failure on a port where nothing listens.
        String[] urls = { base + "/syteto/execagent/PerformanceJobTest$Ok", base + "/missing", "http://127.0.0.1:" + ExecAgentTest.freePort() + "/" };
        ExecAgentNetCmd cmd = new ExecAgentNetCmd (tcp);
        long before = System.currentTimeMillis();
        // Only transmits the program and URLs; the job does not run until startJob, which
        // jobWithoutResults relies on.
        int id = cmd.transmitJobRequest (new ExecAgentJob ("SimpleLoadTest.class", program, urls));
        // the agent's class path given relative to its working directory, as the README starts it
        String classPath = System.getProperty ("java.class.path");
        // Each entry is made relative to the current directory, e.g. "/work/proj/target/classes"
        // seen from "/work/proj" becomes "target/classes".
        String[] entries = classPath.split (File.pathSeparator);
        for (int i = 0; i < entries.length; i++)
            entries[i] = Path.of ("").toAbsolutePath().relativize (Path.of (entries[i]).toAbsolutePath()).toString();
        System.setProperty ("java.class.path", String.join (File.pathSeparator, entries));
        try {
            assertNull (cmd.startJob (id));
        }
        finally {
            // Restored in finally so later code in this JVM sees the original entries even when
            // the assertion fails.
            System.setProperty ("java.class.path", classPath);
        }

        // while it runs: both users wait at the first URL
        for (int i = 0; cmd.getUserThreadStepSnapshot (id) == null || cmd.getUserThreadStepSnapshot (id)[1] != 2; i++)
            assertTrue (i < 100 && sleep());
        // The latch still holds the users, so the job cannot have completed yet.
        assertEquals (ExecAgentJob.STATUS_RUNNING, cmd.getJobStatus (id));
        // The start date must lie between the moment before transmission and now.
        long startDate = cmd.getJobPerformanceSnapshot (id).getTestStartDate();
        assertTrue (startDate >= before && startDate <= System.currentTimeMillis());
        // Frees the held users; the job then runs on and awaitStatus waits for STATUS_COMPLETED.
        release.countDown();
        ExecAgentTest.awaitStatus (cmd, id, ExecAgentJob.STATUS_COMPLETED);

        // The same job id is read through both transports, and each must report identical results.
        for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
            ExecAgentNetCmd c = new ExecAgentNetCmd (agent);
            assertEquals (startDate, c.getJobPerformanceSnapshot (id).getTestStartDate());
            PerformanceDataRecord[] records = c.getJobPerformanceDataRecords (id);
            // Record 0 has data type 0 and records 1 to 3 type 1; their passed/failed pairs 0/6,
            // 6/0, 0/6, 0/6 give six results per URL, with record i matching urls[i-1].
            int[][] counts = { { 0, 6 }, { 6, 0 }, { 0, 6 }, { 0, 6 } };
            for (int i = 0; i < 4; i++) {
                assertEquals (i == 0 ? 0 : 1, records[i].getDataType());
                assertEquals (counts[i][0], records[i].getPassedCount());
                assertEquals (counts[i][1], records[i].getFailedCount());
                // The full record list carries no failure details; those come only from
                // getSelectedDataRecords.
                assertEquals (0, records[i].getFailureInfo().length);
            }
            // After completion all four step counters are back at zero.
            assertArrayEquals (new int[4], c.getUserThreadStepSnapshot (id));
            // The range is inclusive, as the 2..3 call below returns two records, so 2..4 reaches
            // past the last record and yields null instead of partial data.
            assertNull (c.getSelectedDataRecords (id, 2, 4));

            PerformanceDataRecord[] selected = c.getSelectedDataRecords (id, 2, 3);
            assertEquals (urls[1], selected[0].getInfoText());
            // Index 5 is the sixth of the six failures recorded for /missing.
            PerformanceDataRecordFailureInfo fi = selected[0].getFailureInfo()[5];
            HttpTestURL url = selected[0].getFailedUrl (fi);
            assertTrue (new String (url.getRequestHeader()).startsWith ("GET /missing HTTP/1.1\r\n"));
            assertNull (url.getRequestContent());
            assertTrue (((String) url.getHeader().elementAt (0)).contains (" 404 "));
            assertTrue (url.getContentString().contains ("Not Found"));
            assertEquals ("HTTP error status 404", url.getErrorTypeString());
            assertEquals ("HTTP error status 404", fi.getErrorText());
            assertEquals (HttpTestURL.STEP_DONE, url.getExecutionStep());
            assertFalse (fi.getLogVector().getLog().isEmpty());
            assertTrue (fi.getThreadStepCounts()[2] >= 1);
            // The totals are per record index: six failures at index 2 (the 404 URL) and six
            // passes at index 1 (the Ok URL).
            assertEquals (6, fi.getTotalFailed()[2]);
            assertEquals (6, fi.getTotalPassed()[1]);

            // The connection failure stops at the connect step with no response status.
            fi = selected[1].getFailureInfo()[0];
            url = selected[1].getFailedUrl (fi);
            assertEquals ("connect failed", fi.getErrorText());
            assertEquals (HttpTestURL.STEP_CONNECT, url.getExecutionStep());
            assertEquals (HttpTestURL.STATUS_NO_RESPONSE, url.getStatus());
        }

        // Both fetches run in parallel threads; the silent item targets a free port where nothing
        // listens.
        PopupClusterStartFinalGetPerformanceThread running = new PopupClusterStartFinalGetPerformanceThread (http, id);
        PopupClusterStartFinalGetPerformanceThread silent = new PopupClusterStartFinalGetPerformanceThread (ExecAgentTest.item (1, ExecAgentTest.freePort(), null), id);
        running.start();
        silent.start();
        running.join();
        silent.join();
        assertEquals (startDate, running.getExecAgentPerformanceData().getTestStartDate());
        // An unreachable agent still yields a data object, with start date -1.
        assertEquals (-1, silent.getExecAgentPerformanceData().getTestStartDate());
    }

    @Test
    public void jobWithoutResults() throws Exception
    {
        // Both transports must report missing results the same way for a job that was transmitted
        // but never started.
        for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
            ExecAgentNetCmd cmd = new ExecAgentNetCmd (agent);
            // An empty URL list, and no startJob, so no result exists yet.
            int id = cmd.transmitJobRequest (new ExecAgentJob ("SimpleLoadTest.class", program, new String[0]));
            assertNull (cmd.getJobPerformanceSnapshot (id));
            assertNull (cmd.getJobPerformanceDataRecords (id));
            assertNull (cmd.getUserThreadStepSnapshot (id));
            assertNull (cmd.getSelectedDataRecords (id, 0, 0));
        }
    }
}
