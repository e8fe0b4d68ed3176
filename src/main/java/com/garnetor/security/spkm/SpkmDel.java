/*
 * Builds and parses a two-component ASN.1 sequence of a DelHeader and an integrity checksum bit
 * string. The building constructor appends both in that order. init decodes the stream and reads
 * the header from position 0 and the checksum from position 1.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SpkmDel extends Sequence {
    private DelHeader delHeader; 
    private byte[] intCksum;   

    /**
     * Builds SPKM delete token object 
     */
    public SpkmDel(DelHeader delHeader, byte[] intCksum) {
        this.delHeader = delHeader;
        addComponent(this.delHeader);
        this.intCksum = intCksum;
        addComponent(new BitString(this.intCksum));
    }

    /** Constructor given DER encoded sequence */
    public SpkmDel(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /** Constructor given DER encoded sequence */
    public SpkmDel(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        // The header component is re-encoded and parsed as a DelHeader, so the DelHeader decoding
        // rules apply.
        delHeader = new DelHeader(((Asn1)components.get(0)).encode());
        intCksum = ((BitString)components.get(1)).getBytes();
    }

    // Getters
    public DelHeader getDelHeader() { return delHeader; }
    public byte[] getIntCksum() { return intCksum; }
}
