import syteto.utils.HttpTestURL;
import syteto.utils.LogVector;
import syteto.utils.PerformanceData;

/** Load-test program of the web admin tests: a multipart POST to 127.0.0.1:args[0]/missing that fails. */
public class ErrorLoadTest
{
    public static void main (String[] _args) throws Exception
    {
        PerformanceData pd = new PerformanceData ("ErrorLoadTest", 1);
        int page = pd.addRecord (0, "page 1");
        int url = pd.addRecord (1, "POST /missing");
        pd.setThreadStep (url);
        byte[] content = ("--XY\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nhello\r\n--XY\r\nContent-Disposition: form-data; name=\"f\"; filename=\"b.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0000\u0001\u00ff\r\n--XY--\r\n").getBytes ("ISO-8859-1");
        LogVector log = new LogVector();
        HttpTestURL call = new HttpTestURL ("http", "127.0.0.1", Integer.parseInt (_args[0]), "POST /missing HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: multipart/form-data; boundary=XY\r\nContent-Length: " + content.length + "\r\n\r\n", content, 10, null, null, log);
        call.execute();
        pd.addFailed (url, call, call.getErrorTypeString(), log);
        pd.setThreadStep (-1);
        pd.addFailed (page, null, "a URL failed", null);
    }
}
