package syteto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Vector;

/**
 * The results of a load-test program: its data records (pages and URLs) and the thread statistic.
 * Each change is written at once to RESULT_FILE_NAME in the working directory (Java serialization
 * of this object, written to a temp file and renamed), where the exec agent and the web admin read
 * it with readFile.
 * <p>A program creates it, adds its records, then from each user thread calls setThreadStep before
 * a step and addPassed or addFailed after it.
 */
public class PerformanceData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String RESULT_FILE_NAME = "PerformanceData.ser";

    private String infoText;
    private int parallelUsers;
    private long startDate;
    private long testDurationMillis;
    private Vector records = new Vector();
    private HashMap threadSteps = new HashMap();   // thread name -> Integer record index, -1 none

    public PerformanceData (String _infoText, int _parallelUsers)
    {
        this.infoText = _infoText;
        this.parallelUsers = _parallelUsers;
        this.startDate = System.currentTimeMillis();
    }

    /**
     * @return null when the file does not exist
     */
    public static PerformanceData readFile (File _file) throws IOException
    {
        if (!_file.exists())
            return null;
        try (ObjectInputStream oin = new ObjectInputStream (new FileInputStream (_file)))
        {
            return (PerformanceData) oin.readObject();
        }
        catch (ClassNotFoundException _e)
        {
            throw new IOException (_e);
        }
    }

    /**
     * Writes this object to RESULT_FILE_NAME in the working directory.
     */
    public synchronized void writeFile() throws IOException
    {
        this.testDurationMillis = System.currentTimeMillis() - this.startDate;
        File file = new File (RESULT_FILE_NAME);
        File tmpFile = new File (RESULT_FILE_NAME + ".tmp");
        try (ObjectOutputStream oout = new ObjectOutputStream (new FileOutputStream (tmpFile)))
        {
            oout.writeObject (this);
        }
        Files.move (tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * @param _dataType 0 page, 1 URL
     * @return the index of the new record
     */
    public synchronized int addRecord (int _dataType, String _infoText) throws IOException
    {
        this.records.addElement (new PerformanceDataRecord (_dataType, _infoText));
        writeFile();
        return this.records.size() - 1;
    }

    /**
     * The calling thread is now at the step of the record _recordIndex (-1: at none).
     */
    public synchronized void setThreadStep (int _recordIndex) throws IOException
    {
        this.threadSteps.put (Thread.currentThread().getName(), Integer.valueOf (_recordIndex));
        writeFile();
    }

    public synchronized void addPassed (int _recordIndex, long _timeMillis) throws IOException
    {
        ((PerformanceDataRecord) this.records.elementAt (_recordIndex)).addPassed (_timeMillis);
        writeFile();
    }

    /**
     * Adds a failed call with a failure info holding the state of this moment.
     * @param _failedUrl the executed URL, or null (e.g. for a page)
     */
    public synchronized void addFailed (int _recordIndex, HttpTestURL _failedUrl, String _errorText, LogVector _logVector) throws IOException
    {
        int n = this.records.size();
        int[] totalPassed = new int[n];
        int[] totalFailed = new int[n];
        long[] averageTime = new long[n];
        for (int i = 0; i < n; i++)
        {
            PerformanceDataRecord record = (PerformanceDataRecord) this.records.elementAt (i);
            totalPassed[i] = record.getPassedCount();
            totalFailed[i] = record.getFailedCount() + ((i == _recordIndex) ? 1 : 0);
            averageTime[i] = record.getAverageTime();
        }
        ((PerformanceDataRecord) this.records.elementAt (_recordIndex)).addFailed (new PerformanceDataRecordFailureInfo (_failedUrl, _errorText, _logVector, getUserThreadSteps(), getNoStepCount(), totalPassed, totalFailed, averageTime));
        writeFile();
    }

    public synchronized PerformanceDataRecord[] getPerformanceDataRecord()
    {
        PerformanceDataRecord[] result = new PerformanceDataRecord[this.records.size()];
        this.records.copyInto (result);
        return result;
    }

    /**
     * @return per record index the number of threads at that step
     */
    public synchronized int[] getUserThreadSteps()
    {
        int[] counts = new int[this.records.size()];
        for (Object step : this.threadSteps.values())
        {
            int ix = ((Integer) step).intValue();
            if (ix >= 0 && ix < counts.length)
                counts[ix]++;
        }
        return counts;
    }

    /**
     * @return the number of users not at any step
     */
    public synchronized int getNoStepCount()
    {
        int n = this.parallelUsers;
        for (int count : getUserThreadSteps())
            n -= count;
        return Math.max (n, 0);
    }

    public String getInfoText() { return this.infoText; }
    public long getStartDate() { return this.startDate; }
    public int getParallelUsers() { return this.parallelUsers; }
    public long getTestDurationMillis() { return this.testDurationMillis; }

    /**
     * @return false: this is the result of one program, not a collection of several exec agents'
     */
    public boolean isClusterDataCollection() { return false; }
}
