package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The SPKM-specific request token format
 *
 * SpkmReq ::= SEQUENCE {
 *    requestToken ReqToken
 *    certifData [0] CertificationData OPTIONAL}
 */
public class SpkmReq extends Sequence {
    private ReqToken requestToken;
    private CertificationData certifData;

    public SpkmReq(ReqToken requestToken, CertificationData certifData) {
        super();

        // put the request token
        this.requestToken = requestToken;
        addComponent(this.requestToken);

        // certifData is encoded with implicit context tag [0]; null leaves it out.
        if(certifData != null) {
            // put the tagged certification data (implicit)
            this.certifData = certifData;
            // The class byte 0x80 is the context-specific class.
            Implicit imp = new Implicit((byte) 0x80, (byte) 0);
            imp.addComponent(this.certifData);
            addComponent(imp);
        }
    }

    public SpkmReq(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public SpkmReq(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        // get request token
        requestToken = new ReqToken(
                ((Asn1) components.get(0)).encode());
        // get certification data (if any)
        if(components.size() > 1) {
            // A second component tagged 0 is certification data; tag 1 is skipped without error;
            // any other tag throws.
            Asn1 comp = (Asn1) components.get(1);
            if(comp.getTagNumber() == 0) {
                // certification data
                certifData = new CertificationData(comp.encode());
            } else if(comp.getTagNumber() != 1) {
                // tag 1 is accepted and ignored
                throw new Asn1Exception("Bad tag number");
            }
        }
    }

    public ReqToken getRequestToken() {
        return requestToken;
    }

    public CertificationData getCertifData() {
        return certifData;
    }
}
