package syteto.execagent;

import java.io.Serializable;

/**
 * One member of a cluster: the exec agent (its id in the agent list) and its share of the users.
 */
public class ExecAgentClusterDataMember implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long execAgentId;
    private int concurrentUsers;

    public ExecAgentClusterDataMember (long _execAgentId, int _concurrentUsers)
    {
        this.execAgentId = _execAgentId;
        this.concurrentUsers = _concurrentUsers;
    }

    public long getExecAgentId()
    {
        return this.execAgentId;
    }

    public int getConcurrentUsers()
    {
        return this.concurrentUsers;
    }
}
