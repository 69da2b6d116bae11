package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.femtowebserver.lib.Stdout;
import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Serves one command of a client of the exec agent's TCP port. dispatch() holds the commands of
 * all codes, for this thread and for the ExecAgentClientWeblet.
 */
public class ExecAgentClientThread extends Thread
{
    /** the working directory of the agent, which holds the job directories */
    static File workingDirectory = new File (".");

    /** connect and read timeout of a data collector call */
    static int collectorTimeoutMillis = 30000;

    /** a fixed CPU loop took this time on the reference machine (speed factor 1.0) */
    private static final float REFERENCE_MILLIS = 300;

    private static float systemSpeedFactor = 0;
    private static long loopResult = 0;     // the loop's result, kept so that the loop is not left out

    private static Hashtable jobs = new Hashtable();
    private static int lastJobId = 0;

    private Socket sock = null;

    public ExecAgentClientThread (Socket _sock)
    {
        this.sock = _sock;
    }

    public void run()
    {
        DataOutputStream dout;

        try {
            dout = new DataOutputStream (new BufferedOutputStream (this.sock.getOutputStream()));
            dispatch (new DataInputStream (new BufferedInputStream (this.sock.getInputStream())), dout);
            dout.flush();
        }
        catch (Exception _e) {
            Stdout.log (_e);
        }
        finally {
            try { this.sock.close(); }
                catch (IOException _e) {}
        }
    }

    /**
     * Reads one command (code and arguments, as ExecAgentHttpCmd writes them) and writes its reply
     * (as ExecAgentHttpCmd reads it). An unknown job id gets false, null, -1 or nothing.
     */
    static void dispatch (DataInputStream _din, DataOutputStream _dout) throws IOException
    {
        int code;
        int n;
        int from;
        int to;
        boolean ok;
        ExecAgentJob job;
        PerformanceData pd;
        PerformanceDataRecord[] records;
        int[] steps;
        CollectorConnectDataItem ccd;

        code = _din.readInt();
        switch (code) {
            case -3:    // system time
                _dout.writeLong (System.currentTimeMillis());
                break;
            case -2:    // system speed factor
                _dout.writeFloat (getSystemSpeedFactor());
                break;
            case 0:     // os type
                ObjectTransfer.writeObjectString (_dout, System.getProperty ("os.name"));
                break;
            case 1:     // transmit job
                job = new ExecAgentJob();
                job.readObject (_din);
                _dout.writeInt (addJob (job));
                break;
            case 2:     // start job
                job = getJob (_din.readInt());
                ObjectTransfer.writeObjectStringArray (_dout, (job == null) ? new String[] { "unknown job" } : job.start());
                break;
            case 3:     // job directory
                job = getJob (_din.readInt());
                ObjectTransfer.writeObjectString (_dout, (job == null) ? null : job.getJobDirectory().getAbsolutePath());
                break;
            case 4:     // job status
                job = getJob (_din.readInt());
                _dout.writeInt ((job == null) ? -1 : job.getStatus());
                break;
            case 5:     // job directory lookup
                job = getJob (_din.readInt());
                writeDirectory (_dout, (job == null) ? null : job.getJobDirectory());
                break;
            case 6:     // job file
                job = getJob (_din.readInt());
                ObjectTransfer.writeObjectByteArray (_dout, readJobFile (job, ObjectTransfer.readObjectString (_din)));
                break;
            case 7:     // performance snapshot
                pd = readPerformanceData (_din.readInt());
                _dout.writeBoolean (pd != null);
                if (pd != null)
                    new ExecAgentPerformanceData (pd).writeObject (_dout);
                break;
            case 8:     // abort job
                job = getJob (_din.readInt());
                _dout.writeBoolean ((job != null) && job.abort());
                break;
            case 10:    // working directory lookup
                writeDirectory (_dout, workingDirectory);
                break;
            case 11:    // job input
                job = getJob (_din.readInt());
                _dout.writeBoolean (job != null);
                if (job != null)
                    job.transmitJobRequest (_dout);
                break;
            case 12:    // delete job
                _dout.writeBoolean (deleteJob (_din.readInt()));
                break;
            case 13:    // delete jobs
                n = _din.readInt();
                ok = true;
                for (int i = 0; i < n; i++)
                    ok = deleteJob (_din.readInt()) && ok;
                _dout.writeBoolean (ok);
                break;
            case 14:    // performance data records
                pd = readPerformanceData (_din.readInt());
                _dout.writeBoolean (pd != null);
                if (pd != null) {
                    records = pd.getPerformanceDataRecord();
                    _dout.writeInt (records.length);
                    for (int i = 0; i < records.length; i++)
                        records[i].writeObject (_dout, false, "V4.0-K");
                }
                break;
            case 15:    // user thread steps
                pd = readPerformanceData (_din.readInt());
                _dout.writeBoolean (pd != null);
                if (pd != null) {
                    steps = pd.getUserThreadSteps();
                    _dout.writeInt (steps.length);
                    for (int i = 0; i < steps.length; i++)
                        _dout.writeInt (steps[i]);
                }
                break;
            case 16:    // selected performance data records, from..to inclusive
                pd = readPerformanceData (_din.readInt());
                from = _din.readInt();
                to = _din.readInt();
                records = (pd == null) ? null : pd.getPerformanceDataRecord();
                ok = (records != null) && (from >= 0) && (from <= to) && (to < records.length);
                _dout.writeBoolean (ok);
                for (int i = from; ok && (i <= to); i++)
                    records[i].writeObject (_dout, true, "V4.0-K");
                break;
            case 20:    // data collector call
                ccd = new CollectorConnectDataItem();
                ccd.readObject (_din);
                ObjectTransfer.writeObjectByteArray (_dout, dataCollectorCall (ccd, ObjectTransfer.readObjectString (_din)));
                break;
            default:
                throw new IOException ("unknown exec agent command " + code);
        }
    }

    /**
     * Times a fixed CPU loop once and compares it with the time it took on the reference machine.
     */
    static synchronized float getSystemSpeedFactor()
    {
        long start;
        long x;

        if (systemSpeedFactor == 0) {
            start = System.nanoTime();
            x = 0;
            for (int i = 0; i < 50000000; i++)
                x += (x ^ i) % 7;
            loopResult = x;
            systemSpeedFactor = REFERENCE_MILLIS / Math.max ((System.nanoTime() - start) / 1000000f, 1);
        }
        return systemSpeedFactor;
    }

    /**
     * Gives the job an id and a job directory under the working directory, and writes its program
     * there.
     */
    private static int addJob (ExecAgentJob _job) throws IOException
    {
        int jobId;
        File jobDirectory;

        synchronized (jobs) {
            do {
                jobId = ++lastJobId;
                jobDirectory = new File (workingDirectory, "job_" + jobId);
            } while (jobDirectory.exists());
            _job.create (jobId, jobDirectory);
            jobs.put (Integer.valueOf (jobId), _job);
        }
        Stdout.log ("job " + jobId + " transmitted: " + _job.getProgramFileName());
        return jobId;
    }

    private static ExecAgentJob getJob (int _jobId)
    {
        return (ExecAgentJob)jobs.get (Integer.valueOf (_jobId));
    }

    private static boolean deleteJob (int _jobId)
    {
        ExecAgentJob job = (ExecAgentJob)jobs.remove (Integer.valueOf (_jobId));
        return (job != null) && job.delete();
    }

    /**
     * Writes the count of the directory's entries and each entry. No directory: count 0.
     */
    private static void writeDirectory (DataOutputStream _dout, File _directory) throws IOException
    {
        File[] files = (_directory == null) ? null : _directory.listFiles();

        _dout.writeInt ((files == null) ? 0 : files.length);
        for (int i = 0; (files != null) && (i < files.length); i++)
            new ExecAgentJobFileItem (files[i]).writeObject (_dout);
    }

    /**
     * @return null when the job or the file does not exist
     */
    private static byte[] readJobFile (ExecAgentJob _job, String _fileName) throws IOException
    {
        File file;

        if ((_job == null) || (_fileName == null))
            return null;
        file = new File (_job.getJobDirectory(), _fileName);
        if (file.isFile() == false)
            return null;
        return Files.readAllBytes (file.toPath());
    }

    /**
     * @return null when the job or its result file does not exist (or can't be read)
     */
    private static PerformanceData readPerformanceData (int _jobId)
    {
        ExecAgentJob job = getJob (_jobId);

        if (job == null)
            return null;
        try {
            return PerformanceData.readFile (new File (job.getJobDirectory(), PerformanceData.RESULT_FILE_NAME));
        }
        catch (IOException _e) {
            Stdout.log (_e);
            return null;
        }
    }

    /**
     * Sends the command as one line to the data collector and returns all it answers until it
     * closes the connection; null when it can't be reached or does not answer in time.
     */
    private static byte[] dataCollectorCall (CollectorConnectDataItem _ccd, String _cmd)
    {
        OutputStream out;

        try (Socket collector = new Socket()) {
            collector.connect (new InetSocketAddress (_ccd.getHost(), _ccd.getPort()), collectorTimeoutMillis);
            collector.setSoTimeout (collectorTimeoutMillis);
            out = collector.getOutputStream();
            out.write ((_cmd + "\n").getBytes (StandardCharsets.UTF_8));
            out.flush();
            return collector.getInputStream().readAllBytes();
        }
        catch (IOException _e) {
            Stdout.log ("data collector call to " + _ccd.getHost() + ":" + _ccd.getPort() + " failed: " + _e);
            return null;
        }
    }
}
