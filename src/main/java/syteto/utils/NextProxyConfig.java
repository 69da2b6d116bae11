/*
 * Holds the outgoing proxy settings, with a separate on/off flag, host and port for http and for
 * https calls plus one optional credential shared by both; all values are set once in the
 * constructor and afterwards only read.
 */
package syteto.utils;

import java.io.Serializable;

/**
 * The next (outgoing) proxy for http and for https calls.
 */
public class NextProxyConfig implements Serializable
{
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private boolean useHttpProxy;
    private boolean useHttpsProxy;
    private String httpProxyHost;
    private int httpProxyPort;
    private String httpsProxyHost;
    private int httpsProxyPort;
    private String proxyAuthorization;

    /**
     * @param _proxyAuthorization Base64 of "user:password" for Proxy-Authorization: Basic, or null
     */
    public NextProxyConfig (boolean _useHttpProxy, boolean _useHttpsProxy, String _httpProxyHost, int _httpProxyPort, String _httpsProxyHost, int _httpsProxyPort, String _proxyAuthorization)
    {
        // Values are stored as given without checks, so a null host or a port of 0 reaches callers
        // unchanged.
        this.useHttpProxy = _useHttpProxy;
        this.useHttpsProxy = _useHttpsProxy;
        this.httpProxyHost = _httpProxyHost;
        this.httpProxyPort = _httpProxyPort;
        this.httpsProxyHost = _httpsProxyHost;
        this.httpsProxyPort = _httpsProxyPort;
        this.proxyAuthorization = _proxyAuthorization;
    }

    /**
     * Each flag is independent of its host and port: with the flag false, the getters still return
     * whatever host and port were passed.
     */
    public boolean useHttpProxy() { return this.useHttpProxy; }
    public boolean useHttpsProxy() { return this.useHttpsProxy; }
    public String getHttpProxyHost() { return this.httpProxyHost; }
    public int getHttpProxyPort() { return this.httpProxyPort; }
    public String getHttpsProxyHost() { return this.httpsProxyHost; }
    public int getHttpsProxyPort() { return this.httpsProxyPort; }
    public String getProxyAuthorization() { return this.proxyAuthorization; }
}
