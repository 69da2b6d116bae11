package syteto.webadmininterface;

import syteto.utils.PerformanceData;

/**
 * One load-test result of the cache.
 */
public class AnalyseLoadtestResultCacheItem
{
    private String fileName;
    private PerformanceData performanceData;

    AnalyseLoadtestResultCacheItem (String _fileName, PerformanceData _performanceData)
    {
        this.fileName = _fileName;
        this.performanceData = _performanceData;
    }

    public PerformanceData getPerformanceData()
    {
        return this.performanceData;
    }

    /**
     * @return the result file's name, without its directory
     */
    public String getShortUploadFilename()
    {
        return this.fileName;
    }
}
