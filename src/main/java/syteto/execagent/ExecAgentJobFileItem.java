/*
 * Holds one directory entry's name, size and directory flag and moves it over a data stream;
 * writeObject and readObject handle the three fields in the same fixed order, so readObject on an
 * instance made by the no-argument constructor restores exactly what writeObject sent.
 */
package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A directory entry on an exec agent: its name, size and whether it is a directory.
 */
public class ExecAgentJobFileItem
{
    private String name = null;
    private long size = 0;
    private boolean directory = false;

    public ExecAgentJobFileItem()
    {
    }

    /**
     * File.length() gives 0 for a missing file, and isDirectory() is then false, so a vanished
     * file becomes a plain entry of size 0.
     */
    ExecAgentJobFileItem (File _file)
    {
        this.name = _file.getName();
        this.size = _file.length();
        this.directory = _file.isDirectory();
    }

    public void writeObject (DataOutputStream _dout) throws IOException
    {
        // The order name, size, directory must stay the same as in readObject, or the fields after
        // the name are read from the wrong bytes.
        ObjectTransfer.writeObjectString (_dout, this.name);
        _dout.writeLong (this.size);
        _dout.writeBoolean (this.directory);
    }

    public void readObject (DataInputStream _din) throws IOException
    {
        this.name = ObjectTransfer.readObjectString (_din);
        this.size = _din.readLong();
        this.directory = _din.readBoolean();
    }

    public String getName() { return this.name; }
    public long getSize() { return this.size; }
    public boolean isDirectory() { return this.directory; }
}
