package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import org.garnetor.security.util.RuntimeWrappedException;

/**
 * A CRL as an ASN.1 value: it encodes as the CRL's own DER.
 */
public class Asn1CRL extends Asn1 {
    private byte[] der;

    public Asn1CRL(X509CRL crl) {
        // Tag 16 is SEQUENCE, the outer type of a CRL's DER.
        tagNum = 16;
        try {
            der = crl.getEncoded();
        } catch (CRLException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public byte[] encode() {
        // Returns the stored array itself, so callers must not change it.
        return der;
    }
}
