/*
 * Guards the agent's web server with optional Basic authentication and an optional remote-address
 * allow-list, both taken from the filter arguments. Argument 0 is the user name, argument 1 is the
 * password, and any later arguments are permitted addresses. A failed login aborts with 401 and a
 * Basic challenge. An address missing from a non-empty list aborts with 403. Returning without
 * calling abortRequest lets the request through.
 */
package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdFilter;
import syteto.femtowebserver.lib.Stdout;

public class ExecAgentHttpAccessFilter extends HttpdFilter
{
    public void filterRequest (HttpRequest _req, HttpResponse _res) throws Exception
    {
        String username;
        String password;
        String basicAuthorizationUsername;
        String basicAuthorizationPassword;
        String remoteAddress;
        boolean ok;
        HttpResponse abortRes;
        String[] filterArgs;
        int i;

        remoteAddress = _req.getRemoteAddress();

        filterArgs = this.getFilterArguments();
        // Without filter arguments neither check runs and every request passes.
        if (filterArgs == null)
            return;

        // basic auth is configured
        if (filterArgs.length >= 2) {

            username = filterArgs[0];
            password = filterArgs[1];
            if ((username != null) && (password != null) && (username.length() > 0) && (password.length() > 0)) {

                ok = false;
                if (_req.hasBasicAuthorization()) {
                    basicAuthorizationUsername = _req.getBasicAuthorizationUsername();
                    basicAuthorizationPassword = _req.getBasicAuthorizationPassword();
                    if ((basicAuthorizationUsername != null)
                        && (basicAuthorizationPassword != null)
                        && (username.compareTo(basicAuthorizationUsername) == 0)
                        && (password.compareTo(basicAuthorizationPassword) == 0))
                        ok = true;
                }

                if (ok == false) {
                    // The WWW-Authenticate realm header makes browsers prompt for credentials and
                    // retry the request.
                    abortRes = this.abortRequest();
                    abortRes.setAdditionalHeaderField ("WWW-Authenticate", "Basic realm=\"Get Access\"");
                    abortRes.setStatus (401, "Unauthorized");
                    Stdout.log ("request aborted - basic authentication required, remote host: " + remoteAddress);
                    return;
                }
            }
        }

        // check access
        if (filterArgs.length > 2) {
            // The address check uses equalsIgnoreCase against each entry from index 2 on; the
            // first match returns and grants access, and falling out of the loop means 403.
            for (i = 2; i < filterArgs.length; i++) {
                if (filterArgs[i].equalsIgnoreCase (remoteAddress) == true)
                    // match, access granted
                    return;
            }
            abortRequest().setError (403, "Forbidden");
            Stdout.log ("access denied from remote host " + remoteAddress);
        }

        // access granted, no action needed
    }

    public void filterResponse (HttpRequest _req, HttpResponse _res) throws Exception
    {
        // we do not filter responses
    }
}
