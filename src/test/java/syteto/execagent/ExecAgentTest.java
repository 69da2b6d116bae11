/*
 * Integration tests for the exec agent, run in the same JVM as the agents they call. startAgent
 * compiles a tiny load-test program, starts one agent on a raw TCP port and one behind an Httpd
 * with the call and access filters, and keeps their connect items in static fields. Each test then
 * drives both agents through ExecAgentNetCmd and checks the replies, so every test depends on
 * startAgent having run first. Some tests change static fields of ExecAgentClientThread that the
 * agents read; the collector timeout is put back to 30000 in a finally block.
 */
package syteto.execagent;

import static org.junit.Assert.*;

import syteto.collector.CollectorConnectDataItem;
import syteto.collector.DataCollector;
import syteto.femtowebserver.httpd.Httpd;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** A real agent (TCP port and HTTP port with the filters) driven through ExecAgentNetCmd. */
public class ExecAgentTest
{
    /**
     * Holds the compiled LoadTest class and the agents' working directory "wd".
     */
    static File tmp;
    static byte[] program;
    static int tcpPort;
    static Httpd httpd;
    static ExecAgentConnectDataItem tcp, http;
    /**
     * Matches the user "u" and password "p" given to the access filter by agentHttpd (null, "u",
     * "p").
     */
    static final String AUTH = Base64.getEncoder().encodeToString ("u:p".getBytes());

    @BeforeClass
    public static void startAgent() throws Exception
    {
        tmp = Files.createTempDirectory ("execagent").toFile();
        // Set before any dispatcher starts, so that every job directory is created under tmp.
        ExecAgentClientThread.workingDirectory = new File (tmp, "wd");
        ExecAgentClientThread.workingDirectory.mkdirs();
        // a tiny load-test program: one URL record passed, then it sleeps for args[0] ms
        File src = new File (tmp, "LoadTest.java");
        // The program adds one URL record, marks it passed, then sleeps a[0] ms: jobLifecycle
        // passes "0" so the job completes at once, and "60000" so it is still running when
        // aborted.
        Files.writeString (src.toPath(), "public class LoadTest { public static void main (String[] a) throws Exception {"
            + " syteto.utils.PerformanceData pd = new syteto.utils.PerformanceData (\"test\", 1);"
            + " int r = pd.addRecord (1, \"http://127.0.0.1/\"); pd.setThreadStep (r); pd.addPassed (r, 5);"
            + " Thread.sleep (Long.parseLong (a[0])); } }");
        // Compiled against the test's own class path so that syteto.utils.PerformanceData
        // resolves; javac returns 0 on success.
        assertEquals (0, ToolProvider.getSystemJavaCompiler().run (null, null, null, "-cp", System.getProperty ("java.class.path"), "-d", tmp.getPath(), src.getPath()));
        program = Files.readAllBytes (new File (tmp, "LoadTest.class").toPath());

        // Binds port 0 to get a free ephemeral port, then closes the socket so the dispatcher can
        // take the port.
        tcpPort = freePort();
        new ExecAgentDispatcherThread (tcpPort, "127.0.0.1", new Vector()).start();
        httpd = agentHttpd (null, "u", "p");
        // item() uses the protocol number as the item id too: 1 is the TCP agent, 2 the HTTP one.
        tcp = item (1, tcpPort, null);
        http = item (2, httpd.getPort(), AUTH);
        // Polls until the dispatcher accepts: up to 52 attempts 100 ms apart, then the last
        // IOException fails the setup.
        for (int i = 0; ; i++) {
            try { new ExecAgentNetCmd (tcp).getOsType(); break; }
            catch (IOException _e) { if (i > 50) throw _e; Thread.sleep (100); }
        }
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket (0)) { return s.getLocalPort(); }
    }

    static Httpd agentHttpd (String _keystore, String... _filterArgs) throws Exception
    {
        Httpd h = new Httpd (0, "127.0.0.1", _keystore, "secret");
        h.addFilter (ExecAgentHttpCallFilter.class, null);
        h.addFilter (ExecAgentHttpAccessFilter.class, _filterArgs);
        h.start();
        return h;
    }

    static ExecAgentConnectDataItem item (int _protocol, int _port, String _auth)
    {
        // No proxy: proxy host null and proxy port 0, unlike the viaProxy item below.
        return new ExecAgentConnectDataItem (_protocol, "agent", _protocol, "127.0.0.1", _port, _auth, null, 0, null);
    }

    static String errorOf (ExecAgentConnectDataItem _item)
    {
        // Null means success; String.valueOf turns a null message into "null", so any failure
        // gives a non-null result.
        try { new ExecAgentNetCmd (_item).getOsType(); return null; }
        catch (IOException _e) { return String.valueOf (_e.getMessage()); }
    }

    @Test
    public void tcpServesAndRefusesUnlistedAddress() throws Exception
    {
        assertEquals (System.getProperty ("os.name"), new ExecAgentNetCmd (tcp).getOsType());
        int port = freePort();
        Vector only = new Vector();
        only.add ("10.11.12.13");
        ExecAgentDispatcherThread restricted = new ExecAgentDispatcherThread (port, "127.0.0.1", only);
        // System.out is swapped to capture the dispatcher's log line, and restored in finally so
        // that later output is not lost.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut (new PrintStream (log, true));
        try {
            restricted.start();
            // Each try must fail; the loop ends once the denial is logged or after 50 tries, and
            // the assert below reports the captured log.
            for (int i = 0; (i < 50) && !log.toString().contains ("access denied from remote host 127.0.0.1"); i++) {
                assertNotNull (errorOf (item (1, port, null)));
                Thread.sleep (100);
            }
        }
        finally {
            System.setOut (out);
            restricted.interrupt();
        }
        assertTrue (log.toString(), log.toString().contains ("access denied from remote host 127.0.0.1"));
    }

    @Test
    public void httpFiltersHttpsAndProxy() throws Exception
    {
        assertNull (errorOf (http));
        // several callers at once, each post with its own boundary
        String[] failure = new String[1];
        Thread[] callers = new Thread[8];
        for (int i = 0; i < callers.length; i++) {
            // 8 threads with 25 calls each give 200 overlapping posts against one server.
            callers[i] = new Thread (() -> { for (int j = 0; j < 25; j++) { String e = errorOf (http); if (e != null) failure[0] = e; } });
            callers[i].start();
        }
        for (Thread caller : callers)
            caller.join();
        assertNull (failure[0]);
        assertEquals ("Unauthorized", errorOf (item (2, httpd.getPort(), null)));
        // A wrong password ("u:x") is refused the same way as no credentials.
        assertEquals ("Unauthorized", errorOf (item (2, httpd.getPort(), Base64.getEncoder().encodeToString ("u:x".getBytes()))));
        assertEquals ("Forbidden", errorOf (item (2, agentHttpd (null, "", "", "10.11.12.13").getPort(), null)));
        try (Socket s = new Socket ("127.0.0.1", httpd.getPort())) {
            s.getOutputStream().write ("GET /syteto/execagent/ExecAgentJob HTTP/1.0\r\n\r\n".getBytes());
            // A direct GET of a class path, not sent through ExecAgentHttpCall, must get a 403;
            // "1.." accepts HTTP/1.0 or 1.1.
            assertTrue (new String (s.getInputStream().readAllBytes()).matches ("(?s)HTTP/1.. 403 .*"));
        }

        File keystore = new File (tmp, "agent.p12");
        // Creates an EC key pair valid for 2 days in a PKCS12 store, so that agentHttpd can serve
        // HTTPS for protocol 3.
        Process keytool = new ProcessBuilder (System.getProperty ("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
            "-storepass", "secret", "-keypass", "secret", "-alias", "agent", "-dname", "CN=localhost", "-keyalg", "EC", "-validity", "2").inheritIO().start();
        assertEquals (0, keytool.waitFor());
        assertEquals (System.getProperty ("os.name"), new ExecAgentNetCmd (item (3, agentHttpd (keystore.getPath(), "u", "p").getPort(), AUTH)).getOsType());

        // a small HTTP proxy: takes one request in absolute form and passes it on
        ServerSocket proxy = new ServerSocket (0, 5, InetAddress.getByName ("127.0.0.1"));
        String[] requestLine = new String[1];
        new Thread (() -> {
            // The try-with-resources closes the listening socket after the first accept, so this
            // proxy serves one connection only.
            try (ServerSocket p = proxy; Socket client = p.accept()) {
                InputStream in = client.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // Reads byte by byte up to '\n' so the headers and body stay in the stream to be
                // forwarded.
                for (int c; (c = in.read()) != '\n'; )
                    line.write (c);
                requestLine[0] = line.toString().trim();
                URL url = new URL (requestLine[0].split (" ")[1]);
                try (Socket agent = new Socket (url.getHost(), url.getPort())) {
                    // Rewrites the absolute URL to url.getFile() (path and query), the origin form
                    // the agent receives.
                    agent.getOutputStream().write ((requestLine[0].replace (url.toString(), url.getFile()) + "\r\n").getBytes());
                    // One thread copies the rest of the request to the agent while this one copies
                    // the answer back to the client.
                    new Thread (() -> { try { in.transferTo (agent.getOutputStream()); } catch (IOException _e) {} }).start();
                    agent.getInputStream().transferTo (client.getOutputStream());
                }
            }
            catch (IOException _e) {}
        }).start();
        // Protocol 2 with proxy host and port set routes the HTTP agent call through the proxy
        // above.
        ExecAgentConnectDataItem viaProxy = new ExecAgentConnectDataItem (4, "proxied", 2, "127.0.0.1", httpd.getPort(), AUTH, "127.0.0.1", proxy.getLocalPort(), null);
        assertEquals (System.getProperty ("os.name"), new ExecAgentNetCmd (viaProxy).getOsType());
        // Proves the call reached the proxy, in absolute form, for the agent's POST path.
        assertTrue (requestLine[0], requestLine[0].startsWith ("POST http://127.0.0.1:" + httpd.getPort() + ExecAgentHttpCall.HTTP_POST_PATH));
    }

    @Test
    public void agentInformation() throws Exception
    {
        for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
            ExecAgentNetCmd cmd = new ExecAgentNetCmd (agent);
            // Both agents share this JVM's clock, so 5 s covers only the call's own delay.
            assertTrue (Math.abs (cmd.getSystemTime() - System.currentTimeMillis()) < 5000);
            assertTrue (cmd.getSystemSpeedFactor() > 0);
            assertEquals (System.getProperty ("os.name"), cmd.getOsType());
        }
    }

    static void awaitStatus (ExecAgentNetCmd _cmd, int _jobId, int _status) throws Exception
    {
        // Polls up to 300 times 100 ms apart, about 30 s; the assert afterwards reports the last
        // status read.
        for (int i = 0; (i < 300) && (_cmd.getJobStatus (_jobId) != _status); i++)
            Thread.sleep (100);
        assertEquals (_status, _cmd.getJobStatus (_jobId));
    }

    @Test
    public void jobLifecycle() throws Exception
    {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip holds LoadTest.class at its top level, under the same base name as the
        // "LoadTest.zip" job below.
        try (ZipOutputStream zout = new ZipOutputStream (zip)) {
            zout.putNextEntry (new ZipEntry ("LoadTest.class"));
            zout.write (program);
        }
        for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
            ExecAgentNetCmd cmd = new ExecAgentNetCmd (agent);
            ExecAgentJob job = new ExecAgentJob ("LoadTest.class", program, new String[] { "0" });
            int done = cmd.transmitJobRequest (job);
            assertEquals (done, job.getJobId());
            assertEquals (ExecAgentJob.STATUS_TRANSMITTED, cmd.getJobStatus (done));
            assertNull (cmd.getJobPerformanceSnapshot (done));
            // The first start returns null for success; a second start of the same job returns a
            // non-null error.
            assertNull (cmd.startJob (done));
            assertNotNull (cmd.startJob (done));
            awaitStatus (cmd, done, ExecAgentJob.STATUS_COMPLETED);
            // A completed job's stderr.txt exists and is empty.
            assertEquals ("", new String (cmd.acquireJobFile (done, "stderr.txt")));
            ExecAgentJob input = cmd.getJobInput (done);
            assertArrayEquals (program, input.getProgramBytes());
            assertArrayEquals (new String[] { "0" }, input.getArguments());

            // its performance data, read from its result file
            assertTrue (cmd.getJobPerformanceSnapshot (done).getTestStartDate() > 0);
            assertEquals ("http://127.0.0.1/", cmd.getJobPerformanceDataRecords (done)[0].getInfoText());
            assertEquals (1, cmd.getUserThreadStepSnapshot (done)[0]);
            assertEquals (1, cmd.getSelectedDataRecords (done, 0, 0).length);
            // The test expects one record for (0, 0) and null for (0, 1).
            assertNull (cmd.getSelectedDataRecords (done, 0, 1));

            int sleeping = cmd.transmitJobRequest (new ExecAgentJob ("LoadTest.zip", zip.toByteArray(), new String[] { "60000" }));
            assertNull (cmd.startJob (sleeping));
            awaitStatus (cmd, sleeping, ExecAgentJob.STATUS_RUNNING);
            assertTrue (cmd.abortRunningJob (sleeping));
            assertEquals (ExecAgentJob.STATUS_ABORTED, cmd.getJobStatus (sleeping));
            // Once aborted the job is no longer running, so a second abort returns false.
            assertFalse (cmd.abortRunningJob (sleeping));

            int unstarted = cmd.transmitJobRequest (new ExecAgentJob ("LoadTest.class", program, null));
            // Read before deletion so the assert below can check that deleteJobs removed it from
            // disk.
            String directory = cmd.getJobDirectory (unstarted);
            assertTrue (cmd.deleteJob (done));
            // A deleted job's status reads as -1, the same as for an id that never existed.
            assertEquals (-1, cmd.getJobStatus (done));
            assertTrue (cmd.deleteJobs (new int[] { sleeping, unstarted }));
            assertFalse (new File (directory).exists());
            assertNull (cmd.getJobInput (sleeping));
        }
    }

    @Test
    public void filesAndUnknownJobId() throws Exception
    {
        for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
            ExecAgentNetCmd cmd = new ExecAgentNetCmd (agent);
            int id = cmd.transmitJobRequest (new ExecAgentJob ("LoadTest.class", program, null));
            File directory = new File (cmd.getJobDirectory (id));
            assertEquals ("job_" + id, directory.getName());
            ExecAgentJobFileItem[] files = cmd.getJobDirectoryLookup (id);
            assertEquals ("LoadTest.class", files[0].getName());
            assertEquals (program.length, files[0].getSize());
            boolean listed = false;
            for (ExecAgentJobFileItem f : cmd.getWorkingDirectoryLookup())
                listed |= f.getName().equals (directory.getName()) && f.isDirectory();
            assertTrue (listed);
            assertArrayEquals (program, cmd.acquireJobFile (id, "LoadTest.class"));
            assertNull (cmd.acquireJobFile (id, "missing.txt"));
            assertTrue (cmd.deleteJob (id));

            // the id is unknown now
            assertNotNull (cmd.startJob (id));
            assertNull (cmd.getJobDirectory (id));
            assertEquals (-1, cmd.getJobStatus (id));
            assertEquals (0, cmd.getJobDirectoryLookup (id).length);
            assertNull (cmd.acquireJobFile (id, "LoadTest.class"));
            assertNull (cmd.getJobPerformanceSnapshot (id));
            assertNull (cmd.getJobPerformanceDataRecords (id));
            assertNull (cmd.getUserThreadStepSnapshot (id));
            assertNull (cmd.getSelectedDataRecords (id, 0, 0));
            assertFalse (cmd.abortRunningJob (id));
            assertNull (cmd.getJobInput (id));
            assertFalse (cmd.deleteJob (id));
            assertFalse (cmd.deleteJobs (new int[] { id }));
        }
    }

    @Test
    public void dataCollectorCall() throws Exception
    {
        int port = freePort();
        // DataCollector.main blocks, so it runs in a daemon thread that does not keep the JVM
        // alive.
        Thread collector = new Thread (() -> { try { DataCollector.main (new String[] { "" + port }); } catch (Exception _e) {} });
        collector.setDaemon (true);
        collector.start();
        CollectorConnectDataItem ccd = new CollectorConnectDataItem ("127.0.0.1", port);
        for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
            ExecAgentNetCmd cmd = new ExecAgentNetCmd (agent);
            String reply = null;
            // Retries until the collector listens: up to 50 calls, with the 100 ms sleep in the
            // loop's update clause.
            for (int i = 0; (i < 50) && (reply == null); i++, Thread.sleep (100))
                reply = cmd.execDataCollectorCall (ccd, "time");
            // The reply reads "time <millis>"; substring (5) skips "time ".
            assertTrue (reply, Math.abs (Long.parseLong (reply.substring (5)) - System.currentTimeMillis()) < 5000);
            assertTrue (cmd.execDataCollectorCall (ccd, "freeMemory").matches ("freeMemory \\d+"));
        }

        // a collector that accepts but never answers
        try (ServerSocket silent = new ServerSocket (0, 5, InetAddress.getByName ("127.0.0.1"))) {
            // The silent socket only queues connections and never answers, so the call must return
            // null after this 1 s timeout; getOsType then shows the agent still serves.
            ExecAgentClientThread.collectorTimeoutMillis = 1000;
            for (ExecAgentConnectDataItem agent : new ExecAgentConnectDataItem[] { tcp, http }) {
                assertNull (new ExecAgentNetCmd (agent).execDataCollectorCall (new CollectorConnectDataItem ("127.0.0.1", silent.getLocalPort()), "time"));
                assertEquals (System.getProperty ("os.name"), new ExecAgentNetCmd (agent).getOsType());
            }
        }
        finally {
            ExecAgentClientThread.collectorTimeoutMillis = 30000;
        }
    }
}
