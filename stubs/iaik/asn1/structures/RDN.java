// Stand-in for the iaik library (iaik.asn1.structures.RDN), written from its callers; the SSL
// work is done with the JDK's JSSE. Only the members the callers use.
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A relative distinguished name: the AVAs of one step of a name.
 */
public class RDN {

    private Vector avas = new Vector();

    void addAVA(AVA _ava) {
        avas.addElement(_ava);
    }

    /** The AVAs (AVA). */
    public Enumeration elements() {
        return avas.elements();
    }
}
