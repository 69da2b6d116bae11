// Stand-in for the iaik library (iaik.asn1.ObjectID), written from its callers; the SSL work
// is done with the JDK's JSSE. Only the members the callers use.
package iaik.asn1;

import java.util.Hashtable;

/**
 * An ASN.1 object identifier, e.g. the type of a name attribute.
 */
public class ObjectID {

    private static final Hashtable SHORT_NAMES = new Hashtable();

    public static final ObjectID commonName = new ObjectID("2.5.4.3", "CN");
    public static final ObjectID surName = new ObjectID("2.5.4.4", "SN");
    public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "EMAIL");
    public static final ObjectID organization = new ObjectID("2.5.4.10", "O");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "OU");
    public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "ST");
    public static final ObjectID country = new ObjectID("2.5.4.6", "C");
    public static final ObjectID locality = new ObjectID("2.5.4.7", "L");

    private String id;

    private ObjectID(String _id, String _shortName) {
        id = _id;
        SHORT_NAMES.put(_id, _shortName);
    }

    /** @param _id the dotted form, e.g. "2.5.4.3" */
    public ObjectID(String _id) {
        id = _id;
    }

    /** E.g. "CN"; the dotted form for types without a short name. */
    public String getShortName() {
        String shortName = (String)SHORT_NAMES.get(id);
        return (shortName == null) ? id : shortName;
    }

    public boolean equals(Object _other) {
        return (_other instanceof ObjectID) && ((ObjectID)_other).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
