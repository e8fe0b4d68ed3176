package com.garnetor.security.util;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Oid;

/**
 * The object identifiers of the algorithms the SPKM context uses, by their JCA names.
 */
public class OID {

    /** Name and identifier; a name listed twice is given the first identifier. */
    private static final String[][] ALGS = {
        {"RSA", "1.2.840.113549.1.1.1"},
        {"MD5withRSA", "1.2.840.113549.1.1.4"},
        {"SHA1withRSA", "1.2.840.113549.1.1.5"},
        {"DESede", "1.2.840.113549.3.7"},
        {"DES", "1.3.14.3.2.7"},
        {"HmacSHA1", "1.3.6.1.5.5.8.1.2"},
        {"HmacSHA1", "1.2.840.113549.2.7"},
        {"SHA-1", "1.3.14.3.2.26"},
    };

    /**
     * Returns the identifier of an algorithm name (case ignored).
     *
     * @exception Asn1Exception if the name is not known
     */
    public static Oid getAlgOid(String name) throws Asn1Exception {
        // The first matching row wins, so getAlgOid("hmacsha1") returns 1.3.6.1.5.5.8.1.2, not the
        // second HmacSHA1 identifier.
        for (int i = 0; i < ALGS.length; i++)
            if (ALGS[i][0].equalsIgnoreCase(name))
                return new Oid(ALGS[i][1]);
        // A null name matches no row and also ends here, while getAlgName answers an unknown
        // identifier with null.
        throw new Asn1Exception("Unknown algorithm " + name);
    }

    /**
     * Returns the algorithm name of an identifier, or null when it is not known.
     */
    public static String getAlgName(Oid oid) {
        // Matching is on the dotted string, so 1.2.840.113549.2.7 also comes back as "HmacSHA1".
        String dotted = oid.toString();
        for (int i = 0; i < ALGS.length; i++)
            if (ALGS[i][1].equals(dotted))
                return ALGS[i][0];
        return null;
    }
}
