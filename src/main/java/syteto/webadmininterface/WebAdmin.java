package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.httpd.Httpd;
import syteto.femtowebserver.lib.Stdout;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The web admin: a web server that serves the weblets (path /a/b/C: class a.b.C). Its settings
 * file, named on the command line, holds key=value lines (# comments):
 * port (HTTP port, default 8080; 0 any free), adminHost and adminPort (the proxy admin server,
 * default localhost:7998), execAgentList (the exec agent list file) and resultDirectory (the
 * load-test result files); files relative to the settings file's directory.
 */
public class WebAdmin
{
    public static String adminHost = "localhost";
    public static int adminPort = 7998;

    private static ExecAgentConnectDataList execAgentConnectDataList;
    private static File resultDirectory;

    public static ExecAgentConnectDataList getExecAgentConnectDataList()
    {
        return execAgentConnectDataList;
    }

    /**
     * @return the directory of the load-test result files
     */
    static File getResultDirectory()
    {
        return resultDirectory;
    }

    /**
     * Reads the settings and starts the web server.
     */
    static Httpd start (File _settingsFile) throws Exception
    {
        Properties settings = new Properties();
        try (Reader in = new FileReader (_settingsFile, StandardCharsets.UTF_8)) {
            settings.load (in);
        }
        File dir = _settingsFile.getAbsoluteFile().getParentFile();
        adminHost = settings.getProperty ("adminHost", adminHost).trim();
        adminPort = Integer.parseInt (settings.getProperty ("adminPort", "" + adminPort).trim());
        execAgentConnectDataList = new ExecAgentConnectDataList (settingsFile (dir, settings, "execAgentList"));
        resultDirectory = settingsFile (dir, settings, "resultDirectory");
        Httpd httpd = new Httpd (Integer.parseInt (settings.getProperty ("port", "8080").trim()), null, null, null);
        httpd.start();
        return httpd;
    }

    private static File settingsFile (File _dir, Properties _settings, String _key)
    {
        String name = _settings.getProperty (_key);
        if (name == null)
            throw new IllegalArgumentException ("settings: " + _key + " missing");
        File file = new File (name.trim());
        return file.isAbsolute() ? file : new File (_dir, name.trim());
    }

    /**
     * @param _args the settings file
     */
    public static void main (String[] _args) throws Exception
    {
        if (_args.length != 1) {
            System.err.println ("usage: java syteto.webadmininterface.WebAdmin <settings file>");
            System.exit (1);
        }
        Httpd httpd = start (new File (_args[0]));
        Stdout.log ("web admin on http://localhost:" + httpd.getPort() + "/, proxy admin server " + adminHost + ":" + adminPort);
        httpd.join();
    }
}
