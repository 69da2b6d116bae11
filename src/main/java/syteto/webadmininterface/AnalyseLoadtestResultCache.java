package syteto.webadmininterface;

import syteto.utils.PerformanceData;

import java.io.File;
import java.util.Hashtable;

/**
 * The load-test results of the web admin's result directory, each loaded once and then kept.
 */
public class AnalyseLoadtestResultCache
{
    private static Hashtable items = new Hashtable();

    /**
     * @param _key the result file's name in the result directory
     * @return null when there is no such file
     */
    public static synchronized AnalyseLoadtestResultCacheItem getItem (String _key) throws Exception
    {
        AnalyseLoadtestResultCacheItem item = (AnalyseLoadtestResultCacheItem) items.get (_key);
        // a plain file name only, no path
        if ((item == null) && new File (_key).getName().equals (_key) && !_key.equals ("..")) {
            PerformanceData performanceData = PerformanceData.readFile (new File (WebAdmin.getResultDirectory(), _key));
            if (performanceData != null) {
                item = new AnalyseLoadtestResultCacheItem (_key, performanceData);
                items.put (_key, item);
            }
        }
        return item;
    }
}
