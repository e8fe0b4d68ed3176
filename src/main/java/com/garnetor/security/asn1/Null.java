/*
 * Encodes as tag number 5 with zero contents octets.
 */
package com.garnetor.security.asn1;

/**
 * The ASN.1 NULL.
 */
public class Null extends Primitive {

    public Null() {
        tagNum = 5;
        contents = new byte[0];
    }
}
