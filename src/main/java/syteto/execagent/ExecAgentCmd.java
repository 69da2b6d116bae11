/*
 * Client-side calls for the exec agent protocol, matching the codes handled by
 * ExecAgentClientThread.dispatch. The class keeps no state: every method works only on the streams
 * it is given. Replies carry no command tag, so each call must finish reading its reply before the
 * next command goes over the same stream pair. Otherwise replies would be matched to the wrong
 * command.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.PerformanceDataRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The exec agent commands over the streams of a TCP connection to the agent (protocol 1). Each
 * writes the int code and its arguments, flushes, then reads the reply in the order the agent
 * writes it (the same encoding as the subclass ExecAgentHttpCmd uses over HTTP).
 */
class ExecAgentCmd
{
    static long getSystemTime (DataOutputStream _dout, DataInputStream _din) throws IOException
    {
        _dout.writeInt (-3);
        _dout.flush();
        return _din.readLong();
    }

    static float getSystemSpeedFactor (DataOutputStream _dout, DataInputStream _din) throws IOException
    {
        _dout.writeInt (-2);
        _dout.flush();
        return _din.readFloat();
    }

    static String getOsType (DataOutputStream _dout, DataInputStream _din) throws IOException
    {
        _dout.writeInt (0);
        _dout.flush();
        return ObjectTransfer.readObjectString (_din);
    }

    static int transmitJobRequest (DataOutputStream _dout, DataInputStream _din, ExecAgentJob _eaj) throws IOException
    {
        int jobId;

        // The whole job (program file name, program bytes and arguments) follows code 1 before the
        // flush, so the agent can read it in one go. The returned id is also stored in _eaj, so
        // the caller's object then carries the agent's job id.
        _dout.writeInt (1);
        _eaj.transmitJobRequest (_dout);
        _dout.flush();
        jobId = _din.readInt();
        _eaj.setJobId (jobId);
        return jobId;
    }

    static String[] startJob (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        writeCommand (_dout, 2, _jobId);
        return ObjectTransfer.readObjectStringArray (_din);
    }

    static String getJobDirectory (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        writeCommand (_dout, 3, _jobId);
        return ObjectTransfer.readObjectString (_din);
    }

    static int getJobStatus (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        // Gives -1 for a job id the agent does not know, and otherwise one of ExecAgentJob's
        // STATUS_ values, 0 to 3.
        writeCommand (_dout, 4, _jobId);
        return _din.readInt();
    }

    static ExecAgentJobFileItem[] getJobDirectoryLookup (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        writeCommand (_dout, 5, _jobId);
        return readFileItems (_din);
    }

    static byte[] acquireJobFile (DataOutputStream _dout, DataInputStream _din, int _jobId, String _jobFileName) throws IOException
    {
        _dout.writeInt (6);
        _dout.writeInt (_jobId);
        ObjectTransfer.writeObjectString (_dout, _jobFileName);
        _dout.flush();
        return ObjectTransfer.readObjectByteArray (_din);
    }

    static ExecAgentPerformanceData getJobPerformanceSnapshot (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        ExecAgentPerformanceData executionPerformanceData;

        writeCommand (_dout, 7, _jobId);
        // A false flag means the job is unknown or its result file could not be read; in that case
        // nothing else follows on the stream.
        if (_din.readBoolean() == false)
            return null;
        executionPerformanceData = new ExecAgentPerformanceData();
        executionPerformanceData.readObject (_din);
        return executionPerformanceData;
    }

    static PerformanceDataRecord[] getJobPerformanceDataRecords (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        writeCommand (_dout, 14, _jobId);
        if (_din.readBoolean() == false)
            return null;
        // The agent sends a record count and then the records without failure details, so they
        // must be read with false here too. Otherwise the stream would get out of step.
        return readRecords (_din, _din.readInt(), false);
    }

    static int[] getUserThreadStepSnapshot (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        int[] userThreadStepList;

        writeCommand (_dout, 15, _jobId);
        if (_din.readBoolean() == false)
            return null;
        // The array is sized from the count that the agent sends just before the steps.
        userThreadStepList = new int[_din.readInt()];
        for (int i = 0; i < userThreadStepList.length; i++)
            userThreadStepList[i] = _din.readInt();
        return userThreadStepList;
    }

    /**
     * Both indexes are inclusive.
     */
    static PerformanceDataRecord[] getSelectedDataRecords (DataOutputStream _dout, DataInputStream _din, int _jobId, int _fromIndex, int _toIndex) throws IOException
    {
        _dout.writeInt (16);
        _dout.writeInt (_jobId);
        _dout.writeInt (_fromIndex);
        _dout.writeInt (_toIndex);
        _dout.flush();
        // The agent answers false unless 0 <= from <= to < record count.
        if (_din.readBoolean() == false)
            return null;
        // No count is sent, so it is derived here: from 2 to 5 gives 5 - 2 + 1 = 4 records. These
        // records do carry failure details.
        return readRecords (_din, _toIndex - _fromIndex + 1, true);
    }

    static boolean abortRunningJob (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        writeCommand (_dout, 8, _jobId);
        // False when the job is unknown or not running.
        return _din.readBoolean();
    }

    static ExecAgentJobFileItem[] getWorkingDirectoryLookup (DataOutputStream _dout, DataInputStream _din) throws IOException
    {
        _dout.writeInt (10);
        _dout.flush();
        return readFileItems (_din);
    }

    static ExecAgentJob getJobInput (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        ExecAgentJob eaj;

        writeCommand (_dout, 11, _jobId);
        // After true, the job arrives in the form transmitJobRequest writes. The returned job
        // keeps jobId -1 and has no job directory set.
        if (_din.readBoolean() == false)
            return null;
        eaj = new ExecAgentJob();
        eaj.readObject (_din);
        return eaj;
    }

    static boolean deleteJob (DataOutputStream _dout, DataInputStream _din, int _jobId) throws IOException
    {
        writeCommand (_dout, 12, _jobId);
        // The agent drops the id from its table even when removing the job directory fails, and
        // then answers false.
        return _din.readBoolean();
    }

    static boolean deleteJobs (DataOutputStream _dout, DataInputStream _din, int[] _idList) throws IOException
    {
        _dout.writeInt (13);
        _dout.writeInt (_idList.length);
        for (int i = 0; i < _idList.length; i++)
            _dout.writeInt (_idList[i]);
        _dout.flush();
        // True only if every id was deleted. The agent still tries the remaining ids after one of
        // them fails.
        return _din.readBoolean();
    }

    static String execDataCollectorCall (DataOutputStream _dout, DataInputStream _din, CollectorConnectDataItem _ccd, String _cmd) throws IOException
    {
        byte[] buf;

        _dout.writeInt (20);
        _ccd.writeObject (_dout);
        ObjectTransfer.writeObjectString (_dout, _cmd);
        _dout.flush();
        // Null when the collector could not be reached or did not answer within the agent's
        // timeout. Otherwise it holds all bytes the collector sent before it closed the
        // connection.
        buf = ObjectTransfer.readObjectByteArray (_din);
        if (buf == null)
            return null;
        // Decoded with the platform default charset.
        return new String (buf);
    }

    /**
     * Writes a command that takes only the job id.
     */
    private static void writeCommand (DataOutputStream _dout, int _code, int _jobId) throws IOException
    {
        // The flush makes sure the agent has the whole command before the caller blocks reading
        // the reply.
        _dout.writeInt (_code);
        _dout.writeInt (_jobId);
        _dout.flush();
    }

    private static ExecAgentJobFileItem[] readFileItems (DataInputStream _din) throws IOException
    {
        // A count of 0, for an unknown job or a directory that can't be listed, gives an empty
        // array rather than null.
        ExecAgentJobFileItem[] result = new ExecAgentJobFileItem[_din.readInt()];

        for (int i = 0; i < result.length; i++) {
            result[i] = new ExecAgentJobFileItem();
            result[i].readObject (_din);
        }
        return result;
    }

    private static PerformanceDataRecord[] readRecords (DataInputStream _din, int _n, boolean _withFailureDetails) throws IOException
    {
        PerformanceDataRecord[] records = new PerformanceDataRecord[_n];

        for (int i = 0; i < _n; i++) {
            records[i] = new PerformanceDataRecord();
            // The format string must be the same one the agent writes records with, "V4.0-K", or
            // the fields won't line up.
            records[i].readObject (_din, _withFailureDetails, "V4.0-K");
        }
        return records;
    }
}
