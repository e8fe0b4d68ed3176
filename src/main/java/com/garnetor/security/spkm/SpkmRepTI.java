/*
 * Represents the SPKM target response token: a SEQUENCE holding a RepTIToken and, when supplied,
 * CertificationData. The builder adds the certification data only if it is non-null, and init
 * mirrors that by checking how many components were decoded. Both fields are rebuilt from
 * re-encoded components, so getCertifData returns null when the token carried none.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The SPKM-specific response token format (target token).
 *
 * SpkmRepTI ::= SEQUENCE {
 *    response      RepTIToken
 *    certifData    CertificationData OPTIONAL}
 */
public class SpkmRepTI extends Sequence {
    private RepTIToken responseToken;
    private CertificationData certifData;

    public SpkmRepTI(RepTIToken responseToken, CertificationData certifData) {
        super();

        // put the response token
        this.responseToken = responseToken;
        addComponent(this.responseToken);

        // The certification data is added without a context tag, so a decoder can recognize it
        // only by its position.
        if(certifData != null) {
            // put the certification data
            this.certifData = certifData;
            addComponent(this.certifData);
        }
    }

    public SpkmRepTI(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public SpkmRepTI(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        responseToken = new RepTIToken(
                ((Asn1) components.get(0)).encode());
        // Any second component is taken as CertificationData, whatever its tag; with a single
        // component certifData stays null.
        if(components.size() > 1) {
            certifData = new CertificationData(
                    ((Asn1) components.get(1)).encode());
        }
    }

    public RepTIToken getResponseToken() {
        return responseToken;
    }

    public CertificationData getCertifData() {
        return certifData;
    }
}
