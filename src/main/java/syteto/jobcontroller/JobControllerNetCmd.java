package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Commands to the job controller on this machine at its fixed port. One command per connection:
 * the int code, the job id and the command's arguments; the reply is one object passed whole.
 */
public class JobControllerNetCmd
{
    /** the job controller's fixed command port */
    public static final int JOB_CONTROLLER_PORT = 7997;

    public static final int GET_CLUSTER_DATA = 1;
    public static final int GET_EXEC_AGENT_LIST = 2;
    public static final int SPLIT_INPUT_FILE_VIRTUAL = 3;

    public ExecAgentClusterData getClusterData (int _jobId) throws IOException
    {
        return (ExecAgentClusterData) command (GET_CLUSTER_DATA, _jobId, null, null);
    }

    public ExecAgentConnectDataList getExecAgentList (int _jobId) throws IOException
    {
        return (ExecAgentConnectDataList) command (GET_EXEC_AGENT_LIST, _jobId, null, null);
    }

    /**
     * @return how the job's input file would be split across its cluster members (nothing is sent to them)
     */
    public SplitInputFile splitInputFileVirtual (int _jobId, String _inputFileName, String _lineCommentTag) throws IOException
    {
        return (SplitInputFile) command (SPLIT_INPUT_FILE_VIRTUAL, _jobId, _inputFileName, _lineCommentTag);
    }

    private Object command (int _code, int _jobId, String _inputFileName, String _lineCommentTag) throws IOException
    {
        try (Socket socket = new Socket ("localhost", JOB_CONTROLLER_PORT)) {
            DataOutputStream dout = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream()));
            dout.writeInt (_code);
            dout.writeInt (_jobId);
            if (_code == SPLIT_INPUT_FILE_VIRTUAL) {
                ObjectTransfer.writeObjectString (dout, _inputFileName);
                ObjectTransfer.writeObjectString (dout, _lineCommentTag);
            }
            dout.flush();
            return ObjectTransfer.readObjectSerialized (new DataInputStream (new BufferedInputStream (socket.getInputStream())));
        }
    }
}
