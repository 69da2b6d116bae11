// Stand-in for the iaik SSL library (iaik.security.ssl.Utils), written from its callers; the
// handshakes are done with the JDK's JSSE. Only the members the callers use.
package iaik.security.ssl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

/**
 * Helpers: 8-bit text streams (lines end in CRLF) and certificate types.
 */
public class Utils {

    public static PrintWriter getASCIIWriter(OutputStream _out) {
        return getASCIIWriter(_out, false);
    }

    public static PrintWriter getASCIIWriter(OutputStream _out, boolean _autoFlush) {
        return new PrintWriter(new OutputStreamWriter(_out, StandardCharsets.ISO_8859_1), _autoFlush) {
            public void println() {
                print("\r\n");
                if (_autoFlush) {
                    flush();
                }
            }
        };
    }

    public static BufferedReader getASCIIReader(InputStream _in) {
        return new BufferedReader(new InputStreamReader(_in, StandardCharsets.ISO_8859_1));
    }

    /** The TLS client certificate type of the certificate's key: 1 RSA, 2 DSS, 64 ECDSA, 0 other. */
    public static int getCertificateType(X509Certificate _cert) {
        String algorithm = _cert.getPublicKey().getAlgorithm();
        if (algorithm.equals("RSA")) {
            return 1;
        }
        if (algorithm.equals("DSA")) {
            return 2;
        }
        return algorithm.equals("EC") ? 64 : 0;
    }

    public static String certTypeToString(int _type) {
        switch (_type) {
            case 1: return "RSA";
            case 2: return "DSS";
            case 64: return "ECDSA";
            default: return "Unknown";
        }
    }
}
