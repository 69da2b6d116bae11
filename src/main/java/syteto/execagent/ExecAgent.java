package syteto.execagent;

import syteto.femtowebserver.httpd.Httpd;
import syteto.femtowebserver.lib.Stdout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Starts the exec agent: its TCP port (ExecAgentDispatcherThread) and its HTTP port (an Httpd
 * serving the ExecAgentClientWeblet, HTTPS when a keystore is given).
 * <p>Arguments: settings files (lines key=value, # comments) and/or settings key=value, later
 * ones win. Keys: tcpPort (7993), httpPort (7994), bindAddress (all), allowedAddresses (comma
 * separated, empty: all), user and password (Basic auth of the HTTP side, empty: none),
 * workingDirectory (execagent), keystore and keystorePassword (HTTPS).
 */
public class ExecAgent
{
    public static void main (String[] _args) throws Exception
    {
        Properties settings = new Properties();
        Vector allowed = new Vector();
        String[] addresses;
        String[] filterArgs;
        Httpd httpd;

        for (int i = 0; i < _args.length; i++) {
            if (_args[i].indexOf ('=') > 0) {
                settings.setProperty (_args[i].substring (0, _args[i].indexOf ('=')), _args[i].substring (_args[i].indexOf ('=') + 1));
            } else {
                try (InputStream in = new FileInputStream (_args[i])) {
                    settings.load (in);
                }
            }
        }
        addresses = settings.getProperty ("allowedAddresses", "").split (",");
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i].trim().length() > 0)
                allowed.addElement (addresses[i].trim());
        }

        ExecAgentClientThread.workingDirectory = new File (settings.getProperty ("workingDirectory", "execagent")).getAbsoluteFile();
        ExecAgentClientThread.workingDirectory.mkdirs();
        Stdout.log ("exec agent working directory " + ExecAgentClientThread.workingDirectory);

        new ExecAgentDispatcherThread (Integer.parseInt (settings.getProperty ("tcpPort", "7993")), settings.getProperty ("bindAddress"), allowed).start();

        httpd = new Httpd (Integer.parseInt (settings.getProperty ("httpPort", "7994")), settings.getProperty ("bindAddress"), settings.getProperty ("keystore"), settings.getProperty ("keystorePassword", ""));
        filterArgs = new String[2 + allowed.size()];
        filterArgs[0] = settings.getProperty ("user", "");
        filterArgs[1] = settings.getProperty ("password", "");
        for (int i = 0; i < allowed.size(); i++)
            filterArgs[2 + i] = (String)allowed.elementAt (i);
        httpd.addFilter (ExecAgentHttpCallFilter.class, null);
        httpd.addFilter (ExecAgentHttpAccessFilter.class, filterArgs);
        httpd.start();
    }
}
