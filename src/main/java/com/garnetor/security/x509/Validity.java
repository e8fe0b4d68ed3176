package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;

/**
 * Validity ::= SEQUENCE { notBefore UTCTime, notAfter UTCTime }, kept as decoded.
 */
public class Validity extends Sequence {

    public Validity(byte[] encoded) throws Asn1Exception {
        // The two times stay as components, notBefore first, notAfter second.
        doDecode(new ByteArrayInputStream(encoded));
    }
}
