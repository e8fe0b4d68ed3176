package com.garnetor.security.asn1;

/**
 * Thrown when ASN.1 data cannot be encoded or decoded.
 */
public class Asn1Exception extends Exception {

    /**
     * No cause is kept; callers put the cause's text in the message.
     */
    public Asn1Exception(String message) {
        super(message);
    }
}
