package syteto.utils;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

/**
 * Prepares the JDK's SSL (JSSE) for the SSL examination report.
 */
public class SSLInit
{
    /** Entries of jdk.tls.disabledAlgorithms that the report probes: old protocol versions and weak ciphers. */
    private static final List PROBED = Arrays.asList (new String[] { "SSLv3", "TLSv1", "TLSv1.1", "RC4", "DES", "3DES_EDE_CBC", "NULL" });

    /**
     * Lets JSSE negotiate SSL 3.0, TLS 1.0/1.1 and the weak ciphers, so the report can find out whether
     * a server supports them. Acts for the whole JVM, and only when called before its first SSL use.
     */
    public static synchronized void execute()
    {
        String disabled = Security.getProperty ("jdk.tls.disabledAlgorithms");
        if (disabled == null)
            return;
        StringBuffer sb = new StringBuffer();
        String[] entries = disabled.split (",");
        for (int i = 0; i < entries.length; i++)
        {
            if (PROBED.contains (entries[i].trim()))
                continue;
            sb.append (sb.length() == 0 ? "" : ",").append (entries[i]);
        }
        Security.setProperty ("jdk.tls.disabledAlgorithms", sb.toString());
    }
}
