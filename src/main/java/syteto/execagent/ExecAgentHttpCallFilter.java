/*
 * Lets only requests for the exec agent POST path through; any other path is refused with 403 and
 * logged with the remote address.
 */
package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdFilter;
import syteto.femtowebserver.lib.Stdout;

public class ExecAgentHttpCallFilter extends HttpdFilter
{
    public void filterRequest (HttpRequest _req, HttpResponse _res) throws Exception
    {
        String remoteAddress;

        // The path must equal HTTP_POST_PATH exactly, by compareTo, for the request to continue
        // unfiltered.
        if (_req.getRequest().compareTo (ExecAgentHttpCall.HTTP_POST_PATH) == 0)
            return;

        this.abortRequest().setError (403, "Forbidden");
        remoteAddress = _req.getRemoteAddress();
        Stdout.log ("access denied from remote host " + remoteAddress + " to " + _req.getRequest());
    }

    public void filterResponse (HttpRequest _req, HttpResponse _res) throws Exception
    {
        // we do not filter responses
    }
}
