// Stand-in for the iaik library (iaik.x509.V3Extension), written from its callers; the SSL
// work is done with the JDK's JSSE. Only the members the callers use.
package iaik.x509;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A certificate extension: its name and its content as text.
 */
public class V3Extension {

    private static final String[][] NAMES = {
        { "2.5.29.14", "SubjectKeyIdentifier" }, { "2.5.29.15", "KeyUsage" },
        { "2.5.29.17", "SubjectAltName" }, { "2.5.29.18", "IssuerAltName" },
        { "2.5.29.19", "BasicConstraints" }, { "2.5.29.31", "CRLDistributionPoints" },
        { "2.5.29.32", "CertificatePolicies" }, { "2.5.29.35", "AuthorityKeyIdentifier" },
        { "2.5.29.37", "ExtendedKeyUsage" }, { "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess" },
    };

    private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    private static final String[] GENERAL_NAMES = { "otherName", "rfc822Name", "dNSName", "x400Address",
        "directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

    private X509Certificate cert;
    private String oid;
    private boolean critical;

    V3Extension(X509Certificate _cert, String _oid, boolean _critical) {
        cert = _cert;
        oid = _oid;
        critical = _critical;
    }

    /** E.g. "KeyUsage"; the OID for extensions without a name here. */
    public String getName() {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i][0].equals(oid)) {
                return NAMES[i][1];
            }
        }
        return oid;
    }

    /** The content, one item a line: decoded for key usage, basic constraints, alt names, extended key usage, else hex. */
    public String toString() {
        StringBuffer buf = new StringBuffer(critical ? "critical\n" : "");
        try {
            if (oid.equals("2.5.29.15")) {
                boolean[] usage = cert.getKeyUsage();
                for (int i = 0; i < usage.length && i < KEY_USAGES.length; i++) {
                    if (usage[i]) {
                        buf.append(KEY_USAGES[i]).append('\n');
                    }
                }
            } else if (oid.equals("2.5.29.19")) {
                int pathLength = cert.getBasicConstraints();
                buf.append(pathLength < 0 ? "ca: false" : "ca: true" + (pathLength == Integer.MAX_VALUE ? "" : ", path length: " + pathLength));
            } else if (oid.equals("2.5.29.17") || oid.equals("2.5.29.18")) {
                Collection names = oid.equals("2.5.29.17") ? cert.getSubjectAlternativeNames() : cert.getIssuerAlternativeNames();
                for (Iterator it = names.iterator(); it.hasNext(); ) {
                    List name = (List)it.next();
                    buf.append(GENERAL_NAMES[(Integer)name.get(0)]).append(": ").append(name.get(1)).append('\n');
                }
            } else if (oid.equals("2.5.29.37")) {
                for (Iterator it = cert.getExtendedKeyUsage().iterator(); it.hasNext(); ) {
                    buf.append(it.next()).append('\n');
                }
            } else {
                // the DER value inside the extension's OCTET STRING
                byte[] value = cert.getExtensionValue(oid);
                int start = 2 + (((value[1] & 0x80) == 0) ? 0 : value[1] & 0x7f);
                for (int i = start; i < value.length; i++) {
                    buf.append((i == start) ? "" : ((i - start) % 16 == 0) ? "\n" : ":").append(String.format("%02X", value[i] & 0xff));
                }
            }
        } catch (CertificateParsingException e) {
            buf.append(e);
        }
        return buf.toString();
    }
}
