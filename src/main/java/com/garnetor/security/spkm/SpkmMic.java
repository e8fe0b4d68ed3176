/*
 * Holds an SPKM MIC token: a SEQUENCE of a MIC header followed by the integrity checksum as a bit
 * string. The building constructor adds the two components in that order, and init relies on the
 * same order when it turns the decoded components back into a MicHeader and the checksum bytes.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The SPKM-specific MIC token format.
 *
 * SpkmMic ::= SEQUENCE {
 *      micHeader       MicHeader
 *      intCksum        BitString       }
 *
 */
public class SpkmMic extends Sequence {
    private MicHeader micHeader;
    private byte[] intCksum;

    public SpkmMic(MicHeader micHeader, byte[] intCksum) {
        super();
        this.micHeader = micHeader;
        addComponent(micHeader);
        this.intCksum = intCksum;
        addComponent(new BitString(this.intCksum));
    }

    public SpkmMic(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public SpkmMic(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        // The header is encoded again and parsed by MicHeader's own constructor so the field has
        // its typed form, not the generic decoded element.
        micHeader = new MicHeader(((Asn1) components.get(0)).encode());
        intCksum = ((BitString) components.get(1)).getBytes();
    }

    public MicHeader getMicHeader() {
        return micHeader;
    }

    public byte[] getIntCksum() {
        return intCksum;
    }
}
