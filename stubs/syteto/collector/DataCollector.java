// Stand-in for the data collector server (outside software, not available here): it answers the
// exec agent's data collector call with a reading of its own machine taken at that moment.
package syteto.collector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Start: java -cp target/classes syteto.collector.DataCollector PORT
 * <p>Per connection one command line in (loadAverage, freeMemory, time), the reading out, close.
 */
public class DataCollector
{
    public static void main (String[] _args) throws Exception
    {
        try (ServerSocket server = new ServerSocket (Integer.parseInt (_args[0]))) {
            System.out.println ("data collector stand-in ready on port " + server.getLocalPort());
            while (true) {
                try (Socket sock = server.accept()) {
                    String cmd = new BufferedReader (new InputStreamReader (sock.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    sock.getOutputStream().write (reading (cmd).getBytes (StandardCharsets.UTF_8));
                }
                catch (Exception _e) {
                    System.out.println (_e);
                }
            }
        }
    }

    private static String reading (String _cmd)
    {
        if ("loadAverage".equals (_cmd))
            return "loadAverage " + ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        if ("freeMemory".equals (_cmd))
            return "freeMemory " + ((com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize();
        if ("time".equals (_cmd))
            return "time " + System.currentTimeMillis();
        return "unknown command " + _cmd;
    }
}
