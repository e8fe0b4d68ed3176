/*
 * Holds the body of an SPKM wrap token: a SEQUENCE of two bit strings, the integrity checksum
 * first and the data second. The building constructor wraps each byte array in a BitString in that
 * order, and init reads them back by the same positions after doDecode has filled the component
 * list.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The SPKM-specific WRAP token body format.
 *
 * WrapBody ::= SEQUENCE {
 *      intCksum        BIT STRING,
 *      data            BIT STRING      }
 *
 */
public class WrapBody extends Sequence {
    private byte[] intCksum;
    private byte[] data;

    public WrapBody(byte[] intCksum, byte[] data) {
        super();
        this.intCksum = intCksum;
        addComponent(new BitString(this.intCksum));
        this.data = data;
        addComponent(new BitString(this.data));
    }

    public WrapBody(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public WrapBody(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        // Each component is cast to BitString, so a decoded element of another type at position 0
        // or 1 makes the cast fail.
        intCksum = ((BitString) components.get(0)).getBytes();
        data = ((BitString) components.get(1)).getBytes();
    }

    public byte[] getIntCksum() {
        return intCksum;
    }

    public byte[] getData() {
        return data;
    }
}
