/*
 * Represents an SPKM error token as an ASN.1 SEQUENCE of an error token, an algorithm identifier
 * and an integrity bit string. One constructor builds the sequence from parts for encoding and
 * adds the components in that order. The two decoding constructors share init, which lets the
 * inherited doDecode fill the component list and then rebuilds each typed field from it by
 * position. The algorithm name and parameter getters read through the stored AlgorithmId.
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
 * SPKM error token
 *
 * SpkmError ::= SEQUENCE {
 *      errorToken              ErrorToken
 *      algId                   AlgorithmIdentifier
 *      integrity               Integrity }
 *
 * Integrity ::= BIT STRING
 *
 */
public class SpkmError extends Sequence {
    private ErrorToken errorToken;
    private AlgorithmId algId;
    private byte[] integrity;

    public SpkmError(ErrorToken errorToken, String algName,
                     AlgorithmParameters algParams, byte[] integrity) {
        super();

        // put the error token
        this.errorToken = errorToken;
        addComponent(this.errorToken);

        // put the algorithm identifier
        try {
            // Tries the identifier with parameters first; if that throws Asn1Exception it retries
            // with the OID alone, and if that also fails algId stays null.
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
        this.integrity = integrity;
        addComponent(new BitString(this.integrity));
    }

    public SpkmError(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public SpkmError(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        // Component 0 is encoded again and parsed by ErrorToken so the field holds the typed
        // object rather than the generic element doDecode produced; positions 0, 1 and 2 must
        // match the order the building constructor uses.
        errorToken = new ErrorToken(
                ((Asn1) components.get(0)).encode());
        algId = new AlgorithmId(((Asn1) components.get(1)).encode());
        integrity = ((BitString) components.get(2)).getBytes();
    }

    public ErrorToken getErrorToken() {
        return errorToken;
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

    public byte[] getIntegrity() {
        return integrity;
    }
}
