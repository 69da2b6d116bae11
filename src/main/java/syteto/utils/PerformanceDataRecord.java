package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/**
 * The results of one page (data type 0) or one URL (data type 1) of a load test: passed and
 * failed calls, the time of the passed calls, and a failure info for each failed call.
 */
public class PerformanceDataRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int dataType = -1;
    private String infoText;
    private int passed;
    private int failed;
    private long passedTimeSum;
    private Vector failureInfos = new Vector();

    /**
     * An empty record, to be filled by readObject.
     */
    public PerformanceDataRecord()
    {
    }

    /**
     * @param _dataType 0 page, 1 URL
     */
    public PerformanceDataRecord (int _dataType, String _infoText)
    {
        this.dataType = _dataType;
        this.infoText = _infoText;
    }

    /** @return 0 page, 1 URL, -1 none */
    public int getDataType() { return this.dataType; }
    public String getInfoText() { return this.infoText; }
    public int getPassedCount() { return this.passed; }
    public int getFailedCount() { return this.failed; }

    /** @return the average time of the passed calls in milliseconds, -1 when none passed */
    public long getAverageTime()
    {
        return (this.passed == 0) ? -1 : this.passedTimeSum / this.passed;
    }

    public PerformanceDataRecordFailureInfo[] getFailureInfo()
    {
        PerformanceDataRecordFailureInfo[] result = new PerformanceDataRecordFailureInfo[this.failureInfos.size()];
        this.failureInfos.copyInto (result);
        return result;
    }

    /** @return the URL whose call failed, null when the failure has none (e.g. a page) */
    public HttpTestURL getFailedUrl (PerformanceDataRecordFailureInfo _failureInfo)
    {
        return _failureInfo.failedUrl;
    }

    void addPassed (long _timeMillis)
    {
        this.passed++;
        this.passedTimeSum += _timeMillis;
    }

    void addFailed (PerformanceDataRecordFailureInfo _failureInfo)
    {
        this.failed++;
        this.failureInfos.addElement (_failureInfo);
    }

    /**
     * Writes the format tag, the record and, when _withFailureDetails, the failure infos with
     * their failed URLs (Java serialization).
     */
    public void writeObject (DataOutputStream _dout, boolean _withFailureDetails, String _formatTag) throws IOException
    {
        ObjectTransfer.writeObjectString (_dout, _formatTag);
        _dout.writeInt (this.dataType);
        ObjectTransfer.writeObjectString (_dout, this.infoText);
        _dout.writeInt (this.passed);
        _dout.writeInt (this.failed);
        _dout.writeLong (this.passedTimeSum);
        if (_withFailureDetails)
        {
            _dout.writeInt (this.failureInfos.size());
            for (int i = 0; i < this.failureInfos.size(); i++)
                ObjectTransfer.writeObjectSerialized (_dout, this.failureInfos.elementAt (i));
        }
    }

    /**
     * Reads what writeObject wrote with the same flag.
     * @throws IOException also when the stream's format tag is not _formatTag
     */
    public void readObject (DataInputStream _din, boolean _withFailureDetails, String _formatTag) throws IOException
    {
        String tag = ObjectTransfer.readObjectString (_din);
        if (!_formatTag.equals (tag))
            throw new IOException ("performance data record format " + tag + ", expected " + _formatTag);
        this.dataType = _din.readInt();
        this.infoText = ObjectTransfer.readObjectString (_din);
        this.passed = _din.readInt();
        this.failed = _din.readInt();
        this.passedTimeSum = _din.readLong();
        this.failureInfos = new Vector();
        if (_withFailureDetails)
        {
            int n = _din.readInt();
            for (int i = 0; i < n; i++)
                this.failureInfos.addElement (ObjectTransfer.readObjectSerialized (_din));
        }
    }
}
