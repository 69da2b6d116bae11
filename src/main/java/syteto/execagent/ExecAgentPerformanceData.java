package syteto.execagent;

import syteto.utils.PerformanceData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The performance snapshot of an exec agent job, as the agent sends it (command 7).
 */
public class ExecAgentPerformanceData
{
    private long testStartDate = -1;

    /**
     * The empty snapshot (no test start date: -1), to be filled by readObject.
     */
    public ExecAgentPerformanceData()
    {
    }

    public ExecAgentPerformanceData (PerformanceData _performanceData)
    {
        this.testStartDate = _performanceData.getStartDate();
    }

    public void writeObject (DataOutputStream _dout) throws IOException
    {
        _dout.writeLong (this.testStartDate);
    }

    public void readObject (DataInputStream _din) throws IOException
    {
        this.testStartDate = _din.readLong();
    }

    /** @return the millis of the test start, -1 when none */
    public long getTestStartDate() { return this.testStartDate; }
}
