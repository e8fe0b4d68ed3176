package com.garnetor.security.asn1;

/**
 * An ASN.1 BIT STRING of whole octets; contents keep the unused-bits octet first.
 */
public class BitString extends Primitive {

    public BitString() {
        tagNum = 3;
        // Only the unused-bits octet, 0: an empty bit string.
        contents = new byte[] {0};
    }

    public BitString(byte[] bits) {
        this();
        // The unused-bits octet stays 0, since all octets are whole.
        contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
    }

    /**
     * Returns the bits without the unused-bits octet.
     */
    public byte[] getBytes() {
        byte[] bits = new byte[contents.length - 1];
        System.arraycopy(contents, 1, bits, 0, bits.length);
        return bits;
    }
}
