package syteto.webadmininterface;

import syteto.utils.PerformanceData;

import java.io.File;
import java.io.IOException;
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
    public static synchronized AnalyseLoadtestResultCacheItem getItem (String _key) throws IOException
    {
        AnalyseLoadtestResultCacheItem item = (AnalyseLoadtestResultCacheItem) items.get (_key);
        File file = new File (WebAdmin.getResultDirectory(), _key);
        // a plain file name only, no path
        if ((item == null) && new File (_key).getName().equals (_key) && file.isFile()) {
            item = new AnalyseLoadtestResultCacheItem (_key, PerformanceData.readFile (file));
            items.put (_key, item);
        }
        return item;
    }
}
