package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.garnetor.security.util.RuntimeWrappedException;

/**
 * A certificate as an ASN.1 value: it encodes as the certificate's own DER.
 */
public class Asn1Cert extends Asn1 {
    private byte[] der;

    public Asn1Cert(Certificate cert) {
        // Tag 16 is SEQUENCE, the outer type of a certificate's DER.
        tagNum = 16;
        try {
            der = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            // An encoding failure is rethrown unchecked, so encode itself never fails.
            throw new RuntimeWrappedException(e);
        }
    }

    public byte[] encode() {
        // Returns the stored array itself, so callers must not change it.
        return der;
    }
}
