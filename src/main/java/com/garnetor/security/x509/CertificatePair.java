package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;

/**
 * CertificatePair ::= SEQUENCE { forward [0] Certificate OPTIONAL, reverse [1] Certificate
 * OPTIONAL }, kept as decoded.
 */
public class CertificatePair extends Sequence {

    public CertificatePair(byte[] encoded) throws Asn1Exception {
        // Either certificate, both or neither stay as components in the order found.
        doDecode(new ByteArrayInputStream(encoded));
    }
}
