/*
 * Holds an AlgorithmIdentifier both as fields (the OID and optional JCA parameters) and as the
 * ASN.1 components this Sequence encodes. Built from an OID, the components are added in order;
 * built from bytes, they are decoded first and the fields are read from them.
 */
package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Null;
import com.garnetor.security.asn1.Oid;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL };
 * the parameters are carried as the DER encoding of their AlgorithmParameters.
 */
public class AlgorithmId extends Sequence {
    private Oid oid;
    private AlgorithmParameters params;

    public AlgorithmId(Oid oid) throws Asn1Exception {
        this(oid, null);
    }

    public AlgorithmId(Oid oid, AlgorithmParameters params) throws Asn1Exception {
        this.oid = oid;
        this.params = params;
        addComponent(oid);
        if (params != null) {
            try {
                // The parameters' DER is decoded back into an ASN.1 value, so it becomes the
                // second component after the OID.
                addComponent(decode(new ByteArrayInputStream(params.getEncoded())));
            } catch (IOException e) {
                throw new Asn1Exception("Bad parameters: " + e.getMessage());
            }
        }
    }

    /**
     * Decodes an algorithm id under whatever tag; the parameters are read as those of the
     * algorithm named by OID.getAlgName.
     */
    public AlgorithmId(byte[] encoded) throws Asn1Exception {
        doDecode(new ByteArrayInputStream(encoded));
        // The first component must be the OID, so an empty sequence is rejected.
        if (components.isEmpty() || !(components.get(0) instanceof Oid))
            throw new Asn1Exception("Bad algorithm id");
        oid = (Oid) components.get(0);
        // A NULL second component means no parameters, so params stays null.
        if (components.size() > 1 && !(components.get(1) instanceof Null)) {
            try {
                // An OID missing from the OID table gives a null name. That failure, like a bad
                // encoding, ends as an Asn1Exception.
                params = AlgorithmParameters.getInstance(OID.getAlgName(oid));
                params.init(((Asn1) components.get(1)).encode());
            } catch (Exception e) {
                throw new Asn1Exception("Bad parameters for " + oid + ": " + e);
            }
        }
    }

    public Oid getOid() {
        return oid;
    }

    public AlgorithmParameters getParams() {
        return params;
    }
}
