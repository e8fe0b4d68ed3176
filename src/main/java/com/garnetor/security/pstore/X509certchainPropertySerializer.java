/*
 * Writes each certificate's DER encoding back to back in chain order, and reads them back with
 * CertificateFactory.generateCertificates, which accepts such a run of certificates. Any failure
 * becomes RuntimeWrappedException with the cause kept.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Serializes an X.509 certificate chain as the DER encodings of its certificates, one after the
 * other.
 */
public class X509certchainPropertySerializer implements PropertySerializer {

    public byte[] encode(Object property) {
        try {
            // A property that is not an X509Certificate array fails this cast and is wrapped
            // below.
            X509Certificate[] chain = (X509Certificate[]) property;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < chain.length; i++) {
                // No length or count is written; the boundaries come from each certificate's own
                // DER length.
                out.write(chain[i].getEncoded());
            }
            return out.toByteArray();
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Cannot encode certificate chain", e);
        }
    }

    public Object decode(byte[] encoded) {
        try {
            Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(
                    new ByteArrayInputStream(encoded));
            // The typed array makes a certificate of another type fail with ArrayStoreException,
            // which is wrapped below.
            return certs.toArray(new X509Certificate[certs.size()]);
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Cannot decode certificate chain", e);
        }
    }

    public String getPropertyDescription() {
        return "X.509 certificate chain";
    }

    public Class getAcceptingClass() {
        return X509Certificate[].class;
    }

    public String getType() {
        return "X509CertificateChain";
    }
}
