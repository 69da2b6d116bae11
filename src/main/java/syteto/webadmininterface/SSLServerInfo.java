/*
 * Probes one HTTPS server with the IAIK SSL library and streams an HTML report of the protocol
 * versions, cipher suites, server signature and certificates it finds. showInfo resolves the host
 * and opens a first connection, either direct or through a proxy tunnel, with the SSL debug output
 * written into the page. It then calls tryConnect and newSocket with narrowed protocol ranges to
 * set the okTLS, okSSL3 and okSSL2 flags, and the rest of the report branches on those flags. Next
 * it runs repeated handshakes to list the accepted SSLv3/TLS suites and gathers each server chain
 * into serverCerts. All connections share one SSLClientContext whose allowed versions and enabled
 * suites are changed between steps, so each step depends on the settings the previous one left
 * behind.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.utils.NextProxyConfig;
import syteto.utils.SSLInit;
import syteto.utils.SSLProxyHandshake;
import syteto.femtowebserver.lib.ZoneTime;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
import iaik.x509.V3Extension;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.Principal;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * Use SSL to check the info of server and print a html page.
 *
 */
public class SSLServerInfo {

    /** Shortcut to "Boolean.FALSE". */
    public static final Boolean FALSE = Boolean.FALSE;

    /** Shortcut to "Boolean.TRUE". */
    public static final Boolean TRUE = Boolean.TRUE;

    // 15 seconds
    private final static int SOCKET_TIMEOUT = 15000;

    /**
     * Values passed to setAllowedProtocolVersions and compared with getActiveProtocolVersion; the
     * SSL 3.0 and TLS 1.0 values are the two wire version bytes read as one int, 0x0300 and
     * 0x0301.
     */
    private final static int VERSION_SSL20 = 2;
    private final static int VERSION_SSL30 = 768;
    private final static int VERSION_TLS10 = 769;

    /**
     * Used for DNS resolution, in the page title and headings, and as the tunnel target when a
     * next proxy is configured.
     */
    private String hostname;
    private int port;
	/**
	 * When null, every socket connects straight to hostAddress; otherwise each socket, including
	 * the ones opened by newSocket, gets its own proxy tunnel.
	 */
	private NextProxyConfig nextProxyConfig;
    private boolean useActiveClientCert;
    /**
     * Receives the whole report; showInfo polls checkError at several points and stops once the
     * client side can no longer be written.
     */
    private PrintWriter writer;
    private String backUrl;
    /**
     * Set by showInfo after resolution; newSocket uses it for direct connections, so newSocket can
     * only run after showInfo has resolved the host.
     */
    private InetAddress hostAddress;
    /**
     * Empty means all versions are probed; any other value is kept here even if it matches none of
     * the three names, and it then makes showInfo print the warning and skip widening the first
     * handshake's range.
     */
    private String sslVersion = "";

    /**
     * Shared by every socket this instance opens, and showInfo rewrites its protocol range and
     * enabled suites between connections.
     */
    private SSLClientContext context;
    /**
     * Each flag becomes true only when tryConnect completes a handshake at that version; nothing
     * resets them except the forced okSSL3 = false in v2-only mode.
     */
    private boolean okTLS, okSSL2, okSSL3;
    /**
     * Value of the Server header from the first connection whose HTTP reply carried one; it stays
     * null if no reply did.
     */
    private String serverId;
    /**
     * The last IOException caught by tryConnect; showInfo reports it only after the first
     * handshake.
     */
    private Throwable exception;
    /**
     * Suite list and leaf certificate captured by the first SSLv2 handshake only; both stay null
     * when SSLv2 never succeeds.
     */
    private CipherSuiteList v2Suites;
    private X509Certificate v2Cert;
    /**
     * Maps a leaf certificate to its whole chain, so several handshakes that present an equal leaf
     * produce one printed chain.
     */
    private Hashtable serverCerts;

    static {
        // Runs SSLInit.execute once when the class loads, before any instance builds its
        // SSLClientContext.
        init();
    }

    /**
     * The link calls PopupExternalLicense, which is defined only in the script block that showInfo
     * writes, so the link works only inside a page that contains that block.
     */
    static void writeInfoMessage(PrintWriter writer) {
        writer.println("SSL Examination Utility: <A HREF=\"javascript:PopupExternalLicense('IaikSSLserverTestTool')\">Acknowledgement and Copyright Notice</A>");
    }

    /**
     * Creates a SSLServerInfo for a given hostname and port.
     *
     * @param hostname the hostname to check.
     * @param port network port for the check.
     * @param sslVersion "TLS", "v3" or "v2" to test a particular SSL version, empty for all versions.
     * @param nextProxyConfig the proxy to connect through, or null for a direct connection.
     * @param useActiveClientCert true to send the active client certificate.
     * @param writer the writer to send the data.
     * @param backUrl the URL to return to.
     */
    private SSLServerInfo(String hostname, int port, String sslVersion, NextProxyConfig nextProxyConfig, boolean useActiveClientCert, PrintWriter writer, String backUrl) {
        // All public constructors end here; the only difference between them is how the output is
        // wrapped into a PrintWriter.
        this.hostname = hostname;
        this.port = port;
        this.nextProxyConfig = nextProxyConfig;
        this.useActiveClientCert = useActiveClientCert;
        this.writer = writer;
        this.backUrl = backUrl;

        // Each instance gets its own context, so the version pinning below and the later changes
        // in showInfo affect only this instance's connections.
        context = new SSLClientContext();
        context.setSessionManager(null);
        context.setChainVerifier(null);

        // Only the exact names TLS, v3 or v2 (ignoring case) narrow the range. For example "v3"
        // pins both ends to VERSION_SSL30, while "x" is stored but leaves the context's default
        // range in place.
        if (sslVersion.length() > 0) {
            this.sslVersion = sslVersion;
            if (sslVersion.equalsIgnoreCase("TLS")) {
                context.setAllowedProtocolVersions(VERSION_TLS10, VERSION_TLS10);
            }
            if (sslVersion.equalsIgnoreCase("v3")) {
                context.setAllowedProtocolVersions(VERSION_SSL30, VERSION_SSL30);
            }
            if (sslVersion.equalsIgnoreCase("v2")) {
                context.setAllowedProtocolVersions(VERSION_SSL20, VERSION_SSL20);
            }
        }

        serverCerts = new Hashtable();
    }

    /**
     * Creates a SSLServerInfo for a given hostname and port.
     *
     * @param hostname the hostname to check.
     * @param port network port for the check.
     * @param sslVersion "TLS", "v3" or "v2" to test a particular SSL version, empty for all versions.
     * @param nextProxyConfig the proxy to connect through, or null for a direct connection.
     * @param useActiveClientCert true to send the active client certificate.
     * @param out the stream to send the data.
     * @param backUrl the URL to return to.
     */
    public SSLServerInfo(String hostname, int port, String sslVersion, NextProxyConfig nextProxyConfig, boolean useActiveClientCert, OutputStream out, String backUrl) {
        this(hostname, port, sslVersion, nextProxyConfig, useActiveClientCert, Utils.getASCIIWriter(out, true), backUrl);
    }

    /**
     * Creates a SSLServerInfo for a given hostname and port.
     *
     * @param hostname the hostname to check.
     * @param port network port for the check.
     * @param sslVersion "TLS", "v3" or "v2" to test a particular SSL version, empty for all versions.
     * @param nextProxyConfig the proxy to connect through, or null for a direct connection.
     * @param useActiveClientCert true to send the active client certificate.
     * @param out the writer to send the data.
     * @param backUrl the URL to return to.
     */
    public SSLServerInfo(String hostname, int port, String sslVersion, NextProxyConfig nextProxyConfig, boolean useActiveClientCert, Writer out, String backUrl) {
        // Autoflush makes each println reach the client as it is written, so the report appears
        // step by step while slow handshakes are still running.
        this(hostname, port, sslVersion, nextProxyConfig, useActiveClientCert, new PrintWriter(out, true), backUrl);
    }

    /**
     * Show the information.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void showInfo()
    throws IOException {

        // The hostname is escaped once here, and the same title text is reused in the TITLE
        // element and in the red heading.
        String title = "SSL Configuration of HTTPS Server "+escapeHtml(hostname)+":"+port;

        writer.println("<HTML>");
        writer.println("<HEAD>");
        writer.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        writer.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        writer.println("<TITLE>Proxy Sniffer: "+title+"</TITLE>");
        writer.println("<STYLE TYPE=\"text/css\">");
        writer.println("<!--");
        writer.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
        writer.println("//-->");
        writer.println("</STYLE>");
        writer.println("</HEAD>");
        writer.println("<BODY BGCOLOR=\"#FFFFFF\" TEXT=\"#000000\" LINK=\"#0000FF\" VLINK=\"#0000FF\">");

        writer.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        writer.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 ALT=\"About Manufacturer, Version and License ...\"></A></TD>");
        writer.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        writer.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Web Tools - SSL Examination Utility</B></FONT></TD>");
        writer.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        writer.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        writer.println("<TR>");
        writer.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 ALT=\"Help\"></A></TD>");
        writer.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        writer.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" ALT=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        writer.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        writer.println("</TR>");
        writer.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
        writer.println("<TR>");
        writer.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
        writer.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        writer.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
        writer.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        writer.println("</TR>");
        writer.println("</TABLE>");
        writer.println("</TD>");
        writer.println("</TR></TABLE>");
        writer.println("<HR SIZE=1>");

        writer.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");

        // Defines the popup functions that the logo, Help, Close and footer links call;
        // writeInfoMessage's footer link depends on PopupExternalLicense from this block.
        writer.println("<script type=\"text/javascript\">");
        writer.println("<!--");
        writer.println("window.focus();");
        writer.println("function PopupWindowAboutProxySniffer() {");
        writer.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        writer.println("}");
        writer.println("function PopupHelp() {");
        writer.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpWebTools.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        writer.println("}");
        writer.println("function PopupNotImplemented() {");
        writer.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        writer.println("}");
        writer.println("function PopupWindowPersonalSettings() {");
        writer.println("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=680,height=780,resizable=yes,scrollbars=yes\");");
        writer.println("}");
        writer.println("function PopupWindowClose() {");
        writer.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        writer.println("window.close();");
        writer.println("return false;");
        writer.println("}");
        writer.println("function PopupExternalLicense(license) {");
        writer.println("F = window.open(\"/syteto/webadmininterface/PopupExternalLicenseWeblet?license=\" + license, \"ExternalLicense\", \"width=600,height=400,resizable=yes,scrollbars=yes\");");
        writer.println("}");
        writer.println("");
        writer.println("// -->");
        writer.println("</script>");

        writer.println("<SPAN CLASS=\"tit\"><B><FONT SIZE=+1 COLOR=\"RED\">"+title+"</FONT></B></SPAN><BR>");
        writer.println("<B>Starting report generation at "+ZoneTime.dateToShortString(false)+" (ECT)</B><P>");

        // Any non-empty version, including an unrecognised one, triggers the warning, because the
        // single-version tests do not give the full picture.
        if (sslVersion.length() != 0) {
            writer.println("<B><FONT COLOR=\"RED\">"+
                    "!!! WARNING: only the SSL protocol option \"v2/v3/TLS\" will give real test results." +
                    " Testing the server wit a particular SSL version is only used for Proxy Sniffer compatibility tests" +
                    " in case when recording a web surfing session or executing a load test fails." +
                    "</FONT></B><BR>");
        }

        writeEM("Resolving hostname...");

        try {
            // On failure the footer is still written, so the browser receives a closed HTML page,
            // and no connection is attempted.
            hostAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            writeStackTrace("Could not resolve host:", e);
            writeFooter();
            return;
        }
        writer.println("IP address for server is "+hostAddress.getHostAddress());
        writeLine();

        // The admin command object is created on every call, but it is queried only when the
        // active client certificate is requested.
        ProxyAdminNetCmd cmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);

        PKCS12Container pkcs12Container = null;
        if (useActiveClientCert) {
            pkcs12Container = cmd.getPkcs12Container();
            // Credentials are added only when the container exists and has an active item; in
            // every other case the handshakes proceed without a client certificate.
            if (pkcs12Container != null && pkcs12Container.hasActiveItem()) {
				context.addClientCredentials(pkcs12Container.getActiveCertArray(), pkcs12Container.getActivePrivateKey());
            }
        }

        SSLSocket socket = null;

        // testSuites2 holds just the one suite added below and becomes the enabled list for the
        // first handshake. testSuites, built with the same constructor argument, is the list
        // enumerated later, and enSuites gathers the suites that were negotiated.
        CipherSuiteList testSuites2 = new CipherSuiteList(3);
        CipherSuiteList testSuites = new CipherSuiteList(3);
        CipherSuiteList enSuites = new CipherSuiteList();
        testSuites2.add(CipherSuite.PRIVATE_RSA_WITH_RC2_CBC_MD5);
        context.setEnabledCipherSuiteList(testSuites2);

        // Both tables map an algorithm name to a Boolean. They are seeded with FALSE from
        // testSuites so that every tested algorithm appears in the report, and a negotiated suite
        // later flips its entries to TRUE.
        Hashtable keyExchanges = new Hashtable();
        Hashtable ciphers = new Hashtable();
        for (Enumeration e = testSuites.elements(); e.hasMoreElements();) {
            addCipherSuite((CipherSuite)e.nextElement(), keyExchanges, ciphers, false);
        }

        // The socket is only created here; the handshake itself happens later in tryConnect, after
        // the debug stream is attached.
        if (nextProxyConfig == null) {
            writeEM("Connecting to "+escapeHtml(hostname)+":"+port+"...");
            try {
                socket = new SSLSocket(hostAddress, port, context);
                socket.setSoTimeout(SOCKET_TIMEOUT);
            } catch (IOException e) {
                writeStackTrace("Connection failed, there does not seem to be a server running!", e);
                writeFooter();
                close(socket);
                return;
            }
        }
        else {
            writeEM("Connecting through proxy to "+escapeHtml(hostname)+":"+port+"...");
            // Only status 200 from the proxy is treated as a usable tunnel; any other code ends
            // the report after the footer.
            SSLProxyHandshake sslProxyHandshake = new SSLProxyHandshake(nextProxyConfig, hostname, port, null);
            if (sslProxyHandshake.getProxyStatusCode() == 200) {
	            Socket proxySocket = null;
	            try {
		            proxySocket = sslProxyHandshake.getProxySocket();
		        	socket = new SSLSocket(proxySocket, context);
		            socket.setSoTimeout(SOCKET_TIMEOUT);
	            } catch (IOException e) {
	                writeStackTrace("Connection failed, there does not seem to be a server running!", e);
	                writeFooter();
	                close(socket);
	                return;
	            }
            }
            else {
				writeStackTrace("Connection to Proxy failed", new IOException());
        		writeFooter();
        		close(socket);
        		return;
            }
        }

        writer.println("TCP connection established.");
        writeLine();

        writeEM("Starting SSLv2/SSLv3/TLS handshake...");
        // The library's debug text goes inside PRE so that its line layout is kept in the page.
        writer.println("<BLOCKQUOTE><PRE>");
        // allow all protocol versions from SSLv2 up to TLS 1.0
        if (sslVersion.length() == 0) {
            context.setAllowedProtocolVersions(VERSION_SSL20, VERSION_TLS10);
        }
        socket.setDebugStream(writer);
        // tryConnect sets the flag for whichever version was negotiated, may fill serverId, and
        // always closes the socket, so the checks below each open a new connection.
        boolean connectOk = tryConnect(socket);
        writer.println("</PRE></BLOCKQUOTE>");
        if (connectOk) {
            writer.println("SSL/TLS connect successful.");
        } else {
            writeStackTrace("SSL/TLS connect failed:", exception);
        }
        writeLine();
        // checkError flushes and reports any earlier write failure, so a browser that has gone
        // away stops further probing without the footer.
        if (writer.checkError()) {
            // already disconnected
            return;
        }

        writeEM("Checking for TLS support...");
        if (okTLS) {
            writer.println("TLS is supported by this server.");
        } else {
            writer.println("TLS is NOT supported by this server. <IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> TLS should be enabled");
        }
        writeLine();

        // Skipped in v2-only mode, where the context is pinned to SSLv2 and an SSLv3 probe could
        // not succeed.
        if (!sslVersion.equalsIgnoreCase("v2")) {
            writeEM("Checking for " + "SSLv" + '3' + " support...");
            // A retry happens only if the first handshake did not already settle on SSLv3. For
            // example, a server that accepts TLS and SSLv3 negotiates TLS first, and then this
            // connection, pinned to SSL 3.0, sets okSSL3.
            if (!okSSL3) {
                context.setAllowedProtocolVersions(VERSION_SSL30, VERSION_SSL30);
                tryConnect(null);
            }
            if (okSSL3) {
                writer.println("SSLv" + '3' + " is supported by this server.");
            } else {
                writer.println("SSLv" + '3' + " is NOT supported by this server. <IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> SSLv" + '3' + " should be enabled");
            }
            writeLine();

            if (writer.checkError()) {
                // already disconnected
                return;
            }
        } else {
            // Keeps the SSLv3/TLS summary below tied to okTLS alone in v2-only mode.
            okSSL3 = false;
        }

        writeEM("Checking for " + "SSLv" + '2' + " support...");
        // Same narrowing as for SSLv3; the context stays pinned to SSLv2 until the summary re-pins
        // it before suite enumeration.
        if (!okSSL2) {
            context.setAllowedProtocolVersions(VERSION_SSL20, VERSION_SSL20);
            tryConnect(null);
        }
        if (okSSL2) {
            writer.println("SSLv" + '2' + " is supported by this server. <IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> SSLv" + '2' + " should be disabled");
        } else {
            writer.println("SSLv" + '2' + " is NOT supported by this server (ok).");
        }
        writeLine();

        if (writer.checkError()) {
            // already disconnected
            return;
        }

        writeEM("Server name returned in HTTP request:");
        if (serverId == null) {
            writer.println("(none)");
        } else {
            writer.print(escapeHtml(serverId));

            // The checks stop at the first match. Each token except microsoft-iis/ must appear
            // after position 0 (indexOf > 0), while microsoft-iis/ also matches at the start; for
            // example "Apache/2.4 (Unix) OpenSSL" matches through "unix".
            String sid = serverId.toLowerCase();
            boolean detected = false;

            if (!detected) {
                detected = sid.indexOf("mysql") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("php") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("perl") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("mod_") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("openssl") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("unix") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("windows") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("linux") > 0;
            }
            if (!detected) {
                detected = sid.indexOf("microsoft-iis/") >= 0;
            }
            if (detected) {
                writer.print("&nbsp;&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> Extended server signature found" +
                        " - should be disabled");
            }
            writer.println();
        }
        writeLine();

        // SSL v2 details
        if (sslVersion.equalsIgnoreCase("v2")) {
            writer.println("<P>");
            if (!okSSL2) {
                writer.print("SSL 2.0 is not supported by this server.");
                writeLine();
            } else {
                try {
                    writeEM("SSLv2 ciphersuites supported by this server:");
                    writer.println("<BLOCKQUOTE><PRE>");
                    printCipherSuiteList(writer, v2Suites);
                    writer.println("</PRE></BLOCKQUOTE>");

                    writeEM("SSLv2 ciphersuites NOT supported by this server:");
                    writer.println("<BLOCKQUOTE><PRE>");
                    // Starts from the full SSLv2 suite list built from CipherSuite.CS_SSL_V2 and
                    // subtracts the suites the server offered, leaving those it did not offer.
                    CipherSuiteList v2NonSuites = new CipherSuiteList(CipherSuite.CS_SSL_V2);
                    v2NonSuites.remove(v2Suites.toArray());
                    printCipherSuiteList(writer, v2NonSuites);
                    writer.println("</PRE></BLOCKQUOTE>");
                    writer.println("<SPAN CLASS=\"subtit\"><B>RSA Server Certificate</B></SPAN><BR>");
                    printCertificate(writer, v2Cert);
                } catch (Exception e) {
                }
            }
        }

        writer.println("<P>");
        writer.println("<HR SIZE=1>");
        writer.println("<SPAN CLASS=\"tit\"><B>SSLv3/TLS Summary</B></SPAN><BR>");
        // If neither SSLv3 nor TLS was negotiated, the enumeration is skipped entirely and the
        // report closes with the footer.
        boolean connectionPossible = okTLS || okSSL3;
        if (!connectionPossible) {
            writer.println("SSL 3.0 and TLS 1.0 are not supported by that server.<BR>");
            writer.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> SSLv3 and TLS should be enabled.<BR>");
            writeLine();
            writeFooter();
            return;
        }

        // Pins the enumeration to the best version found, so that every suite listed below belongs
        // to that version; this also replaces the SSLv2 pin left by the check above.
        if (okTLS) {
            context.setAllowedProtocolVersions(VERSION_TLS10, VERSION_TLS10);
        } else {
            context.setAllowedProtocolVersions(VERSION_SSL30, VERSION_SSL30);
        }

        context.setEnabledCipherSuiteList(testSuites);

        writeEM("Checking server supported "+"SSLv"+'3'+"/TLS ciphersuites ...");
        writer.println("<BLOCKQUOTE><PRE>");

        // each successful handshake removes the negotiated suite, so the next one reveals another supported suite
        while (testSuites.size() > 0) {
            try {
                // Every round opens a fresh connection, directly or through a new tunnel. Any
                // IOException, whether from connecting or from the handshake, ends the loop and
                // leaves the untried suites in testSuites.
                socket = newSocket();
                socket.setSoTimeout(SOCKET_TIMEOUT);
                socket.startHandshake();
                CipherSuite real = socket.getActiveCipherSuite();
                String cipherName = real.getName();
                writer.print(cipherName);
                // Key bits come from the suite's key length in bytes. DES and 3DES keys include
                // parity bits, so 8 bytes gives 64 bits, reported as 56, and 24 bytes gives 192
                // bits, reported as 112.
                int keyBits = real.getKeyLength() * 8;
                if ((keyBits == 64) && (cipherName.indexOf("_DES_") >= 0)) {
                    keyBits = 56;
                }
                if ((keyBits == 192) && (cipherName.indexOf("_3DES_") >= 0)) {
                    keyBits = 112;
                }
                writer.print("&nbsp;(" + keyBits + " Bit");
                // Anything below 100 bits gets the caution icon; for example DES at 56 bits is
                // flagged, while 3DES at 112 bits is not.
                if (keyBits < 100) {
                    writer.print(" <IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> - " +"insufficient encryption");
                }
                writer.println(")");
                // Returns without the footer, because the client can no longer receive output.
                if (writer.checkError()) {
                    return;
                }
                // Moving the suite into enSuites and marking its algorithms TRUE keeps the
                // not-supported list and the algorithm tables consistent with what was negotiated.
                testSuites.remove(real);
                enSuites.add(real);
                addCipherSuite(real, keyExchanges, ciphers, true);
            } catch (IOException e) {
                break;
            } finally {
            	// Each round's chain is recorded keyed by its leaf, so a server that presents
            	// different certificates for different suite families shows one chain per distinct
            	// leaf.
            	addCertificates(socket.getPeerCertificateChain());
            	close(socket);
            }
        }

        writer.println("</PRE></BLOCKQUOTE>");
        writeEM("SSLv3/TLS ciphersuites NOT supported or not enabled by this server:");
        writer.println("<BLOCKQUOTE><PRE>");
        // What remains in testSuites is every suite the loop never negotiated, including the ones
        // still untried when an exception ended the loop.
        printCipherSuiteList(writer, testSuites);
        writer.println("</PRE></BLOCKQUOTE>");

        writeNameAndValues(writer, "Supported cipher algorithms", ciphers);
        writer.println("<P>");
        writeNameAndValues(writer, "Supported key exchange algorithms", keyExchanges);

        // output certificates
        X509Certificate cert[];
        // Hashtable enumeration order is unspecified, so when several chains were collected they
        // may appear in any order.
        for (Enumeration en = serverCerts.elements(); en.hasMoreElements(); ) {
            cert = (X509Certificate[])en.nextElement();
            // Each chain is labelled with the certificate type of its leaf, cert[0].
            String certType = Utils.certTypeToString(Utils.getCertificateType(cert[0]));
            writer.println("<P>&nbsp;<BR>");
            printCertificateChain(writer, certType + " Certificate Chain", cert);
        }

        writeLine();

        // SSL v2 summary
        writer.println("<P>");
        writer.println("<HR SIZE=1>");
        writer.println("<SPAN CLASS=\"tit\"><B>SSLv2 Summary</B></SPAN><BR>");
        // Repeats the SSLv2 details in every mode, adding the caution that SSLv2 should be
        // disabled.
        if (!okSSL2) {
            writer.print("SSL 2.0 is not supported by this server (ok).");
            writeLine();
        } else {
            writer.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> SSLv2 should be disabled<BR>");
            writeEM("SSLv2 ciphersuites supported by this server:");
            writer.println("<BLOCKQUOTE><PRE>");
            printCipherSuiteList(writer, v2Suites);
            writer.println("</PRE></BLOCKQUOTE>");

            writeEM("SSLv2 ciphersuites NOT supported by this server:");
            writer.println("<BLOCKQUOTE><PRE>");
            CipherSuiteList v2NonSuites = new CipherSuiteList(CipherSuite.CS_SSL_V2);
            v2NonSuites.remove(v2Suites.toArray());
            printCipherSuiteList(writer, v2NonSuites);
            writer.println("</PRE></BLOCKQUOTE>");
            writer.println("<SPAN CLASS=\"subtit\"><B>RSA Server Certificate</B></SPAN><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=5><BR>");
            printCertificate(writer, v2Cert);
        }

        writeFooter();
    }



    /**
     * Returns early when no chain was delivered; a later chain whose leaf is equal to an earlier
     * one replaces that entry.
     */
    private void addCertificates(X509Certificate[] cert) {
        if (cert == null) return;
        serverCerts.put(cert[0], cert);
    }

    /**
     * A null socket means: open a fresh connection (see newSocket) with the context's current
     * protocol and suite settings. Otherwise the handshake runs on the given socket. The negotiated
     * version sets exactly one of the ok flags. The socket is always closed, and on failure the
     * exception is kept for the caller to report.
     */
    private boolean tryConnect(SSLSocket socket) {
        try {
            boolean connect =(socket == null);
            if (connect) {
                socket = newSocket();
                socket.setSoTimeout(SOCKET_TIMEOUT);
            }
            socket.startHandshake();
            int version = socket.getActiveProtocolVersion();
            if (version == VERSION_TLS10) {
                okTLS = true;
            } else if (version == VERSION_SSL30) {
                okSSL3 = true;
            } else if (version == VERSION_SSL20) {
                // Only the first SSLv2 handshake records the peer's suites and leaf certificate;
                // later SSLv2 handshakes leave them as they are.
                if (!okSSL2) {
                    okSSL2 = true;
                    v2Suites = socket.getPeerSupportedCipherSuiteList();
                    v2Cert = socket.getPeerCertificateChain()[0];
                }
            } else {
                // A version outside the three known values is treated like a failed handshake, so
                // no flag is set and the exception is kept.
                throw new IOException("Internal version error");
            }
            // The debug stream is detached before the HTTP request, so the exchange read by
            // getServerId is not written into the page.
            socket.setDebugStream((PrintStream) null);
            // The HTTP request runs on the same encrypted connection right after the handshake;
            // once serverId is set, later calls return immediately.
            getServerId(socket);
            return true;
        } catch (IOException e) {
            exception = e;
            return false;
        } finally {
            if (socket != null) {
                socket.setDebugStream((PrintStream) null);
            }
            close(socket);
            // Clears only the local parameter; the caller's reference still points to the closed
            // socket.
            socket = null;
        }
    }

    /**
     * A new connection to the server, through the tunnel of the next proxy when one is set.
     */
    private SSLSocket newSocket() throws IOException {
        if (nextProxyConfig == null) {
            // Relies on hostAddress having been resolved by showInfo.
            return new SSLSocket(hostAddress, port, context);
        }
        // Each call builds a new tunnel, because a tunnel carries exactly one SSL connection and
        // tryConnect closes every socket after use.
        SSLProxyHandshake sslProxyHandshake = new SSLProxyHandshake(nextProxyConfig, hostname, port, null);
        if (sslProxyHandshake.getProxyStatusCode() != 200) {
            throw new IOException("Connection to Proxy failed");
        }
        return new SSLSocket(sslProxyHandshake.getProxySocket(), context);
    }

    private void getServerId(Socket socket) {
        // Only the first successful reply is used, so the value shown comes from whichever
        // connection filled it first.
        if (serverId != null) {
            return;
        }
        if (socket == null) {
            return;
        }
        try {
            BufferedReader in =  Utils.getASCIIReader(socket.getInputStream());
            PrintWriter out = Utils.getASCIIWriter(socket.getOutputStream());
            // An HTTP/1.0 request for the root path; only the status line and headers are read,
            // and the body is never consumed.
            out.println("GET / HTTP/1.0");
            out.println();
            out.flush();
            String ln = in.readLine();
            // A reply that does not start with an HTTP/1.x status line leaves serverId null.
            if (ln == null || !ln.startsWith("HTTP/1.")) {
                return;
            }
            while (true) {
                ln = in.readLine();
                if (ln == null || ln.length() == 0) {
                    return;
                }
                // The match ignores case but needs exactly one space after the colon; for example
                // "Server: Apache" gives "Apache", while "Server:Apache" is skipped. If several
                // Server headers arrive, the last one wins.
                if (ln.toLowerCase().startsWith("server: ")) {
                    serverId = ln.substring("server: ".length()).trim();
                }
            }
        } catch (IOException ignore) {
        }
    }

    private void writeFooter() {
        writer.println("<P>");
        writer.println("<HR>");
        writeInfoMessage(writer);
        writer.println("</BODY></HTML>");
    }

    /**
     * The text is inserted without escaping, so callers must escape any server or user value
     * themselves, as showInfo does with the hostname.
     */
    private void writeEM(String s) {
        writer.println("<P><STRONG>"+s+"</STRONG><BR>");
    }

    private void writeLine() {
        writer.println("<BR>");
    }

    /**
     * The trace is escaped before it is inserted; t must not be null, since its stack trace is
     * always printed.
     */
    private void writeStackTrace(String comment, Throwable t) {
        if (comment != null) {
            writer.println(comment);
        }
        writer.println("<PRE>");
        CharArrayWriter trace = new CharArrayWriter();
        PrintWriter traceWriter = new PrintWriter(trace);
        t.printStackTrace(traceWriter);
        traceWriter.flush();
        writer.print(escapeHtml(trace.toString()));
        writer.println("</PRE>");
    }

    /**
     * null gives the text "null". The five HTML-special characters are replaced, so for example
     * a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "null";
        }
        StringBuffer buf = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    private static void init() {
        SSLInit.execute();
    }

    /**
     * Insertion sort over the table's String keys by String.compareTo, returning parallel Vectors
     * of keys and their Boolean values. Each key goes after all keys that compare less or equal;
     * for example "IDEA" inserted into [DES, RC4] lands at index 1. Uppercase letters sort before
     * lowercase.
     */
    private static Vector[] sortAlgorithms(Hashtable table) {
        int size = table.size();
        Vector keys = new Vector(size);
        Vector values = new Vector(size);
        for (Enumeration en = table.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            Boolean value = (Boolean)table.get(key);
            int index = 0;
            for (int cnt = 0, isize = keys.size(); cnt < isize; cnt++) {
                if (key.compareTo((String)keys.elementAt(cnt)) >= 0) {
                    index++;
                } else {
                    break;
                }
            }
            keys.insertElementAt(key, index);
            values.insertElementAt(value, index);
        }
        return new Vector[]{ keys, values };
    }

    /**
     * A new entry goes before the first element with a higher weight, so entries of equal weight
     * keep their arrival order. For example, a second CN is placed after the first CN but before
     * any O.
     */
    private static void insertSorted(Vector vector, AVA ava) {
        int weight = getWeight(ava.getType());
        for (int cnt = 0, size = vector.size(); cnt < size; cnt++) {
            AVA element = (AVA)vector.elementAt(cnt);
            if (weight < getWeight(element.getType())) {
                vector.insertElementAt(ava, cnt);
                return;
            }
        }
        vector.addElement(ava);
    }

    /**
     * Order in printed names: CN, surname, email, O, OU, then all unlisted types at 6, then ST, C
     * and L last.
     */
    private static int getWeight(ObjectID id) {
        if (id.equals(ObjectID.commonName)) {
            return 1;
        }
        if (id.equals(ObjectID.surName)) {
            return 2;
        }
        if (id.equals(ObjectID.emailAddress)) {
            return 3;
        }
        if (id.equals(ObjectID.organization)) {
            return 4;
        }
        if (id.equals(ObjectID.organizationalUnit)) {
            return 5;
        }
        if (id.equals(ObjectID.stateOrProvince)) {
            return 7;
        }
        if (id.equals(ObjectID.country)) {
            return 8;
        }
        if (id.equals(ObjectID.locality)) {
            return 9;
        }
        return 6;
    }

    /**
     * Drops everything from the first slash, so a value such as "DES/CBC" becomes "DES", while a
     * name without a slash is returned unchanged.
     */
    public static String getCipherName(CipherSuite suite) {
        String cipher = suite.getCipherAlgorithm();
        int slash = cipher.indexOf("/");
        if (slash != -1) {
            return cipher.substring(0, slash);
        }
        return cipher;
    }

    /**
     * TRUE always overwrites, but FALSE only fills a missing key, so once an algorithm is
     * supported it stays supported. For example, seeding RC4 with FALSE and then negotiating an
     * RC4 suite leaves RC4 as TRUE, and seeding it again afterwards does not reset it.
     */
    public static void addCipherSuite(CipherSuite suite, Hashtable keyExchanges, Hashtable ciphers, boolean supported) {
        Boolean value = supported ? TRUE : FALSE;
        String keyExchange = suite.getKeyExchangeAlgorithm();
        if (keyExchanges.get(keyExchange) == null || supported) {
            keyExchanges.put(keyExchange, value);
        }
        String cipherName = getCipherName(suite);
        if (ciphers.get(cipherName) == null || supported) {
            ciphers.put(cipherName, value);
        }
    }

    /**
     * Accepts null and swallows close errors, so the probe's cleanup paths can call it
     * unconditionally.
     */
    public static void close(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Prints one suite per line using its toString, or "(none)" for an empty list.
     */
    public static void printCipherSuiteList(PrintWriter writer, CipherSuiteList list) {
        if (list.size() != 0) {
            for (Enumeration en = list.elements(); en.hasMoreElements(); ) {
                writer.println(en.nextElement());
            }
            return;
        }
        writer.println("(none)");
    }

    /**
     * The heading name is written without escaping. Rows follow sortAlgorithms order, with each
     * Boolean shown as yes or no.
     */
    public static void writeNameAndValues(PrintWriter writer, String name, Hashtable table) {
        writer.println("<B>"+name+":</B><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=5><BR>");
        Vector[] sorted = sortAlgorithms(table);
        int size = sorted[0].size();
        writer.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=2>");
        writer.println("<TR BGCOLOR=\"#CCCCCC\"><TD><B>Algorithm Name</B></TD><TD><B>Supported</B></TD>");
        for (int cnt = 0; cnt < size; cnt++) {
            writer.println("<TR BGCOLOR=\"#EEEEEE\"><TD>");
            writer.print(sorted[0].elementAt(cnt));
            writer.println("</TD><TD>");
            // Auto-unboxing requires every value to be a non-null Boolean, which addCipherSuite
            // ensures.
            if ((Boolean)sorted[1].elementAt(cnt)) {
                writer.print("yes");
            } else {
                writer.print("no");
            }
            writer.println("</TD></TR>");
        }
        writer.println("</TABLE>");
    }

    /**
     * A single-certificate chain is flagged because the server sent no intermediate or root
     * certificate. In the icon row the current position is coloured and the rest are gray; for
     * example, with 3 certificates and cnt 1 the row reads gray→colour→gray.
     */
    public static void printCertificateChain(PrintWriter writer, String title, X509Certificate[] chain) {
        writer.println("<SPAN CLASS=\"subtit\"><B>"+title+"</B></SPAN><BR>");
        if (chain != null && chain.length != 0) {
            int length = chain.length;
            if (length == 1) {
                writer.print("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
                writer.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12></TD><TD NOWRAP>&nbsp;HTTPS/SSL server configuration error: intermediate certificate(s) or root certificate not delivered.</TD>");
                writer.println("</TR></TABLE><BR>");
            }
            for (int cnt = 0; cnt < length; cnt++) {
                StringBuffer icons = new StringBuffer();
                for (int pos = 0; pos < length; pos++) {
                    if (pos == cnt) {
                        icons.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/cert.gif\" WIDTH=12 HEIGHT=15>");
                    } else {
                        icons.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/certGray.gif\" WIDTH=12 HEIGHT=15>");
                    }
                    if (pos < length - 1) {
                        icons.append("&rarr;");
                    }
                }
                writer.print("<P><B>Certificate "+cnt+":</B> "+icons.toString()+"<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=5><BR>");
                printCertificate(writer, chain[cnt]);
            }
            return;
        }
        writer.println("(none)");
    }

    public static void printCertificate(PrintWriter writer, X509Certificate certificate) {
        // The cast requires the IAIK certificate class, and any other X509Certificate
        // implementation throws ClassCastException.
        iaik.x509.X509Certificate cert = (iaik.x509.X509Certificate)certificate;
        writer.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=2  BGCOLOR=\"#EEEEEE\">");
        writer.println("<tr>");
        writer.println("<th align=\"left\" valign=\"top\">Version</th>");
        writer.println("<td colspan=\"2\">"+cert.getVersion()+"</td>");
        writer.println("</tr>");
        writer.println("<tr>");
        writer.println("<th align=\"left\" valign=\"top\">Serial Number </th>");
        // The serial number is printed in hex with a 0x prefix.
        writer.println("<td colspan=\"2\">0x"+cert.getSerialNumber().toString(16)+"</td>");
        writer.println("</tr>");
        writer.println("<tr>");
        writer.println("<th align=\"left\" valign=\"top\">Signature Algorithm</th>");
        writer.println("<td colspan=\"2\">"+cert.getSigAlgName()+"</td>");
        writer.println("</tr>");
        writer.println("<tr>");
        writer.println("<th align=\"left\" valign=\"top\">Subject</th>");
        writer.println("<td colspan=\"2\">");
        printDN(writer, cert.getSubjectDN());
        writer.println("</td>");
        writer.println("</tr>");
        writer.println("</tr>");
        String validity = "Valid";
        // checkValidity tests against the current time, and the two exceptions only change the
        // validity label, so an expired certificate is still printed in full.
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            validity = "Valid: <IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12>&nbsp;&nbsp;Expired";
        } catch (CertificateNotYetValidException e) {
            validity = "Valid: <IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12>&nbsp;&nbsp;Not yet valid";
        }
        writer.println("<tr>");
        writer.println("<th rowspan=\"2\" align=\"left\" valign=\"top\" nowrap>"+validity+"</th>");
        writer.println("<td>Not Before</td>");
        writer.println("<td>"+cert.getNotBefore()+"</td>");
        writer.println("</tr>");
        writer.println("<tr>");
        writer.println("<td>Not After</td>");
        writer.println("<td>"+cert.getNotAfter()+"</td>");
        writer.println("</tr>");
        writer.println("<th align=\"left\" valign=\"top\">Issuer</th>");
        writer.println("<td colspan=\"2\">");
        printDN(writer, cert.getIssuerDN());
        writer.println("</td>");
        writer.println("<tr>");
        Key publicKey = cert.getPublicKey();
        String algorithm = publicKey.getAlgorithm();
        if (algorithm.equalsIgnoreCase("RSA")) {
            writer.println("<tr><th rowspan=\"4\" align=\"left\" valign=\"top\">Public Key</th>");
            writer.println("<td>Algorithm</td>");
            writer.println("<td>"+algorithm+"</td>");
            writer.println("</tr>");
            RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
            BigInteger modulus = rsaKey.getModulus();
            // RSA strength is taken from the modulus bit length; a 512-bit key, for example, gets
            // the warning, while 1024 bits does not.
            int keyBits = modulus.bitLength();
            writer.print("<tr><td>Key length</td><td NOWRAP>"+modulus.bitLength()+" bit");
            if (keyBits < 1024) {
                writer.print("&nbsp;&nbsp;&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> - Warning: key length too short");
            }
            writer.println("</td></tr>");
            printKeyValue(writer, "Modulus", modulus);
            printKeyValue(writer, "Public Exponent", rsaKey.getPublicExponent());
        } else if (algorithm.equalsIgnoreCase("DSA")) {
            writer.println("<tr><th rowspan=\"6\" align=\"left\" valign=\"top\">Public Key</th>");
            writer.println("<td>Algorithm</td>");
            writer.println("<td>"+algorithm+"</td>");
            writer.println("</tr>");
            DSAPublicKey dsaKey = (DSAPublicKey)publicKey;
            DSAParams params = dsaKey.getParams();
            // DSA strength is taken from the bit length of the prime P.
            int keyBits = params.getP().bitLength();
            writer.print("<tr><td>Key length</td><td NOWRAP>"+params.getP().bitLength()+" bit");
            if (keyBits < 1024) {
                writer.print("&nbsp;&nbsp;&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/certCaution.gif\" WIDTH=12 HEIGHT=12> - Warning: key length too short");
            }
            writer.println("</td></tr>");
            printKeyValue(writer, "Public Key", dsaKey.getY());
            printKeyValue(writer, "G", params.getG());
            printKeyValue(writer, "Q", params.getQ());
            printKeyValue(writer, "P", params.getP());
        } else if (algorithm.equalsIgnoreCase("DH")) {
            writer.println("<tr><th align=\"left\" valign=\"top\">Public Key</th>");
            writer.println("<td>Algorithm</td>");
            writer.println("<td>"+algorithm+"</td>");
            writer.println("</tr>");
        } else {
            writer.println("<tr><th rowspan=\"2\" align=\"left\" valign=\"top\">Public Key</th>");
            writer.println("<td>Algorithm</td>");
            writer.println("<td>"+algorithm+"</td>");
            writer.println("</tr>");
            writer.println("<tr>");
            writer.println("<td>Unknown key algorithm!</td>");
            writer.println("</tr>");
        }
        // A null enumeration is skipped. Extensions are numbered from 1 in the order they are
        // listed.
        Enumeration extensions = cert.listExtensions();
        if (extensions != null) {
            int number = 1;
            while (extensions.hasMoreElements()) {
                V3Extension extension = (V3Extension)extensions.nextElement();
                writer.println("<tr>");
                writer.println("<th align=\"left\" valign=\"top\" NOWRAP>Extension "+number+"</th>");
                writer.print("<td NOWRAP colspan=\"2\" NOWRAP>");
                writer.print(escapeHtml(extension.getName())+":<BR><SPAN CLASS=\"foot\">");
                try {
                    // The extension's toString is split into lines, and each line is escaped and
                    // ended with BR so that multi-line values keep their layout.
                    CharArrayWriter text = new CharArrayWriter();
                    text.write(extension.toString());
                    BufferedReader in = new BufferedReader(new CharArrayReader(text.toCharArray()));
                    while (true) {
                        String ln = in.readLine();
                        if (ln == null) {
                            break;
                        }
                        writer.println(escapeHtml(ln)+"<BR>");
                    }
                } catch (IOException e) {
                }
                writer.println("</SPAN></td>");
                writer.println("</tr>");
                number++;
            }
        }
        writer.println("</table>");
    }

    /**
     * principal must be an iaik Name. Single-letter short names are padded to two characters, so
     * "C" prints as "C&nbsp;" and the "=" signs line up.
     */
    public static void printDN(PrintWriter writer, Principal principal) {
        Vector avas = new Vector();
        // All RDNs are flattened into one list and reordered by getWeight, so the printed order
        // does not follow the certificate's encoding.
        for (Enumeration rdns = ((Name)principal).elements(); rdns.hasMoreElements(); ) {
            for (Enumeration en = ((RDN)rdns.nextElement()).elements(); en.hasMoreElements(); ) {
                insertSorted(avas, (AVA)en.nextElement());
            }
        }
        for (Enumeration en = avas.elements(); en.hasMoreElements(); ) {
            AVA ava = (AVA)en.nextElement();
            ObjectID type = ava.getType();
            Object value = ava.getValue();
            String shortName = type.getShortName();
            while (shortName.length() < 2) {
                shortName = shortName + "&nbsp;";
            }
            writer.println("<em>"+shortName+"</em> = "+escapeHtml(String.valueOf(value))+"<br>");
        }
    }

    public static void printKeyValue(PrintWriter writer, String name, BigInteger value) {
        writer.println("<tr>");
        writer.println("<td>"+name+"</td>");
        writer.print("<td><code>");
        // Digits are decimal, so toUpperCase changes nothing here. The do-while prints at least
        // one line, even for a single digit; for example, a 1024-bit modulus has 309 digits and
        // fills 8 lines.
        String digits = value.toString(10).toUpperCase();
        int pos = 0;
        // 40 digits per line
        do {
            writer.print("&nbsp;");
            writer.print(digits.substring(pos, Math.min(pos + 40, digits.length())));
            writer.println("<br>");
            pos += 40;
        } while (pos < digits.length());
        writer.println("</code></td></tr>");
    }

    public static void main(String[] args) {
        try {
            // Defaults to port 443, all protocol versions, a direct connection and no client
            // certificate, and writes the page to standard output.
            new SSLServerInfo(args.length > 0 ? args[0] : "www.yellownet.ch", args.length > 1 ? Integer.parseInt(args[1]) : 443, "", null, false, System.out, "http://www.vendor.example").showInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
