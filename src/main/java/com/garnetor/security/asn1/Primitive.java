package com.garnetor.security.asn1;

/**
 * A primitive value; its contents octets are kept as they are encoded.
 */
public class Primitive extends Asn1 {
    /** The contents octets. */
    protected byte[] contents;

    public byte[] getBytes() {
        // The array itself; changes to it show in encode.
        return contents;
    }

    public byte[] encode() {
        return toDer(classType, tagNum, contents);
    }
}
