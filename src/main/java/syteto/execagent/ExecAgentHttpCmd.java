/*
 * Each helper performs one agent command over a fresh ExecAgentHttpCall. It writes an int command
 * code and its arguments into getDout(), calls execute() once, and decodes the typed reply from
 * getDin(). The reply must be read in the same order and with the same types the agent writes
 * them, or the stream falls out of step. Several replies begin with a boolean that says whether
 * the job has data; when it is false the helper returns null without reading further.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.PerformanceDataRecord;

import java.io.IOException;

/**
 * The subclass ExecAgentHttpCmd just processes network commands as defined in the
 * superclass ExecAgentCmd, but it takes a ExecAgentHttpCall as the underlying
 * transport mechanism.
 */
class ExecAgentHttpCmd extends ExecAgentCmd
{
    /**
     * Command -3; the reply is a single long holding the agent's system time.
     */
    static long getSystemTime (ExecAgentHttpCall _call) throws IOException
    {
        _call.getDout().writeInt (-3);   // acquire agent system time
        _call.execute();
        return _call.getDin().readLong();
    }

    /**
     * Command -2; the reply is a single float with the agent's speed factor.
     */
    static float getSystemSpeedFactor (ExecAgentHttpCall _call) throws IOException
    {
        _call.getDout().writeInt (-2);   // acquire agent system speed factor
        _call.execute();
        return _call.getDin().readFloat();
    }

    /**
     * Command 0; the reply is one string read through ObjectTransfer.
     */
    static String getOsType (ExecAgentHttpCall _call) throws IOException
    {
        _call.getDout().writeInt (0);   // get os type
        _call.execute();
        return ObjectTransfer.readObjectString (_call.getDin());
    }

    /**
     * Command 1; the job serializes itself after the code, and the id the agent assigns is both
     * stored in the job and returned.
     */
    static int transmitJobRequest (ExecAgentHttpCall _call, ExecAgentJob _eaj) throws IOException
    {
        int jobId;

        _call.getDout().writeInt (1);   // transmit job
        _eaj.transmitJobRequest (_call.getDout());
        _call.execute();
        jobId = _call.getDin().readInt();
        _eaj.setJobId (jobId);
        return jobId;
    }

    /**
     * Command 2 with the job id; the reply is a string array read through ObjectTransfer.
     */
    static String[] startJob (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        _call.getDout().writeInt (2);   // start job
        _call.getDout().writeInt (_jobId);
        _call.execute();
        return ObjectTransfer.readObjectStringArray (_call.getDin());
    }

    /**
     * Command 3 with the job id; the reply is the job directory as one string.
     */
    static String getJobDirectory (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        _call.getDout().writeInt (3);   // get job directory
        _call.getDout().writeInt (_jobId);
        _call.execute();
        return ObjectTransfer.readObjectString (_call.getDin());
    }

    /**
     * Command 4 with the job id; the reply is an int status code.
     */
    static int getJobStatus (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        _call.getDout().writeInt (4);   // get job status
        _call.getDout().writeInt (_jobId);
        _call.execute();
        return _call.getDin().readInt();
    }

    /**
     * Command 5 with the job id; the reply is a count followed by that many file items, and the
     * count alone sets the array size.
     */
    static ExecAgentJobFileItem[] getJobDirectoryLookup (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        int n;
        int i;
        ExecAgentJobFileItem[] result;

        _call.getDout().writeInt (5);   // job directory lookup
        _call.getDout().writeInt (_jobId);
        _call.execute();
        n = _call.getDin().readInt();
        result = new ExecAgentJobFileItem[n];
        for (i = 0; i < n; i++)
        {
            result[i] = new ExecAgentJobFileItem();
            result[i].readObject (_call.getDin());
        }
        return result;
    }

    /**
     * Command 6 sends the job id and then the file name as an ObjectTransfer string; the file
     * contents come back as one byte array.
     */
    static byte[] acquireJobFile (ExecAgentHttpCall _call, int _jobId, String _jobFileName) throws IOException
    {
        _call.getDout().writeInt (6);   // acquire job file
        _call.getDout().writeInt (_jobId);
        ObjectTransfer.writeObjectString (_call.getDout(), _jobFileName);
        _call.execute();
        return ObjectTransfer.readObjectByteArray (_call.getDin());
    }

    /**
     * Command 7; after a true flag the reply carries one ExecAgentPerformanceData object.
     */
    static ExecAgentPerformanceData getJobPerformanceSnapshot (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        ExecAgentPerformanceData executionPerformanceData;

        _call.getDout().writeInt (7);   // job performance snapshot
        _call.getDout().writeInt (_jobId);
        _call.execute();

        if (_call.getDin().readBoolean() == false)
        {
            // no exec agent data for job available
            return null;
        }

        // read performance snapshot object
        executionPerformanceData = new ExecAgentPerformanceData();
        executionPerformanceData.readObject (_call.getDin());
        return executionPerformanceData;
    }

    /**
     * Command 14; after a true flag come a count and that many records, each read with false and
     * the "V4.0-K" tag.
     */
    static PerformanceDataRecord[] getJobPerformanceDataRecords (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        int n;
        int i;
        PerformanceDataRecord records[];

        _call.getDout().writeInt (14);   // job performance data records
        _call.getDout().writeInt (_jobId);
        _call.execute();

        if (_call.getDin().readBoolean() == false)
        {
            // no exec agent data for job available
            return null;
        }

        // read performance data records
        n = _call.getDin().readInt();
        records = new PerformanceDataRecord[n];
        for (i = 0; i < n; i++)
        {
            records[i] = new PerformanceDataRecord();
            records[i].readObject (_call.getDin(), false, "V4.0-K");
        }
        return records;
    }

    /**
     * Command 15; after a true flag come a count and that many ints, one step value each.
     */
    static int[] getUserThreadStepSnapshot (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        int n;
        int userThreadStepList[];

        _call.getDout().writeInt (15);   // user thread steps
        _call.getDout().writeInt (_jobId);
        _call.execute();

        if (_call.getDin().readBoolean() == false)
        {
            // no exec agent data for job available
            return null;
        }

        // read step list
        n = _call.getDin().readInt();
        userThreadStepList = new int[n];
        for (int i = 0; i < n; i++)
            userThreadStepList[i] = _call.getDin().readInt();

        return userThreadStepList;
    }

    /**
     * Command 16 asks for an inclusive index range, and the reply carries no count: the array size
     * comes from the arguments, e.g. indexes 5 to 9 read five records.
     */
    static PerformanceDataRecord[] getSelectedDataRecords (ExecAgentHttpCall _call, int _jobId, int _fromIndex, int _toIndex) throws IOException
    {
        int i;
        PerformanceDataRecord records[];

        _call.getDout().writeInt (16);   // selected performance data records
        _call.getDout().writeInt (_jobId);
        _call.getDout().writeInt (_fromIndex);
        _call.getDout().writeInt (_toIndex);
        _call.execute();

        if (_call.getDin().readBoolean() == false)
        {
            // no exec agent data for job available
            return null;
        }

        // read performance data records
        records = new PerformanceDataRecord[_toIndex - _fromIndex + 1];
        // Slot i - _fromIndex holds record i, so slot 0 holds the record at _fromIndex; each is
        // read with true and the "V4.0-K" tag.
        for (i = _fromIndex; i <= _toIndex; i++)
        {
            records[i - _fromIndex] = new PerformanceDataRecord();
            records[i - _fromIndex].readObject (_call.getDin(), true, "V4.0-K");
        }
        return records;
    }

    /**
     * Command 8 with the job id; the reply is one boolean from the agent.
     */
    static boolean abortRunningJob (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        _call.getDout().writeInt (8);   // abort running job
        _call.getDout().writeInt (_jobId);
        _call.execute();
        return _call.getDin().readBoolean();
    }

    /**
     * Command 10 takes no job id; the reply is a count followed by that many file items.
     */
    static ExecAgentJobFileItem[] getWorkingDirectoryLookup (ExecAgentHttpCall _call) throws IOException
    {
        int n;
        int i;
        ExecAgentJobFileItem[] result;

        _call.getDout().writeInt (10);   // working directory lookup
        _call.execute();
        n = _call.getDin().readInt();
        result = new ExecAgentJobFileItem[n];
        for (i = 0; i < n; i++)
        {
            result[i] = new ExecAgentJobFileItem();  // we just used the ExecAgentJobFileItem as minimal directory entry detail here
            result[i].readObject (_call.getDin());
        }
        return result;
    }

    /**
     * Command 11; after a true flag the reply carries the job as an ExecAgentJob.
     */
    static ExecAgentJob getJobInput (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        ExecAgentJob eaj;

        _call.getDout().writeInt (11);   // get job input
        _call.getDout().writeInt (_jobId);
        _call.execute();

        if (_call.getDin().readBoolean() == false)
        {
            // no exec agent data for job available
            return null;
        }
        eaj = new ExecAgentJob();
        eaj.readObject (_call.getDin());
        return eaj;
    }

    /**
     * Command 12 with the job id; the reply is one boolean from the agent.
     */
    static boolean deleteJob (ExecAgentHttpCall _call, int _jobId) throws IOException
    {
        _call.getDout().writeInt (12);   // delete job
        _call.getDout().writeInt (_jobId);
        _call.execute();
        return _call.getDin().readBoolean();
    }

    /**
     * Command 13 sends the id count and then each id, so an empty array sends only 0.
     */
    static boolean deleteJobs (ExecAgentHttpCall _call, int[] _idList) throws IOException
    {
        _call.getDout().writeInt (13);   // delete jobs
        _call.getDout().writeInt (_idList.length);

        for (int i = 0; i < _idList.length; i++)
        {
            _call.getDout().writeInt (_idList[i]);
        }
        _call.execute();

        return _call.getDin().readBoolean();
    }

    /**
     * Command 20 sends the collector connect data and then the command string; the reply is one
     * byte array.
     */
    static String execDataCollectorCall (ExecAgentHttpCall _call, CollectorConnectDataItem _ccd, String _cmd) throws IOException
    {
        byte[] buf;

        _call.getDout().writeInt (20);   // data collector call
        _ccd.writeObject (_call.getDout());
        ObjectTransfer.writeObjectString (_call.getDout(), _cmd);

        _call.execute();

        // retrieve result data
        buf = ObjectTransfer.readObjectByteArray (_call.getDin());
        // A null byte array gives null; otherwise the bytes are decoded with the platform default
        // charset, since new String(byte[]) names none.
        if (buf == null)
            return null;
        return new String (buf);
    }
}
