// Stand-in for the iaik library (iaik.asn1.structures.AVA), written from its callers; the SSL
// work is done with the JDK's JSSE. Only the members the callers use.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * An attribute value assertion of a name, e.g. CN=www.example.org.
 */
public class AVA {

    private ObjectID type;
    private Object value;

    AVA(ObjectID _type, Object _value) {
        type = _type;
        value = _value;
    }

    public ObjectID getType() {
        return type;
    }

    /** The value, a String. */
    public Object getValue() {
        return value;
    }
}
