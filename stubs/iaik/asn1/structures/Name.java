// Stand-in for the iaik library (iaik.asn1.structures.Name), written from its callers; the SSL
// work is done with the JDK's JSSE. Only the members the callers use.
package iaik.asn1.structures;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.ObjectID;

/**
 * An X.500 name (subject or issuer of a certificate) as its RDNs, read from its DER encoding.
 */
public class Name implements Principal {

    private X500Principal principal;
    private Vector rdns = new Vector();

    public Name(X500Principal _principal) {
        principal = _principal;
        // Name ::= SEQUENCE OF SET OF SEQUENCE { type OBJECT IDENTIFIER, value ANY }
        byte[] der = _principal.getEncoded();
        int[] name = tlv(der, 0);
        for (int pos = name[1]; pos < name[2]; ) {
            int[] set = tlv(der, pos);
            RDN rdn = new RDN();
            for (int avaPos = set[1]; avaPos < set[2]; ) {
                int[] ava = tlv(der, avaPos);
                int[] type = tlv(der, ava[1]);
                int[] value = tlv(der, type[2]);
                rdn.addAVA(new AVA(new ObjectID(oid(der, type)), string(der, value)));
                avaPos = ava[2];
            }
            rdns.addElement(rdn);
            pos = set[2];
        }
    }

    /** Tag, start and end of the content of the DER element at _pos. */
    private static int[] tlv(byte[] _der, int _pos) {
        int tag = _der[_pos++] & 0xff;
        int length = _der[_pos++] & 0xff;
        if (length > 0x7f) {
            int bytes = length & 0x7f;
            length = 0;
            while (bytes-- > 0) {
                length = (length << 8) | (_der[_pos++] & 0xff);
            }
        }
        return new int[] { tag, _pos, _pos + length };
    }

    private static String oid(byte[] _der, int[] _tlv) {
        StringBuffer buf = new StringBuffer();
        long value = 0;
        for (int i = _tlv[1]; i < _tlv[2]; i++) {
            value = (value << 7) | (_der[i] & 0x7f);
            if ((_der[i] & 0x80) == 0) {
                if (buf.length() == 0) {
                    int first = (int)Math.min(value / 40, 2);
                    buf.append(first).append('.').append(value - 40 * first);
                } else {
                    buf.append('.').append(value);
                }
                value = 0;
            }
        }
        return buf.toString();
    }

    private static String string(byte[] _der, int[] _tlv) {
        Charset charset = StandardCharsets.ISO_8859_1;
        if (_tlv[0] == 0x0c) {
            charset = StandardCharsets.UTF_8;
        } else if (_tlv[0] == 0x1e) {
            charset = StandardCharsets.UTF_16BE;
        } else if (_tlv[0] == 0x1c) {
            charset = Charset.forName("UTF-32BE");
        }
        return new String(_der, _tlv[1], _tlv[2] - _tlv[1], charset);
    }

    /** The RDNs (RDN), most significant first. */
    public Enumeration elements() {
        return rdns.elements();
    }

    public String getName() {
        return principal.getName();
    }

    public String toString() {
        return getName();
    }
}
