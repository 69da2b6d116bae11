package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The exec agent's HTTP side: runs the command of the POST's execAgentData part and returns its
 * reply as the content.
 */
public class ExecAgentClientWeblet implements HttpdWebletInterface
{
    public void execute (HttpRequest _req, HttpResponse _res, HttpdProperties _headers) throws Exception
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream (bout);

        ExecAgentClientThread.dispatch (new DataInputStream (new ByteArrayInputStream (_req.getParameterBytes ("execAgentData"))), dout);
        dout.flush();
        _res.setContentType ("application/octet-stream");
        _res.setContent (bout.toByteArray());
    }
}
