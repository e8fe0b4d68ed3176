/*
 * Wraps ReqContents with an algorithm identifier and an integrity bit string as a three-component
 * ASN.1 sequence, in the same shape as RepTIToken. Building resolves the algorithm name to an OID
 * and appends the three parts in order. init decodes them from positions 0, 1 and 2 and parses the
 * contents through ReqContents, so its token-id and version checks run.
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

public class ReqToken extends Sequence {
    private ReqContents reqContents;
    private AlgorithmId algId;
    private byte[] reqIntegrity;

    public ReqToken(ReqContents reqContents, String algName, 
                    AlgorithmParameters algParams, byte[] reqIntegrity) {
        this.reqContents = reqContents;
        addComponent(this.reqContents);
        try {
            // When building the identifier with parameters throws, one without parameters is
            // tried; if both throw, algId stays null.
            algId = new AlgorithmId(OID.getAlgOid(algName), algParams);
        } catch (Asn1Exception e) {
            try {
                // fall back to an algorithm id without parameters
                algId = new AlgorithmId(OID.getAlgOid(algName));
            } catch (Asn1Exception ex) { algId = null; }
        }
        addComponent(algId);
        this.reqIntegrity = reqIntegrity;
        addComponent(new BitString(this.reqIntegrity));
    }

    public ReqToken(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public ReqToken(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        reqContents = new ReqContents(((Asn1)components.get(0)).encode());
        algId = new AlgorithmId(((Asn1)components.get(1)).encode());
        reqIntegrity = ((BitString)components.get(2)).getBytes();
    }

    // Getters ...
    public ReqContents getReqContents() { return reqContents; }
    public AlgorithmId getAlgId() { return algId; }
    /**
     * This method and getAlgParams both dereference algId, so they need a token whose identifier
     * was built or decoded.
     */
    public String getAlgName() { return OID.getAlgName(algId.getOid()); }
    public AlgorithmParameters getAlgParams() { return algId.getParams(); }
    public byte[] getReqIntegrity() { return reqIntegrity; }
}
