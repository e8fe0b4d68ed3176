/*
 * Represents the SPKM initiator response token: a SEQUENCE of a RepITToken, an algorithm
 * identifier and an integrity bit string. The building constructor adds those three components in
 * order. The byte-array and stream constructors both go through init, which decodes the sequence
 * and rebuilds each field from the component at the matching position. getAlgName and getAlgParams
 * derive their answers from the stored AlgorithmId.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;

/**
 * The SPKM-specific response token format (initiator token).
 *
 * SpkmRepIT ::= SEQUENCE {
 *    response    RepITToken
 *    algId       AlgorithmIdentifier
 *    repITInteg  Integrity}
 *
 * Integrity ::= BIT STRING
 */
public class SpkmRepIT extends Sequence {
    private RepITToken responseToken;
    private AlgorithmId algId;
    private byte[] repITInteg;

    public SpkmRepIT(RepITToken responseToken, String algName,
                     AlgorithmParameters algParams, byte[] repITInteg) {
        super();

        // put the response token
        this.responseToken = responseToken;
        addComponent(this.responseToken);

        // put the algorithm identifier
        try {
            // If building the identifier with parameters throws Asn1Exception, it is retried with
            // just the OID; a second failure leaves algId null.
            algId = new AlgorithmId(OID.getAlgOid(algName), algParams);
        } catch (Asn1Exception e) {
            try {
                algId = new AlgorithmId(OID.getAlgOid(algName));
            } catch (Asn1Exception e2) {
                algId = null;
            }
        }
        addComponent(algId);

        // put the integrity
        this.repITInteg = repITInteg;
        addComponent(new BitString(this.repITInteg));
    }

    public SpkmRepIT(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public SpkmRepIT(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        // doDecode leaves generic elements, so each one is encoded again and fed to its type's
        // constructor; positions 0 to 2 must follow the same order the building constructor adds
        // them in.
        responseToken = new RepITToken(
                ((Asn1) components.get(0)).encode());
        algId = new AlgorithmId(((Asn1) components.get(1)).encode());
        repITInteg = ((BitString) components.get(2)).getBytes();
    }

    public RepITToken getResponseToken() {
        return responseToken;
    }

    public AlgorithmId getAlgId() {
        return algId;
    }

    public String getAlgName() {
        return OID.getAlgName(algId.getOid());
    }

    public AlgorithmParameters getAlgParams() {
        return algId.getParams();
    }

    public byte[] getRepITInteg() {
        return repITInteg;
    }
}
