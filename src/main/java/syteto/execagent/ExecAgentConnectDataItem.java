/*
 * Value object for one exec agent's connection settings, built from a file line by
 * ExecAgentConnectDataList. No method changes its fields after construction. The copy constructor
 * passes every field of another item through the main constructor.
 */
package syteto.execagent;

import java.io.Serializable;

/**
 * How an exec agent is reached: protocol 1 (plain TCP), 2 (http) or 3 (https), host and port, the
 * Basic authorization (Base64 of "user:password") and an optional HTTP proxy.
 */
public class ExecAgentConnectDataItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long id;
    private String description;
    private int protocol;
    private String agentHost;
    private int agentPort;
    /**
     * Null when no user was given for the agent.
     */
    private String agentAuthorization;
    private String proxyHost;
    /**
     * Null when the line has no proxy; ExecAgentConnectDataList then sets proxyPort to -1.
     */
    private int proxyPort;
    private String proxyAuthorization;

    public ExecAgentConnectDataItem (long _id, String _description, int _protocol, String _agentHost, int _agentPort, String _agentAuthorization, String _proxyHost, int _proxyPort, String _proxyAuthorization)
    {
        this.id = _id;
        this.description = _description;
        this.protocol = _protocol;
        this.agentHost = _agentHost;
        this.agentPort = _agentPort;
        this.agentAuthorization = _agentAuthorization;
        this.proxyHost = _proxyHost;
        this.proxyPort = _proxyPort;
        this.proxyAuthorization = _proxyAuthorization;
    }

    public ExecAgentConnectDataItem (ExecAgentConnectDataItem _item)
    {
        // Copies field by field, so the copy refers to the same String objects as the original.
        this (_item.id, _item.description, _item.protocol, _item.agentHost, _item.agentPort, _item.agentAuthorization, _item.proxyHost, _item.proxyPort, _item.proxyAuthorization);
    }

    public long getId() { return this.id; }
    public String getDescription() { return this.description; }
    public int getProtocol() { return this.protocol; }
    public String getAgentHost() { return this.agentHost; }
    public int getAgentPort() { return this.agentPort; }
    public String getAgentAuthorization() { return this.agentAuthorization; }
    /**
     * Only the host is tested; proxyPort is -1 whenever proxyHost is null.
     */
    public boolean hasProxy() { return this.proxyHost != null; }
    public String getProxyHost() { return this.proxyHost; }
    public int getProxyPort() { return this.proxyPort; }
    public String getProxyAuthorization() { return this.proxyAuthorization; }
}
