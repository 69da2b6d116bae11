package syteto.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * One failed call of a load test: when and on which thread it failed, the error text, the log,
 * the failed URL, and the thread statistic and totals per data record at that moment.
 */
public class PerformanceDataRecordFailureInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Date failureDate;
    private String failureThreadName;
    private String errorText;
    private LogVector logVector;
    private int[] threadStepCounts;
    private int noStepCount;
    private int[] totalPassed;
    private int[] totalFailed;
    private long[] averageTime;
    HttpTestURL failedUrl;

    /**
     * @param _threadStepCounts per data record index the number of threads at that step
     * @param _totalPassed, _totalFailed, _averageTime per data record index (time -1: none)
     */
    PerformanceDataRecordFailureInfo (HttpTestURL _failedUrl, String _errorText, LogVector _logVector, int[] _threadStepCounts, int _noStepCount, int[] _totalPassed, int[] _totalFailed, long[] _averageTime)
    {
        this.failureDate = new Date();
        this.failureThreadName = Thread.currentThread().getName();
        this.failedUrl = _failedUrl;
        this.errorText = _errorText;
        this.logVector = _logVector;
        this.threadStepCounts = _threadStepCounts;
        this.noStepCount = _noStepCount;
        this.totalPassed = _totalPassed;
        this.totalFailed = _totalFailed;
        this.averageTime = _averageTime;
    }

    public Date getFailureDate() { return this.failureDate; }
    public String getFailureThreadName() { return this.failureThreadName; }
    public String getErrorText() { return this.errorText; }
    public LogVector getLogVector() { return this.logVector; }
    public int[] getThreadStepCounts() { return this.threadStepCounts; }
    public int getNoStepCount() { return this.noStepCount; }
    public int[] getTotalPassed() { return this.totalPassed; }
    public int[] getTotalFailed() { return this.totalFailed; }
    public long[] getAverageTime() { return this.averageTime; }

    /**
     * Only a collection of the results of several exec agents names the agent; a program's own
     * result has none (see PerformanceData.isClusterDataCollection()).
     */
    public String getExecAgentDescription() { return null; }
    public String getExecAgentIpAddress() { return null; }
}
