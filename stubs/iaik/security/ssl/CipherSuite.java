// Stand-in for the iaik SSL library (iaik.security.ssl.CipherSuite), written from its callers;
// the handshakes are done with the JDK's JSSE. Only the members the callers use.
package iaik.security.ssl;

/**
 * A cipher suite. Its name is the JSSE name where JSSE has the suite; suites that JSSE does
 * not know (SSLv2, private) are never offered, so a handshake with only them fails.
 */
public class CipherSuite {

    /** Private RSA suite with RC2 and MD5 (not known to JSSE). */
    public static final CipherSuite PRIVATE_RSA_WITH_RC2_CBC_MD5 = new CipherSuite("PRIVATE_RSA_WITH_RC2_CBC_MD5", "RSA", "RC2/CBC", 16);

    /** The SSL 2.0 suites (JSSE speaks no SSLv2). */
    public static final CipherSuite[] CS_SSL_V2 = {
        new CipherSuite("SSL_CK_RC4_128_WITH_MD5", "RSA", "RC4", 16),
        new CipherSuite("SSL_CK_RC4_128_EXPORT40_WITH_MD5", "RSA_EXPORT", "RC4", 5),
        new CipherSuite("SSL_CK_RC2_128_CBC_WITH_MD5", "RSA", "RC2/CBC", 16),
        new CipherSuite("SSL_CK_RC2_128_CBC_EXPORT40_WITH_MD5", "RSA_EXPORT", "RC2/CBC", 5),
        new CipherSuite("SSL_CK_IDEA_128_CBC_WITH_MD5", "RSA", "IDEA/CBC", 16),
        new CipherSuite("SSL_CK_DES_64_CBC_WITH_MD5", "RSA", "DES/CBC", 8),
        new CipherSuite("SSL_CK_DES_192_EDE3_CBC_WITH_MD5", "RSA", "DESede/CBC", 24),
    };

    /** The SSL 3.0 / TLS 1.0 suites, by their JSSE names. */
    static final CipherSuite[] CS_SSL_V3 = {
        new CipherSuite("SSL_RSA_WITH_NULL_MD5", "RSA", "NULL", 0),
        new CipherSuite("SSL_RSA_WITH_NULL_SHA", "RSA", "NULL", 0),
        new CipherSuite("SSL_RSA_EXPORT_WITH_RC4_40_MD5", "RSA_EXPORT", "RC4", 5),
        new CipherSuite("SSL_RSA_WITH_RC4_128_MD5", "RSA", "RC4", 16),
        new CipherSuite("SSL_RSA_WITH_RC4_128_SHA", "RSA", "RC4", 16),
        new CipherSuite("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "RSA_EXPORT", "DES/CBC", 5),
        new CipherSuite("SSL_RSA_WITH_DES_CBC_SHA", "RSA", "DES/CBC", 8),
        new CipherSuite("SSL_RSA_WITH_3DES_EDE_CBC_SHA", "RSA", "DESede/CBC", 24),
        new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", "RSA", "AES/CBC", 16),
        new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA", "RSA", "AES/CBC", 32),
        new CipherSuite("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "DHE_RSA_EXPORT", "DES/CBC", 5),
        new CipherSuite("SSL_DHE_RSA_WITH_DES_CBC_SHA", "DHE_RSA", "DES/CBC", 8),
        new CipherSuite("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "DHE_RSA", "DESede/CBC", 24),
        new CipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "DHE_RSA", "AES/CBC", 16),
        new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "DHE_RSA", "AES/CBC", 32),
        new CipherSuite("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "DHE_DSS_EXPORT", "DES/CBC", 5),
        new CipherSuite("SSL_DHE_DSS_WITH_DES_CBC_SHA", "DHE_DSS", "DES/CBC", 8),
        new CipherSuite("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "DHE_DSS", "DESede/CBC", 24),
        new CipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "DHE_DSS", "AES/CBC", 16),
        new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "DHE_DSS", "AES/CBC", 32),
        new CipherSuite("TLS_ECDHE_RSA_WITH_NULL_SHA", "ECDHE_RSA", "NULL", 0),
        new CipherSuite("TLS_ECDHE_RSA_WITH_RC4_128_SHA", "ECDHE_RSA", "RC4", 16),
        new CipherSuite("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "ECDHE_RSA", "DESede/CBC", 24),
        new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "ECDHE_RSA", "AES/CBC", 16),
        new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "ECDHE_RSA", "AES/CBC", 32),
        new CipherSuite("TLS_ECDHE_ECDSA_WITH_NULL_SHA", "ECDHE_ECDSA", "NULL", 0),
        new CipherSuite("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "ECDHE_ECDSA", "RC4", 16),
        new CipherSuite("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "ECDHE_ECDSA", "DESede/CBC", 24),
        new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "ECDHE_ECDSA", "AES/CBC", 16),
        new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "ECDHE_ECDSA", "AES/CBC", 32),
    };

    private String name;
    private String keyExchange;
    private String cipher;
    private int keyLength;

    private CipherSuite(String _name, String _keyExchange, String _cipher, int _keyLength) {
        name = _name;
        keyExchange = _keyExchange;
        cipher = _cipher;
        keyLength = _keyLength;
    }

    /** The SSL 3.0 / TLS suite of this JSSE name, or null. */
    static CipherSuite forName(String _name) {
        for (int i = 0; i < CS_SSL_V3.length; i++) {
            if (CS_SSL_V3[i].name.equals(_name)) {
                return CS_SSL_V3[i];
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /** E.g. "RSA", "DHE_RSA", "ECDHE_ECDSA". */
    public String getKeyExchangeAlgorithm() {
        return keyExchange;
    }

    /** JCA style, e.g. "RC4", "AES/CBC", "DESede/CBC", "NULL". */
    public String getCipherAlgorithm() {
        return cipher;
    }

    /** The cipher key length in bytes (parity bits of DES keys included). */
    public int getKeyLength() {
        return keyLength;
    }

    public String toString() {
        return name;
    }
}
