/*
 * Wraps a RepTIContents value with an algorithm identifier and an integrity bit string as a
 * three-component ASN.1 sequence. The building constructor resolves the algorithm name to an OID
 * and appends contents, identifier and integrity value in that order. init decodes the same three
 * positions back and parses the contents through RepTIContents, so its token-id check applies.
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

public class RepTIToken extends Sequence {
    private RepTIContents repTIContents;
    private AlgorithmId algId;
    private byte[] repTIInteg;

    public RepTIToken(RepTIContents repTIContents, String algName, 
                      AlgorithmParameters algParams, byte[] repTIInteg) {
        this.repTIContents = repTIContents;
        addComponent(this.repTIContents);
        try {
            // If building the identifier with parameters throws, one without parameters is tried;
            // if that also throws, algId stays null.
            algId = new AlgorithmId(OID.getAlgOid(algName), algParams);
        } catch (Asn1Exception e) {
            try {
                // fall back to an algorithm id without parameters
                algId = new AlgorithmId(OID.getAlgOid(algName));
            } catch (Asn1Exception ex) { algId = null; }
        }
        addComponent(algId);
        this.repTIInteg = repTIInteg;
        addComponent(new BitString(this.repTIInteg));
    }

    public RepTIToken(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public RepTIToken(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        repTIContents = new RepTIContents(((Asn1)components.get(0)).encode());
        algId = new AlgorithmId(((Asn1)components.get(1)).encode());
        repTIInteg = ((BitString)components.get(2)).getBytes();
    }

    // Getters ...
    public RepTIContents getRepTIContents() { return repTIContents; }
    public AlgorithmId getAlgId() { return algId; }
    /**
     * Maps the stored OID back to a name. This method and getAlgParams both dereference algId, so
     * they need a non-null identifier.
     */
    public String getAlgName() { return OID.getAlgName(algId.getOid()); }
    public AlgorithmParameters getAlgParams() { return algId.getParams(); }
    public byte[] getRepTIInteg() { return repTIInteg; }
}
