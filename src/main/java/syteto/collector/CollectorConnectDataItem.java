/*
 * Holds a data collector's host and port and moves them over a data stream. writeObject sends the
 * host string and then the port int, and readObject reads them back in that order into an instance
 * made with the empty constructor.
 */
package syteto.collector;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * How a data collector is reached over TCP: its host and port.
 */
public class CollectorConnectDataItem
{
    private String host = null;
    /**
     * Stays -1, with host null, until the two-argument constructor or readObject sets it.
     */
    private int port = -1;

    public CollectorConnectDataItem()
    {
    }

    public CollectorConnectDataItem (String _host, int _port)
    {
        this.host = _host;
        this.port = _port;
    }

    public void writeObject (DataOutputStream _dout) throws IOException
    {
        ObjectTransfer.writeObjectString (_dout, this.host);
        _dout.writeInt (this.port);
    }

    public void readObject (DataInputStream _din) throws IOException
    {
        this.host = ObjectTransfer.readObjectString (_din);
        this.port = _din.readInt();
    }

    public String getHost() { return this.host; }
    public int getPort() { return this.port; }
}
