/*
 * Serves one job file from a remote exec agent to the web admin browser. Request parameters choose
 * the agent, the job and the file name. The file bytes come from ExecAgentNetCmd.acquireJobFile
 * and become the response body. The headers either force a download under a sanitized file name or
 * show the file inline with a MIME type looked up from its name. In both cases caching is
 * disabled.
 */
package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.webadmininterface.PopupDirectoryNavigatorMime;
import syteto.webadmininterface.WebAdmin;

public class ExecAgentDownloadJobFileWeblet implements HttpdWebletInterface
{
    public void execute (HttpRequest _req, HttpResponse _res, HttpdProperties _headers) throws Exception
    {
        long execAgentId;
        int jobId;
        String executionFileName;
        boolean doDownload;
        ExecAgentConnectDataItem connectDataItem;
        String downloadFileName;
        String h;

        // decode parameters
        execAgentId = -1;
        // A missing execAgentId stays -1 and is still passed to getDataItem; a non-numeric value
        // makes Long.valueOf throw out of execute.
        h = _req.getParameter ("execAgentId");
        if (h != null)
            execAgentId = Long.valueOf(h).longValue();
        jobId = _req.getParameterAsInt ("jobId");
        executionFileName = _req.getParameter ("fileName");
        // Only download=1 forces a save dialog; any other value, or none, shows the file inline.
        doDownload = true;
        if (_req.getParameterAsInt ("download") != 1)
            doDownload = false;

        connectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem (execAgentId);
        _res.setContent (new ExecAgentNetCmd (connectDataItem).acquireJobFile (jobId, executionFileName));

        // set content type
        if (doDownload) {
            // The cleaned name is used in both the Content-Type name and the Content-Disposition
            // filename, inside double quotes.
            downloadFileName = headerFileName (executionFileName);
            _res.setContentType ("application/force-download; name=\"" + downloadFileName + "\"");
            _res.setAdditionalHeaderField ("Content-Transfer-Encoding", "binary");
            _res.setAdditionalHeaderField ("Content-Disposition", "attachment; filename=\"" + downloadFileName + "\"");
        } else {
            _res.setContentType (PopupDirectoryNavigatorMime.getMimeType (executionFileName));
        }

        // mark as no cacheable
        _res.setAdditionalHeaderField ("Expires", "0");
        _res.setAdditionalHeaderField ("Cache-Control", "no-cache, must-revalidate");
        _res.setAdditionalHeaderField ("Pragma", "no-cache");
    }

    /**
     * Replaces control characters, DEL, double quote and backslash with '_' so the name cannot end
     * the quoted header value, e.g. a"b\c becomes a_b_c; null stays null.
     */
    private static String headerFileName (String _fileName)
    {
        if (_fileName == null)
            return null;
        StringBuffer sb = new StringBuffer (_fileName.length());
        for (int i = 0; i < _fileName.length(); i++)
        {
            char c = _fileName.charAt (i);
            if ((c < 0x20) || (c == 0x7f) || (c == '"') || (c == '\\'))
                sb.append ('_');
            else
                sb.append (c);
        }
        return sb.toString();
    }
}
