/*
 * Tests SSLServerInfo, which writes an HTML report on a TLS server. Two tests start a child JVM
 * that runs main. main sets up a local JDK TLS server with a fresh keytool key and prints the
 * report to stdout, and the parent reads that output and checks it for expected fragments. Two
 * more tests run SSLServerInfo in this JVM, against a closed port and against a proxy that refuses
 * CONNECT. Both check that the report still closes the HTML page and never claims a TCP
 * connection.
 */
package syteto.webadmininterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Test;

import syteto.utils.NextProxyConfig;
import syteto.utils.SSLInit;

public class SSLServerInfoTest {

    /** The report on a JDK TLS server, both in a JVM of their own (see main). */
    static String report(String... _args) throws Exception {
        // Runs the same java binary with the same class path as this JVM, with this class as the
        // main class and _args passed on.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), SSLServerInfoTest.class.getName()));
        command.addAll(Arrays.asList(_args));
        // The child's stderr goes to the test output, while its stdout is the report.
        Process child = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // readAllBytes returns only once the child closes stdout. Carriage returns are removed
            // so the expected texts can use "\n" alone.
            return new String(child.getInputStream().readAllBytes(), "ISO-8859-1").replace("\r", "");
        } finally {
            // Ends the child even when the read fails, so it cannot outlive the test.
            child.destroy();
        }
    }

    @Test(timeout = 120000)
    public void reportOfLocalServer() throws Exception {
        String report = report();
        String[] expected = { "IP address for server is 127.0.0.1", "ssl_debug: negotiated TLSv1 with ",
            "TLS is supported by this server.", "SSLv3 is supported by this server.", "SSLv2 is NOT supported by this server (ok).",
            "Syteto-Test (Unix)&nbsp;&nbsp;<IMG", "Extended server signature found",
            "TLS_RSA_WITH_AES_256_CBC_SHA&nbsp;(256 Bit)\n", "SSL_RSA_WITH_3DES_EDE_CBC_SHA&nbsp;(112 Bit)\n",
            "SSL_RSA_WITH_DES_CBC_SHA&nbsp;(56 Bit <IMG", "insufficient encryption",
            "AES</TD><TD>\nyes", "DES</TD><TD>\nyes", "RC4</TD><TD>\nno", "\nRSA</TD><TD>\nyes", "ECDHE_ECDSA</TD><TD>\nno",
            "RSA Certificate Chain", "<em>CN</em> = localhost<br>", "<em>O&nbsp;</em> = Syteto Test<br>", "Not After",
            "Key length</td><td NOWRAP>2048 bit", "SubjectAltName:", "iPAddress: 127.0.0.1",
            "SSL 2.0 is not supported by this server (ok).", "Acknowledgement and Copyright Notice" };
        for (String text : expected) {
            assertTrue(text + " in:\n" + report, report.contains(text));
        }
        // If the marker text is absent, indexOf gives -1 and substring throws, failing the test.
        // After the marker, the RC4_128_MD5 suite must be listed and TLS_RSA_WITH_AES_128_CBC_SHA
        // must not.
        String notSupported = report.substring(report.indexOf("NOT supported or not enabled"));
        assertTrue(notSupported.contains("SSL_RSA_WITH_RC4_128_MD5") && !notSupported.contains("TLS_RSA_WITH_AES_128_CBC_SHA"));
    }

    /** Every probe through the proxy, when the server is reached only through it. */
    @Test(timeout = 120000)
    public void reportThroughProxy() throws Exception {
        // The "proxy" argument makes main send every probe through its tunnelling proxy.
        String report = report("proxy");
        for (String text : new String[] { "Connecting through proxy to 127.0.0.1:", "TLS is supported by this server.", "SSLv3 is supported by this server.",
                "TLS_RSA_WITH_AES_256_CBC_SHA&nbsp;(256 Bit)\n", "RSA Certificate Chain" }) {
            assertTrue(text + " in:\n" + report, report.contains(text));
        }
    }

    @Test
    public void closedPort() throws Exception {
        // A port bound and released at once, so that nothing is expected to listen there when
        // SSLServerInfo connects.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        StringWriter out = new StringWriter();
        new SSLServerInfo("127.0.0.1", port, "", null, false, out, "/back").showInfo();
        String report = out.toString();
        assertTrue(report, report.contains("Connection failed") && report.contains("</BODY></HTML>"));
        assertFalse(report.contains("TCP connection established"));
    }

    /** A proxy that answers the CONNECT with 403: "Connection to Proxy failed", no TLS connection. */
    @Test(timeout = 30000)
    public void proxyRefuses() throws Exception {
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-element array lets the lambda hand the first request line back to the test thread.
        String[] request = new String[1];
        Thread refuse = new Thread(() -> {
            try (Socket socket = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                request[0] = in.readLine();
                // Skips header lines up to the blank line that ends the CONNECT request. A closed
                // stream gives null here, and the resulting exception is swallowed below.
                while (in.readLine().length() > 0) {
                }
                socket.getOutputStream().write("HTTP/1.0 403 Access violation\r\n\r\n".getBytes("ISO-8859-1"));
            } catch (Exception e) {
            }
        });
        refuse.start();
        StringWriter out = new StringWriter();
        new SSLServerInfo("127.0.0.1", 443, "", new NextProxyConfig(false, true, null, 0, "127.0.0.1", proxy.getLocalPort(), null), false, out, "/back").showInfo();
        // join both waits for the reply to be sent and makes request[0] visible to this thread
        // before it is checked.
        refuse.join();
        proxy.close();
        String report = out.toString();
        // The proxy must be asked for the target host with port 443, under HTTP/1.0.
        assertEquals("CONNECT 127.0.0.1:443 HTTP/1.0", request[0]);
        assertTrue(report, report.contains("Connection to Proxy failed") && report.contains("</BODY></HTML>"));
        assertFalse(report.contains("TCP connection established"));
    }

    /**
     * A TLS server (SSLv3, TLSv1, TLSv1.2; JDK suites plus single DES) with a keytool-made key, and the
     * report on it to stdout. A JVM of its own, as SSLInit acts only before the JVM's first SSL use.
     * With an argument, the report goes through a proxy that tunnels each CONNECT to the server, whose
     * port the report names closed.
     */
    public static void main(String[] _args) throws Exception {
        // Must come before anything else touches SSL in this JVM, which is why main runs in a JVM
        // of its own.
        SSLInit.execute();
        File dir = Files.createTempDirectory("ssltest").toFile();
        File keystore = new File(dir, "server.p12");
        keystore.deleteOnExit();
        dir.deleteOnExit();
        char[] password = "secret".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost, O=Syteto Test, C=CH", "-validity", "2", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keystore), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // A server needs only its own key managers, so trust managers and the random source are
        // left null.
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Enables SSLv3 next to TLSv1 and TLSv1.2, and adds single DES to the default suites. The
        // report is expected to list that suite at 56 bits and flag insufficient encryption.
        server.setEnabledProtocols(new String[] { "SSLv3", "TLSv1", "TLSv1.2" });
        List<String> suites = new ArrayList<String>(Arrays.asList(server.getEnabledCipherSuites()));
        suites.add("SSL_RSA_WITH_DES_CBC_SHA");
        server.setEnabledCipherSuites(suites.toArray(new String[0]));
        // Each connection's header is read up to the blank line and answered with the Server
        // header that the report is expected to show. Probes that only test a handshake fail
        // inside the try, and the loop goes on.
        Thread serve = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // Without the 10-second read timeout, a probe that sends no request would
                    // block this one serving thread.
                    socket.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                    }
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nServer: Syteto-Test (Unix)\r\n\r\n".getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    // a probe that ended in a failed handshake or without request
                }
            }
        });
        // A daemon thread, so the JVM can exit once main returns.
        serve.setDaemon(true);
        serve.start();
        if (_args.length == 0) {
            // Without arguments, the report goes straight to the server on its port.
            SSLServerInfo.main(new String[] { "127.0.0.1", String.valueOf(server.getLocalPort()) });
            return;
        }
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread tunnel = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    InputStream in = client.getInputStream();
                    // last holds the four most recent bytes, one byte shifted in per read, until
                    // they equal CR LF CR LF, the end of the CONNECT header. The requested target
                    // is ignored, and every tunnel goes to the TLS server.
                    for (int last = 0; last != 0x0d0a0d0a; last = (last << 8) | in.read()) {
                    }
                    Socket target = new Socket("127.0.0.1", server.getLocalPort());
                    client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                    // Copies from client to server in one thread and from server to client in
                    // another. Each thread closes its socket once its copy ends.
                    new Thread(() -> {
                        try (target) {
                            in.transferTo(target.getOutputStream());
                        } catch (Exception e) {
                        }
                    }).start();
                    new Thread(() -> {
                        try (client) {
                            target.getInputStream().transferTo(client.getOutputStream());
                        } catch (Exception e) {
                        }
                    }).start();
                } catch (Exception e) {
                }
            }
        });
        tunnel.setDaemon(true);
        tunnel.start();
        // The report names this closed port, so it gets answers only through the proxy, which
        // tunnels to the live server.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        new SSLServerInfo("127.0.0.1", closed.getLocalPort(), "", new NextProxyConfig(false, true, null, 0, "127.0.0.1", proxy.getLocalPort(), null), false, System.out, "").showInfo();
    }
}
