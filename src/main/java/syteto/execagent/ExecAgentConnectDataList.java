package syteto.execagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * The exec agents that a program knows. Read from a plain-text file, one agent a line:
 * id;description;protocol;host;port;user;password;proxyHost;proxyPort;proxyUser;proxyPassword
 * (protocol 1 tcp, 2 http, 3 https; user, password and the proxy may stay empty). Lines that start
 * with # are comments.
 */
public class ExecAgentConnectDataList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Vector dataItems = new Vector();

    public ExecAgentConnectDataList (File _file) throws IOException
    {
        try (BufferedReader in = new BufferedReader (new FileReader (_file, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if ((line.trim().length() == 0) || line.trim().startsWith ("#"))
                    continue;
                String[] f = (line + ";;;;;;;;;;").split (";", -1);
                String proxyHost = f[7].trim().length() > 0 ? f[7].trim() : null;
                this.dataItems.addElement (new ExecAgentConnectDataItem (Long.parseLong (f[0].trim()), f[1].trim(), Integer.parseInt (f[2].trim()), f[3].trim(), Integer.parseInt (f[4].trim()),
                        basicAuthorization (f[5], f[6]), proxyHost, (proxyHost == null) ? -1 : Integer.parseInt (f[8].trim()), basicAuthorization (f[9], f[10])));
            }
        }
    }

    /**
     * @return Base64 of "user:password", null without a user
     */
    private static String basicAuthorization (String _user, String _password)
    {
        if (_user.trim().length() == 0)
            return null;
        return Base64.getEncoder().encodeToString ((_user.trim() + ":" + _password.trim()).getBytes (StandardCharsets.UTF_8));
    }

    /**
     * @return the agent with this id, null when there is none
     */
    public ExecAgentConnectDataItem getDataItem (long _id)
    {
        for (int i = 0; i < this.dataItems.size(); i++) {
            ExecAgentConnectDataItem item = (ExecAgentConnectDataItem) this.dataItems.elementAt (i);
            if (item.getId() == _id)
                return item;
        }
        return null;
    }
}
