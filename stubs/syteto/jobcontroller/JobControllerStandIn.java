// Stand-in for the job controller, which commands the exec agents on other machines and is not
// rebuilt: it answers the JobControllerNetCmd commands on localhost from a plain-text file of jobs.
package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.lib.Stdout;
import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

/**
 * Start: java syteto.jobcontroller.JobControllerStandIn jobsFile. The jobs file, one item a line
 * (# comments; relative paths are taken from the jobs file's directory):
 * job;jobId;clusterName;execAgentListFile;inputFileDirectory
 * member;execAgentId;concurrentUsers   (the members of the job above, in order)
 */
public class JobControllerStandIn extends Thread
{
    private ServerSocket serverSocket;
    private HashMap clusters = new HashMap();
    private HashMap agentLists = new HashMap();
    private HashMap inputDirs = new HashMap();

    public JobControllerStandIn (File _jobsFile) throws IOException
    {
        HashMap members = new HashMap();
        Integer jobId = null;
        try (BufferedReader in = new BufferedReader (new FileReader (_jobsFile, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split (";", -1);
                if (f[0].equals ("job")) {
                    jobId = Integer.valueOf (f[1].trim());
                    this.clusters.put (jobId, f[2].trim());
                    this.agentLists.put (jobId, new ExecAgentConnectDataList (file (_jobsFile, f[3].trim())));
                    this.inputDirs.put (jobId, file (_jobsFile, f[4].trim()));
                    members.put (jobId, new Vector());
                }
                else if (f[0].equals ("member"))
                    ((Vector) members.get (jobId)).addElement (new ExecAgentClusterDataMember (Long.parseLong (f[1].trim()), Integer.parseInt (f[2].trim())));
            }
        }
        for (Object id : members.keySet()) {
            Vector v = (Vector) members.get (id);
            this.clusters.put (id, new ExecAgentClusterData ((String) this.clusters.get (id), (ExecAgentClusterDataMember[]) v.toArray (new ExecAgentClusterDataMember[0])));
        }
        this.serverSocket = new ServerSocket (JobControllerNetCmd.JOB_CONTROLLER_PORT, 50, InetAddress.getLoopbackAddress());
    }

    private static File file (File _jobsFile, String _path)
    {
        File f = new File (_path);
        return f.isAbsolute() ? f : new File (_jobsFile.getAbsoluteFile().getParentFile(), _path);
    }

    public static void main (String[] _args) throws IOException
    {
        new JobControllerStandIn (new File (_args[0])).start();
        Stdout.log ("job controller stand-in on port " + JobControllerNetCmd.JOB_CONTROLLER_PORT);
    }

    /**
     * Answers one command per connection, until interrupt() closes the port.
     */
    public void run()
    {
        while (!this.serverSocket.isClosed()) {
            try (Socket socket = this.serverSocket.accept()) {
                DataInputStream din = new DataInputStream (socket.getInputStream());
                DataOutputStream dout = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream()));
                int code = din.readInt();
                Integer jobId = Integer.valueOf (din.readInt());
                Object reply = null;
                if (code == JobControllerNetCmd.GET_CLUSTER_DATA)
                    reply = this.clusters.get (jobId);
                else if (code == JobControllerNetCmd.GET_EXEC_AGENT_LIST)
                    reply = this.agentLists.get (jobId);
                else if (code == JobControllerNetCmd.SPLIT_INPUT_FILE_VIRTUAL) {
                    String inputFileName = ObjectTransfer.readObjectString (din);
                    String lineCommentTag = ObjectTransfer.readObjectString (din);
                    reply = new SplitInputFile ((inputFileName == null) ? null : new File ((File) this.inputDirs.get (jobId), inputFileName), lineCommentTag, (ExecAgentClusterData) this.clusters.get (jobId));
                }
                ObjectTransfer.writeObjectSerialized (dout, reply);
                dout.flush();
            }
            catch (Exception _e) {
                if (!this.serverSocket.isClosed())
                    Stdout.log (_e);
            }
        }
    }

    public void interrupt()
    {
        super.interrupt();
        try {
            this.serverSocket.close();
        }
        catch (IOException _e) {
            Stdout.log (_e);
        }
    }
}
