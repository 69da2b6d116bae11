/*
 * Round-trips a PerformanceDataRecord through writeObject and readObject over in-memory data
 * streams and checks what comes back. The record has two passed times and one failure with
 * details, and it is always written under the tag "V4.0-K". It is then read with or without
 * failure details, or under another tag, in which case reading must throw IOException. An int
 * written after the record checks that reading takes exactly the bytes that writing produced.
 */
package syteto.utils;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

/** The record's wire format: the failure details flag and the format tag. */
public class PerformanceDataRecordTest
{
    /**
     * The same failure details flag is used on both sides, while only the read tag varies, so a
     * differing _readTag gives the mismatch case.
     */
    private static PerformanceDataRecord roundTrip (PerformanceDataRecord _record, boolean _withFailureDetails, String _readTag) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream (bout);
        _record.writeObject (dout, _withFailureDetails, "V4.0-K");
        dout.writeInt (4711);   // what follows must still be in place
        DataInputStream din = new DataInputStream (new ByteArrayInputStream (bout.toByteArray()));
        PerformanceDataRecord result = new PerformanceDataRecord();
        result.readObject (din, _withFailureDetails, _readTag);
        // If readObject took too few or too many bytes, this int would not read back as 4711.
        assertEquals (4711, din.readInt());
        return result;
    }

    private static PerformanceDataRecord failedRecord()
    {
        PerformanceDataRecord record = new PerformanceDataRecord (1, "http://localhost/a");
        record.addPassed (10);
        record.addPassed (30);
        LogVector log = new LogVector();
        log.log ("connect failed");
        // One failure whose log holds the single line "connect failed"; the 2 given here is what
        // getNoStepCount must return after the round trip.
        record.addFailed (new PerformanceDataRecordFailureInfo (null, "no connection", log, new int[] {1}, 2, new int[] {2}, new int[] {1}, new long[] {20}));
        return record;
    }

    @Test
    public void withFailureDetails() throws IOException
    {
        PerformanceDataRecord r = roundTrip (failedRecord(), true, "V4.0-K");
        assertEquals (1, r.getDataType());
        assertEquals ("http://localhost/a", r.getInfoText());
        assertEquals (2, r.getPassedCount());
        assertEquals (1, r.getFailedCount());
        // The average of the two passed times: (10 + 30) / 2 = 20.
        assertEquals (20, r.getAverageTime());
        PerformanceDataRecordFailureInfo fi = r.getFailureInfo()[0];
        assertEquals ("no connection", fi.getErrorText());
        assertEquals ("connect failed", fi.getLogVector().getLog().elementAt (0));
        assertEquals (2, fi.getNoStepCount());
    }

    @Test
    public void withoutFailureDetails() throws IOException
    {
        PerformanceDataRecord r = roundTrip (failedRecord(), false, "V4.0-K");
        assertEquals (1, r.getFailedCount());
        // Without details the failed count still survives, but the failure info array comes back
        // empty.
        assertEquals (0, r.getFailureInfo().length);
    }

    @Test (expected = IOException.class)
    public void tagMismatch() throws IOException
    {
        // A record written as "V4.0-K" and read as "V3.9" must fail with IOException.
        roundTrip (failedRecord(), true, "V3.9");
    }
}
