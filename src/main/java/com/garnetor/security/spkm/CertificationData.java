/*
 * Wraps an optional certification path and an optional X.509 CRL as an ASN.1 sequence whose
 * elements carry implicit tags 0 and 1. When built from objects, each non-null part is wrapped and
 * appended in tag order. When built from bytes, the sequence is decoded by the inherited doDecode,
 * and init turns the tagged elements back into a CertificationPath and an X509CRL.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Constructed;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.Asn1CRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class CertificationData extends Sequence
{
    private CertificationPath certPath;
    private X509CRL crl;

    /**
     * Construct certification data.
     */
    public CertificationData(CertificationPath certPath, X509CRL crl)
    {
        this.certPath = certPath;
        this.crl = crl;

        if (this.certPath != null) {
            // Tag 0 marks the path so init can tell it apart from the CRL; a null part is simply
            // left out, so both nulls give an empty sequence.
            Implicit imp = new Implicit((byte)0x80, (byte)0);
            imp.addComponent(this.certPath);
            addComponent(imp);
        }

        if (this.crl != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)1);
            // Asn1CRL turns the X509CRL into an encodable component under tag 1.
            imp.addComponent(new Asn1CRL(this.crl));
            addComponent(imp);
        }
    }

    /**
     * Construct certification data.
     */
    public CertificationData(byte[] encoded) throws Asn1Exception {

        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /**
     * Construct certification data.
     */
    public CertificationData(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    /**
     * Initialization of certification data.
     */
    private void init(InputStream encoded) throws Asn1Exception {

        // decode input stream
        doDecode(encoded);
        int i = 0;
        // i counts the tagged elements consumed so far; the first element is read as a constructed
        // one.
        Constructed cons = (Constructed)components.get(i);

        // certification path
        if (cons.getTagNumber() == 0) {
            certPath = new CertificationPath(cons.encode());
            i++;
        }

        // If the path was the only element, decoding stops here and crl stays null.
        if (i == components.size())
            return;

        // certification revocation list
        cons = (Constructed)components.get(i);
        // The element at this point must carry tag 1. A first element that is neither 0 nor 1 also
        // lands here with i still 0 and is rejected.
        if (cons.getTagNumber() == 1) {
            ByteArrayInputStream bi = new ByteArrayInputStream(cons.encode());
            CertificateFactory cf = null;
            try {
                // The standard X.509 factory parses the re-encoded element; its checked exceptions
                // are rethrown as Asn1Exception keeping only the message.
                cf = CertificateFactory.getInstance("X509");
                crl = (X509CRL) cf.generateCRL(bi);
            } catch (CertificateException ce) {
                throw new Asn1Exception(ce.getMessage());
            } catch (CRLException crle) {
                throw new Asn1Exception(crle.getMessage());
            }
        }
        else
            throw new Asn1Exception("Invalid tag number");
    }

    /**
     * Get certification path.
     */
    public CertificationPath getCertPath() {
        return certPath;
    }

    /**
     * Get CRL.
     */
    public X509CRL getCRL() {
        return crl;
    }

}
