// Stand-in for the iaik SSL library (iaik.security.ssl.SSLClientContext), written from its
// callers; the handshakes are done with the JDK's JSSE. Only the members the callers use.
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The settings of the client side: what an SSLSocket made with it offers. It trusts every
 * server certificate and keeps no sessions, so each handshake is a full one.
 */
public class SSLClientContext {

    /** JSSE names of the versions 0x300 (SSL 3.0) to 0x304 (TLS 1.3); SSL 2.0 has none. */
    static final String[] PROTOCOLS = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

    private int minVersion = 0x300;
    private int maxVersion = 0x301;
    private CipherSuiteList enabledSuites = new CipherSuiteList(3);
    private X509Certificate[] clientChain;
    private PrivateKey clientKey;

    /** No sessions are kept by this stand-in (as with a null session manager). */
    public void setSessionManager(Object _sessionManager) {
    }

    /** Every server certificate is accepted by this stand-in (as with a null chain verifier). */
    public void setChainVerifier(Object _chainVerifier) {
    }

    /** The protocol versions offered, as on the wire (2: SSL 2.0, 0x300: SSL 3.0, 0x301: TLS 1.0). */
    public void setAllowedProtocolVersions(int _min, int _max) {
        minVersion = _min;
        maxVersion = _max;
    }

    /** The certificate chain and key sent when the server asks for a client certificate. */
    public void addClientCredentials(X509Certificate[] _chain, PrivateKey _key) {
        clientChain = _chain;
        clientKey = _key;
    }

    /** The suites offered; the list is kept, so later changes to it apply to later handshakes. */
    public void setEnabledCipherSuiteList(CipherSuiteList _suites) {
        enabledSuites = _suites;
    }

    /** The JSSE names of the allowed versions. */
    String[] getProtocols() {
        Vector names = new Vector();
        for (int version = Math.max(minVersion, 0x300); version <= maxVersion && version - 0x300 < PROTOCOLS.length; version++) {
            names.addElement(PROTOCOLS[version - 0x300]);
        }
        return (String[])names.toArray(new String[0]);
    }

    /** The enabled suites that JSSE knows, i.e. that are among its supported names. */
    String[] getCipherSuites(String[] _supported) {
        List supported = Arrays.asList(_supported);
        Vector names = new Vector();
        for (Enumeration en = enabledSuites.elements(); en.hasMoreElements(); ) {
            String name = ((CipherSuite)en.nextElement()).getName();
            if (supported.contains(name)) {
                names.addElement(name);
            }
        }
        return (String[])names.toArray(new String[0]);
    }

    /** A socket factory of a new JSSE context, so that no session is resumed. */
    SSLSocketFactory getSocketFactory() throws IOException {
        KeyManager[] keyManagers = null;
        if (clientKey != null) {
            keyManagers = new KeyManager[] { new X509ExtendedKeyManager() {
                public String chooseClientAlias(String[] _keyType, Principal[] _issuers, Socket _socket) { return "client"; }
                public String[] getClientAliases(String _keyType, Principal[] _issuers) { return new String[] { "client" }; }
                public X509Certificate[] getCertificateChain(String _alias) { return clientChain; }
                public PrivateKey getPrivateKey(String _alias) { return clientKey; }
                public String chooseServerAlias(String _keyType, Principal[] _issuers, Socket _socket) { return null; }
                public String[] getServerAliases(String _keyType, Principal[] _issuers) { return null; }
            } };
        }
        TrustManager acceptAll = new X509ExtendedTrustManager() {
            public void checkServerTrusted(X509Certificate[] _chain, String _authType) { }
            public void checkServerTrusted(X509Certificate[] _chain, String _authType, Socket _socket) { }
            public void checkServerTrusted(X509Certificate[] _chain, String _authType, SSLEngine _engine) { }
            public void checkClientTrusted(X509Certificate[] _chain, String _authType) { }
            public void checkClientTrusted(X509Certificate[] _chain, String _authType, Socket _socket) { }
            public void checkClientTrusted(X509Certificate[] _chain, String _authType, SSLEngine _engine) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext jsse = SSLContext.getInstance("TLS");
            jsse.init(keyManagers, new TrustManager[] { acceptAll }, null);
            return jsse.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
