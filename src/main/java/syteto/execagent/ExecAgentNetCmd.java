/*
 * Gives each exec agent command one method that picks the transport from the connect data's
 * protocol. Protocol 1 opens a TCP socket to the agent's host and port and hands data streams on
 * it to the matching static ExecAgentCmd method; any other value hands a new ExecAgentHttpCall to
 * the matching static ExecAgentHttpCmd method. The socket lasts for only one command:
 * try-with-resources closes it after the delegate returns or throws. The connect data item is held
 * as given, and its protocol, host and port are read again on each call. Results and IOExceptions
 * of the delegates pass through unchanged.
 */
package syteto.execagent;

import syteto.collector.CollectorConnectDataItem;
import syteto.utils.PerformanceDataRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The commands of an exec agent, sent over a TCP connection (protocol 1, by ExecAgentCmd) or as an
 * HTTP or HTTPS POST (protocols 2 and 3, by ExecAgentHttpCmd with a new ExecAgentHttpCall each).
 * Each command uses a connection of its own.
 */
public class ExecAgentNetCmd
{
    /**
     * The only state; every command reads protocol, host and port from it.
     */
    private ExecAgentConnectDataItem connectDataItem = null;

    public ExecAgentNetCmd (ExecAgentConnectDataItem _connectDataItem)
    {
        this.connectDataItem = _connectDataItem;
    }

    /**
     * Only the value 1 means TCP, so 2, 3 and any other number take the HTTP path.
     */
    private boolean isHttp()
    {
        return this.connectDataItem.getProtocol() != 1;
    }

    /**
     * A call object is made for each command and is never reused between commands.
     */
    private ExecAgentHttpCall newCall()
    {
        return new ExecAgentHttpCall (this.connectDataItem);
    }

    /**
     * Connects right away; an unreachable host or a refused port throws IOException here, before
     * any command bytes are written.
     */
    private Socket connect() throws IOException
    {
        return new Socket (this.connectDataItem.getAgentHost(), this.connectDataItem.getAgentPort());
    }

    /**
     * Each command wraps the socket streams anew; the wrappers are not kept, and closing the
     * socket in the caller ends them.
     */
    private static DataOutputStream dout (Socket _sock) throws IOException
    {
        return new DataOutputStream (new BufferedOutputStream (_sock.getOutputStream()));
    }

    /**
     * The reading side of the same socket, buffered like the writing side.
     */
    private static DataInputStream din (Socket _sock) throws IOException
    {
        return new DataInputStream (new BufferedInputStream (_sock.getInputStream()));
    }

    public long getSystemTime() throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getSystemTime (newCall());
        // The socket is a try-with-resources resource, so it is closed even when the reply cannot
        // be read and the exception moves on to the caller.
        try (Socket sock = connect()) {
            return ExecAgentCmd.getSystemTime (dout (sock), din (sock));
        }
    }

    public float getSystemSpeedFactor() throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getSystemSpeedFactor (newCall());
        try (Socket sock = connect()) {
            return ExecAgentCmd.getSystemSpeedFactor (dout (sock), din (sock));
        }
    }

    public String getOsType() throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getOsType (newCall());
        try (Socket sock = connect()) {
            return ExecAgentCmd.getOsType (dout (sock), din (sock));
        }
    }

    /**
     * The job goes to the agent in one request; the returned number is what the delegate reads
     * back, and the methods below take a job id.
     */
    public int transmitJobRequest (ExecAgentJob _eaj) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.transmitJobRequest (newCall(), _eaj);
        try (Socket sock = connect()) {
            return ExecAgentCmd.transmitJobRequest (dout (sock), din (sock), _eaj);
        }
    }

    /**
     * @return null when the job has been started, else the agent's error lines
     */
    public String[] startJob (int _jobId) throws IOException
    {
        // Both transports share one contract, a null array for success, so callers need not know
        // which transport ran.
        if (isHttp())
            return ExecAgentHttpCmd.startJob (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.startJob (dout (sock), din (sock), _jobId);
        }
    }

    public String getJobDirectory (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getJobDirectory (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getJobDirectory (dout (sock), din (sock), _jobId);
        }
    }

    /**
     * @return a status of ExecAgentJob, -1 for an unknown job id
     */
    public int getJobStatus (int _jobId) throws IOException
    {
        // On both paths -1 marks an unknown id, so it must be checked before the value is used as
        // a job status.
        if (isHttp())
            return ExecAgentHttpCmd.getJobStatus (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getJobStatus (dout (sock), din (sock), _jobId);
        }
    }

    public ExecAgentJobFileItem[] getJobDirectoryLookup (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getJobDirectoryLookup (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getJobDirectoryLookup (dout (sock), din (sock), _jobId);
        }
    }

    /**
     * @return the file's bytes, null when the job or the file does not exist
     */
    public byte[] acquireJobFile (int _jobId, String _jobFileName) throws IOException
    {
        // A null result cannot tell a missing job from a missing file; a file that exists but is
        // empty is a different case from null.
        if (isHttp())
            return ExecAgentHttpCmd.acquireJobFile (newCall(), _jobId, _jobFileName);
        try (Socket sock = connect()) {
            return ExecAgentCmd.acquireJobFile (dout (sock), din (sock), _jobId, _jobFileName);
        }
    }

    public ExecAgentPerformanceData getJobPerformanceSnapshot (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getJobPerformanceSnapshot (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getJobPerformanceSnapshot (dout (sock), din (sock), _jobId);
        }
    }

    public PerformanceDataRecord[] getJobPerformanceDataRecords (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getJobPerformanceDataRecords (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getJobPerformanceDataRecords (dout (sock), din (sock), _jobId);
        }
    }

    public int[] getUserThreadStepSnapshot (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getUserThreadStepSnapshot (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getUserThreadStepSnapshot (dout (sock), din (sock), _jobId);
        }
    }

    /**
     * The index range goes to the delegate unchanged; its bounds are not checked here.
     */
    public PerformanceDataRecord[] getSelectedDataRecords (int _jobId, int _fromIndex, int _toIndex) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getSelectedDataRecords (newCall(), _jobId, _fromIndex, _toIndex);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getSelectedDataRecords (dout (sock), din (sock), _jobId, _fromIndex, _toIndex);
        }
    }

    public boolean abortRunningJob (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.abortRunningJob (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.abortRunningJob (dout (sock), din (sock), _jobId);
        }
    }

    public ExecAgentJobFileItem[] getWorkingDirectoryLookup() throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getWorkingDirectoryLookup (newCall());
        try (Socket sock = connect()) {
            return ExecAgentCmd.getWorkingDirectoryLookup (dout (sock), din (sock));
        }
    }

    public ExecAgentJob getJobInput (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.getJobInput (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.getJobInput (dout (sock), din (sock), _jobId);
        }
    }

    public boolean deleteJob (int _jobId) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.deleteJob (newCall(), _jobId);
        try (Socket sock = connect()) {
            return ExecAgentCmd.deleteJob (dout (sock), din (sock), _jobId);
        }
    }

    /**
     * All ids go in one command over one connection, not in one connection per id.
     */
    public boolean deleteJobs (int[] _idList) throws IOException
    {
        if (isHttp())
            return ExecAgentHttpCmd.deleteJobs (newCall(), _idList);
        try (Socket sock = connect()) {
            return ExecAgentCmd.deleteJobs (dout (sock), din (sock), _idList);
        }
    }

    /**
     * @return the data collector's reply to the command, null when it did not answer
     */
    public String execDataCollectorCall (CollectorConnectDataItem _ccd, String _cmd) throws IOException
    {
        // The collector's connect data and command are sent to the agent; the agent's connection
        // is the only one this class opens.
        if (isHttp())
            return ExecAgentHttpCmd.execDataCollectorCall (newCall(), _ccd, _cmd);
        try (Socket sock = connect()) {
            return ExecAgentCmd.execDataCollectorCall (dout (sock), din (sock), _ccd, _cmd);
        }
    }
}
