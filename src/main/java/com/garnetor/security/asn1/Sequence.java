package com.garnetor.security.asn1;

/**
 * An ASN.1 SEQUENCE.
 */
public class Sequence extends Constructed {

    public Sequence() {
        // Universal 16 with the constructed bit gives identifier 0x30.
        tagNum = 16;
    }
}
