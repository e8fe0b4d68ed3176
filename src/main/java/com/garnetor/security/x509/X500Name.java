package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, a SEQUENCE of RDNs; X500Principal gives its RFC 2253 form.
 */
public class X500Name extends Sequence {
    private X500Principal principal;

    /**
     * @param name the name in RFC 2253 form, for example "CN=alice,O=Example"
     */
    public X500Name(String name) throws Asn1Exception {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException e) {
            // X500Principal signals a bad name unchecked; it is rethrown as the checked
            // Asn1Exception.
            throw new Asn1Exception(e.getMessage());
        }
        doDecode(new ByteArrayInputStream(principal.getEncoded()));
    }

    /**
     * Decodes a name under whatever tag.
     */
    public X500Name(byte[] encoded) throws Asn1Exception {
        doDecode(new ByteArrayInputStream(encoded));
        // Re-encoded so that a name read under another tag can be handed to X500Principal.
        byte[] der = encode();
        // the same contents as an untagged SEQUENCE
        der[0] = 0x30;
        try {
            principal = new X500Principal(der);
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception(e.getMessage());
        }
    }

    /**
     * Returns the name in RFC 2253 form.
     */
    public String getName() {
        return principal.getName();
    }

    /**
     * Returns the RDNs in the order of the RFC 2253 form, most specific first.
     */
    public ArrayList getRDNs() {
        ArrayList rdns = new ArrayList();
        // DER holds the RDNs least specific first, RFC 2253 lists them most specific first; for
        // example the DER order C, O, CN gives CN, O, C.
        for (int i = components.size() - 1; i >= 0; i--) {
            // Each RDN is wrapped alone in a SEQUENCE so that X500Principal can render just that
            // one.
            Sequence one = new Sequence();
            one.addComponent((Asn1) components.get(i));
            rdns.add(new RDN(new X500Principal(one.encode()).getName()));
        }
        return rdns;
    }

    public boolean equals(Object other) {
        // Equality and the hash follow the principal, so they agree with each other.
        return other instanceof X500Name && principal.equals(((X500Name) other).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return getName();
    }
}
