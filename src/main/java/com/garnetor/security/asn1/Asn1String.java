package com.garnetor.security.asn1;

/**
 * An ASN.1 OCTET STRING.
 */
public class Asn1String extends Primitive {

    public Asn1String(byte[] octets) {
        tagNum = 4;
        // The array is kept, not copied; decoding starts from null and fills it.
        contents = octets;
    }
}
