/*
 * Holds a certification path as an ASN.1 sequence of up to five optional, implicitly tagged
 * elements: user key id (0), user certificate (1), verification key id (2), verification
 * certificate (3) and a list of CA certificate pairs (4). The field constructor appends each
 * non-null part in that tag order. The decoding constructors run doDecode, then init walks the
 * elements with a single index, consuming each expected tag in turn and stopping once every
 * element is used. Certificates are rebuilt through the standard X.509 CertificateFactory.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Asn1String;
import com.garnetor.security.asn1.Constructed;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Primitive;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.Asn1Cert;
import com.garnetor.security.x509.CertificatePair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;

public class CertificationPath extends Sequence
{
    private byte[] userKeyId;
    private Certificate userCertif;
    private byte[] verifKeyId;
    private Certificate userVerifCertif;
    private CertificatePair[] caCertificates;

    /**
     * Construct certification path.
     */
    public CertificationPath(byte[] userKeyId,
                             Certificate userCertif,
                             byte[] verifyKeyId,
                             Certificate userVerifCertif,
                             CertificatePair[] caCertificates)
    {
        // get components
        this.userKeyId = userKeyId;
        // Each part is added only when non-null, so the sequence holds zero to five elements; the
        // fixed 0..4 order is what init relies on when it checks tags one after another.
        if (this.userKeyId != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)0);
            // Key identifiers are wrapped in Asn1String and certificates in Asn1Cert so each
            // becomes an encodable component.
            imp.addComponent(new Asn1String(this.userKeyId));
            addComponent(imp);
        }

        this.userCertif = userCertif;
        if (this.userCertif != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)1);
            imp.addComponent(new Asn1Cert(this.userCertif));
            addComponent(imp);
        }

        this.verifKeyId = verifyKeyId;
        if (this.verifKeyId != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)2);
            imp.addComponent(new Asn1String(this.verifKeyId));
            addComponent(imp);
        }

        this.userVerifCertif = userVerifCertif;
        if (this.userVerifCertif != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)3);
            imp.addComponent(new Asn1Cert(this.userVerifCertif));
            addComponent(imp);
        }

        this.caCertificates = caCertificates;
        // An empty CA array is treated like null, so no tag 4 element is written, though the field
        // still keeps the empty array.
        if ((this.caCertificates != null) &&
            (this.caCertificates.length > 0)) {

            Implicit imp = new Implicit((byte)0x80, (byte)4);
            // The pairs are placed in an inner sequence wrapped by tag 4, so init reads them back
            // as the components of one constructed element.
            Sequence seq = new Sequence();
            for (int i = 0; i < caCertificates.length; i++)
               seq.addComponent(this.caCertificates[i]);

            imp.addComponent(seq);
            addComponent(imp);
        }
    }

    /**
     * Construct certification path.
     */
    public CertificationPath(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /**
     * Construct certification path.
     */
    public CertificationPath(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    /**
     * Initialization of certification path.
     */
    private void init(InputStream encoded) throws Asn1Exception {

        // decode input stream
        doDecode(encoded);
        // i points at the next unread element. Each optional branch advances it only on a tag
        // match, so an absent part falls through to the next check with the same element.
        int i = 0;
        Asn1 comp;

        try {
            // certificate factory
            CertificateFactory cf = CertificateFactory.getInstance("X509");

            // user key identifier
            comp = (Asn1)components.get(i);
            // Example: for elements tagged 1 and 4, the tag 0 check fails, tag 1 is consumed
            // (i=1), the 2 and 3 checks fail, and the CA pairs are decoded from index 1.
            if (comp.getTagNumber() == 0) {
                // A key identifier is taken as the raw bytes of its primitive tagged element.
                userKeyId = ((Primitive)comp).getBytes();
                i++;
                // Returning once all elements are consumed leaves the later fields null and keeps
                // the next get from reading past the list.
                if (i == components.size())
                    return;
            }

            // user certificate
            comp = (Asn1)components.get(i);
            if (comp.getTagNumber() == 1) {
                ByteArrayInputStream bi = new ByteArrayInputStream(comp.encode());
                // The whole tagged element is re-encoded and handed to the certificate factory.
                userCertif = cf.generateCertificate(bi);
                i++;
                if (i == components.size())
                    return;
            }

            // verify key identifier
            comp = (Asn1)components.get(i);
            if (comp.getTagNumber() == 2) {
                verifKeyId = ((Primitive)comp).getBytes();
                i++;
                if (i == components.size())
                    return;
            }

            // user verification certificate
            comp = (Asn1)components.get(i);
            if (comp.getTagNumber() == 3) {
                ByteArrayInputStream bi = new ByteArrayInputStream(comp.encode());
                userVerifCertif = cf.generateCertificate(bi);
                i++;
                if (i == components.size())
                    return;
            }

            // ca certificates
            comp = (Asn1)components.get(i);
            // Whatever element remains here must be tag 4. Any other tag, including an
            // out-of-order 0 to 3 such as 2 followed by 1, ends decoding with Asn1Exception.
            if (comp.getTagNumber() == 4) {
                ArrayList con = ((Constructed)comp).getComponents();
                caCertificates = new CertificatePair[con.size()];
                int j = 0;
                for (Iterator it = con.iterator(); it.hasNext();) {
                    Asn1 ca = ((Asn1)it.next());
                    // Each inner element is re-encoded and decoded into a CertificatePair, filling
                    // the array in encoding order.
                    caCertificates[j] = new CertificatePair(ca.encode());
                    j++;
                }
            }
            else
                throw new Asn1Exception("Invalid tag number");
        }
        catch (CertificateException ce) {
            // Only the message of a certificate parsing failure is carried into the Asn1Exception.
            throw new Asn1Exception(ce.getMessage());
        }
    }

    /**
     * Get user key identifier.
     */
    public byte[] getUserKeyId() {
        return userKeyId;
    }

    /**
     * Get user certificate.
     */
    public Certificate getUserCertif() {
        return userCertif;
    }

    /**
     * Get verify key identifier.
     */
    public byte[] getVerifKeyId() {
        return verifKeyId;
    }

    /**
     * Get user verification certificate.
     */
    public Certificate getUserVerifCertif() {
        return userVerifCertif;
    }

    /**
     * Get certification authorities certificates.
     */
    public CertificatePair[] getCACertificates() {
        return caCertificates;
    }

}
