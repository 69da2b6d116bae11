package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;
import syteto.webadmininterface.PopupDirectoryNavigatorMimeZippedLoadTestProgram;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * A job of an exec agent: the load-test program (a file X.class, or a zip holding X.class) with
 * its arguments. On the agent it also has its id, its job directory and, once started, its process.
 */
public class ExecAgentJob
{
    /** status of a job: transmitted, not started */
    public static final int STATUS_TRANSMITTED = 0;
    /** status of a job: its process runs */
    public static final int STATUS_RUNNING = 1;
    /** status of a job: its process has ended by itself */
    public static final int STATUS_COMPLETED = 2;
    /** status of a job: its process was ended by an abort */
    public static final int STATUS_ABORTED = 3;

    private int jobId = -1;
    private String programFileName = null;
    private byte[] programBytes = null;
    private String[] arguments = null;

    // agent side only
    private File jobDirectory = null;
    private Process process = null;
    private int status = STATUS_TRANSMITTED;

    public ExecAgentJob()
    {
    }

    /**
     * @param _programFileName X.class or a zip file holding X.class
     */
    public ExecAgentJob (String _programFileName, byte[] _programBytes, String[] _arguments)
    {
        this.programFileName = _programFileName;
        this.programBytes = _programBytes;
        this.arguments = _arguments;
    }

    public void transmitJobRequest (DataOutputStream _dout) throws IOException
    {
        ObjectTransfer.writeObjectString (_dout, this.programFileName);
        ObjectTransfer.writeObjectByteArray (_dout, this.programBytes);
        ObjectTransfer.writeObjectStringArray (_dout, this.arguments);
    }

    public void readObject (DataInputStream _din) throws IOException
    {
        this.programFileName = ObjectTransfer.readObjectString (_din);
        this.programBytes = ObjectTransfer.readObjectByteArray (_din);
        this.arguments = ObjectTransfer.readObjectStringArray (_din);
    }

    public void setJobId (int _jobId)
    {
        this.jobId = _jobId;
    }

    public int getJobId()
    {
        return this.jobId;
    }

    public String getProgramFileName()
    {
        return this.programFileName;
    }

    public byte[] getProgramBytes()
    {
        return this.programBytes;
    }

    public String[] getArguments()
    {
        return this.arguments;
    }

    File getJobDirectory()
    {
        return this.jobDirectory;
    }

    /**
     * Agent side: creates the job directory and writes the program into it.
     */
    void create (int _jobId, File _jobDirectory) throws IOException
    {
        this.jobId = _jobId;
        this.jobDirectory = _jobDirectory;
        this.programFileName = new File (this.programFileName).getName();
        Files.createDirectories (_jobDirectory.toPath());
        Files.write (new File (_jobDirectory, this.programFileName).toPath(), this.programBytes);
    }

    /**
     * Agent side: runs the program as its own process in the job directory, with its output in
     * the files stdout.txt and stderr.txt there.
     * @return null when started, else the error lines
     */
    synchronized String[] start()
    {
        String classPath;
        String className;
        Vector command;
        ProcessBuilder pb;

        if (this.status != STATUS_TRANSMITTED)
            return new String[] { "job " + this.jobId + " has already been started" };
        try {
            if (this.programFileName.endsWith (".class")) {
                classPath = this.jobDirectory.getAbsolutePath();
                className = this.programFileName.substring (0, this.programFileName.length() - 6);
            } else {
                classPath = new File (this.jobDirectory, this.programFileName).getAbsolutePath();
                className = new PopupDirectoryNavigatorMimeZippedLoadTestProgram (new File (classPath)).getClassName();
                className = className.substring (0, className.length() - 6);
            }
            command = new Vector();
            command.addElement (System.getProperty ("java.home") + File.separator + "bin" + File.separator + "java");
            command.addElement ("-cp");
            // the agent's entries made absolute: the job runs in its own directory
            for (String entry : System.getProperty ("java.class.path").split (File.pathSeparator))
                classPath = classPath + File.pathSeparator + new File (entry).getAbsolutePath();
            command.addElement (classPath);
            command.addElement (className);
            for (int i = 0; (this.arguments != null) && (i < this.arguments.length); i++)
                command.addElement (this.arguments[i]);
            pb = new ProcessBuilder (command);
            pb.directory (this.jobDirectory);
            pb.redirectOutput (new File (this.jobDirectory, "stdout.txt"));
            pb.redirectError (new File (this.jobDirectory, "stderr.txt"));
            this.process = pb.start();
            this.status = STATUS_RUNNING;
            return null;
        }
        catch (IOException _e) {
            return new String[] { "unable to start job " + this.jobId, _e.toString() };
        }
    }

    synchronized int getStatus()
    {
        if ((this.status == STATUS_RUNNING) && (this.process.isAlive() == false))
            this.status = STATUS_COMPLETED;
        return this.status;
    }

    /**
     * Agent side: ends the process of a running job.
     * @return false when the job does not run
     */
    synchronized boolean abort()
    {
        if (getStatus() != STATUS_RUNNING)
            return false;
        this.process.destroyForcibly();
        try { this.process.waitFor(); }
            catch (InterruptedException _e) {}
        this.status = STATUS_ABORTED;
        return true;
    }

    /**
     * Agent side: ends a running process and removes the job directory.
     */
    synchronized boolean delete()
    {
        abort();
        return deleteFile (this.jobDirectory);
    }

    private static boolean deleteFile (File _file)
    {
        File[] files = _file.listFiles();
        for (int i = 0; (files != null) && (i < files.length); i++)
            deleteFile (files[i]);
        return _file.delete();
    }
}
