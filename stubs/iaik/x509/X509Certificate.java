// Stand-in for the iaik library (iaik.x509.X509Certificate), written from its callers; the SSL
// work is done with the JDK's JSSE. Only the members the callers use.
package iaik.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import iaik.asn1.structures.Name;

/**
 * A JDK X.509 certificate with subject and issuer as Name and its extensions as V3Extension.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate _cert) {
        cert = _cert;
    }

    /** The subject, a Name. */
    public Principal getSubjectDN() {
        return new Name(cert.getSubjectX500Principal());
    }

    /** The issuer, a Name. */
    public Principal getIssuerDN() {
        return new Name(cert.getIssuerX500Principal());
    }

    /** The extensions (V3Extension), critical ones first. */
    public Enumeration listExtensions() {
        Vector extensions = new Vector();
        addExtensions(extensions, cert.getCriticalExtensionOIDs(), true);
        addExtensions(extensions, cert.getNonCriticalExtensionOIDs(), false);
        return extensions.elements();
    }

    private void addExtensions(Vector _extensions, Set _oids, boolean _critical) {
        if (_oids != null) {
            for (Iterator it = _oids.iterator(); it.hasNext(); ) {
                _extensions.addElement(new V3Extension(cert, (String)it.next(), _critical));
            }
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
    public void checkValidity(Date _date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(_date); }
    public int getVersion() { return cert.getVersion(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    public Date getNotBefore() { return cert.getNotBefore(); }
    public Date getNotAfter() { return cert.getNotAfter(); }
    public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
    public byte[] getSignature() { return cert.getSignature(); }
    public String getSigAlgName() { return cert.getSigAlgName(); }
    public String getSigAlgOID() { return cert.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
    public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
    public int getBasicConstraints() { return cert.getBasicConstraints(); }
    public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
    public void verify(PublicKey _key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(_key); }
    public void verify(PublicKey _key, String _provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert.verify(_key, _provider); }
    public String toString() { return cert.toString(); }
    public PublicKey getPublicKey() { return cert.getPublicKey(); }
    public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
    public Set getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
    public Set getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String _oid) { return cert.getExtensionValue(_oid); }
}
