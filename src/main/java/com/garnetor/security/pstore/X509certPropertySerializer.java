/*
 * Converts an X509Certificate to its DER bytes with getEncoded and back through an X.509
 * CertificateFactory. Any failure, including a property of the wrong class in encode or bytes that
 * are not a certificate in decode, surfaces as RuntimeWrappedException carrying the cause.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Serializes an X.509 certificate as its DER encoding.
 */
public class X509certPropertySerializer implements PropertySerializer {

    public byte[] encode(Object property) {
        try {
            return ((X509Certificate) property).getEncoded();
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Cannot encode certificate", e);
        }
    }

    public Object decode(byte[] encoded) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Cannot decode certificate", e);
        }
    }

    public String getPropertyDescription() {
        return "X.509 certificate";
    }

    public Class getAcceptingClass() {
        return X509Certificate.class;
    }

    public String getType() {
        return "X509Certificate";
    }
}
