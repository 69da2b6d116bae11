package syteto.execagent;

import java.io.Serializable;

/**
 * A cluster of exec agents that runs one job: its name and its members in order.
 */
public class ExecAgentClusterData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String clusterName;
    private ExecAgentClusterDataMember[] members;

    public ExecAgentClusterData (String _clusterName, ExecAgentClusterDataMember[] _members)
    {
        this.clusterName = _clusterName;
        this.members = _members;
    }

    public String getClusterName()
    {
        return this.clusterName;
    }

    public ExecAgentClusterDataMember[] getMembers()
    {
        return this.members;
    }
}
