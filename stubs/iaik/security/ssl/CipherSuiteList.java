// Stand-in for the iaik SSL library (iaik.security.ssl.CipherSuiteList), written from its
// callers; the handshakes are done with the JDK's JSSE. Only the members the callers use.
package iaik.security.ssl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of cipher suites without duplicates.
 */
public class CipherSuiteList {

    private Vector suites = new Vector();

    /** An empty list. */
    public CipherSuiteList() {
    }

    /** A list of the given type: 3 holds every SSL 3.0 / TLS suite of this stand-in, other types none. */
    public CipherSuiteList(int _type) {
        if (_type == 3) {
            add(CipherSuite.CS_SSL_V3);
        }
    }

    public CipherSuiteList(CipherSuite[] _suites) {
        add(_suites);
    }

    private void add(CipherSuite[] _suites) {
        for (int i = 0; i < _suites.length; i++) {
            add(_suites[i]);
        }
    }

    public void add(CipherSuite _suite) {
        if (!suites.contains(_suite)) {
            suites.addElement(_suite);
        }
    }

    public void remove(CipherSuite _suite) {
        suites.removeElement(_suite);
    }

    public void remove(CipherSuite[] _suites) {
        for (int i = 0; i < _suites.length; i++) {
            remove(_suites[i]);
        }
    }

    /** The suites (CipherSuite) in list order. */
    public Enumeration elements() {
        return suites.elements();
    }

    public int size() {
        return suites.size();
    }

    public CipherSuite[] toArray() {
        CipherSuite[] array = new CipherSuite[suites.size()];
        suites.copyInto(array);
        return array;
    }
}
