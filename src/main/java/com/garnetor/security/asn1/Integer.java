/*
 * Contents are BigInteger's two's-complement big-endian bytes, so 128 becomes 00 80; getInt keeps
 * only the low 32 bits of the value.
 */
package com.garnetor.security.asn1;

import java.math.BigInteger;

/**
 * An ASN.1 INTEGER.
 */
public class Integer extends Primitive {

    public Integer(int value) {
        this(BigInteger.valueOf(value));
    }

    public Integer(BigInteger value) {
        tagNum = 2;
        contents = value.toByteArray();
    }

    public int getInt() {
        return getBigInt().intValue();
    }

    public BigInteger getBigInt() {
        return new BigInteger(contents);
    }
}
