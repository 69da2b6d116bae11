package syteto.proxysniffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * PKCS#12 items (the bytes of a .p12 file and its password), one of them active:
 * the client certificate chain and private key used for https.
 */
public class PKCS12Container implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  // .p12 bytes (byte[]) and passwords (String) of the items
  private Vector items = new Vector();
  private Vector passwords = new Vector();
  private int activeIndex = -1;
  
  /**
   * Adds a PKCS#12 item and makes it the active one
   * @param p12 bytes of the .p12 file
   * @param password its password
   */
  public void addItem(byte[] p12, String password) {
    items.addElement(p12);
    passwords.addElement(password);
    activeIndex = items.size()-1;
  }
  
  public boolean hasActiveItem() {
    return activeIndex>=0;
  }
  
  /**
   * Returns the certificate chain of the active item
   */
  public X509Certificate[] getActiveCertArray() throws IOException {
    try {
      KeyStore ks = load();
      Certificate[] chain = ks.getCertificateChain(keyAlias(ks));
      return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }
    catch(GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Returns the private key of the active item
   */
  public PrivateKey getActivePrivateKey() throws IOException {
    try {
      KeyStore ks = load();
      return (PrivateKey)ks.getKey(keyAlias(ks), ((String)passwords.elementAt(activeIndex)).toCharArray());
    }
    catch(GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
  
  private KeyStore load() throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream((byte[])items.elementAt(activeIndex)), ((String)passwords.elementAt(activeIndex)).toCharArray());
    return ks;
  }
  
  private static String keyAlias(KeyStore ks) throws IOException, GeneralSecurityException {
    for(Object alias : Collections.list(ks.aliases())) if(ks.isKeyEntry((String)alias)) return (String)alias;
    throw new IOException("no private key in PKCS#12 item");
  }
}
