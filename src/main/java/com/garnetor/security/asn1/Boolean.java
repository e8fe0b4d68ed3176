package com.garnetor.security.asn1;

/**
 * An ASN.1 BOOLEAN; a non-zero value is true.
 */
public class Boolean extends Primitive {

    public Boolean(int value) {
        tagNum = 1;
        // DER writes TRUE as 0xFF; every non-zero value maps to it.
        contents = new byte[] {(byte) (value != 0 ? 0xFF : 0)};
    }

    public boolean getTruth() {
        return contents[0] != 0;
    }
}
