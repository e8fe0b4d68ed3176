/*
 * Builds and parses the header of an SPKM wrap token: a SEQUENCE starting with a fixed token id
 * and the context id. Up to three optional elements follow under implicit context tags 0, 1 and 2,
 * holding the integrity algorithm, the confidentiality algorithm and the send sequence number. The
 * building constructor adds each optional element only when its argument is non-null, always in
 * tag order. init checks the token id and then walks the optional elements in the same order, so
 * both sides agree on position. The name and parameter getters answer null when the matching
 * algorithm is absent.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;

/**
 * WRAP token header
 *
 * WrapHeader ::= SEQUENCE {
 *      tok-id          INTEGER,
 *      context-id      BIT STRING,
 *      int-alg         [0] AlgorithmId OPTIONAL,
 *      conf-alg        [1] AlgorithmId OPTIONAL,
 *      snd-seq         [2] SeqNum OPTIONAL     }
 *
 */
public class WrapHeader extends Sequence {
    /**
     * The field initializer runs before the constructor body, so the encoder writes this value;
     * init replaces it with the decoded value and rejects anything else.
     */
    private int tokId = 0x0201;
    private byte[] contextId;
    private AlgorithmId intAlg;
    private AlgorithmId confAlg;
    private SeqNum sndSeq;

    public WrapHeader(byte[] contextId,
                      String intAlgName, AlgorithmParameters intAlgParams,
                      String confAlgName, AlgorithmParameters confAlgParams,
                      SeqNum sndSeq) {
        super();
        // add the token id component
        addComponent(new com.garnetor.security.asn1.Integer(tokId));

        // add the context id component
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));

        // add the integrity algorithm (optional)
        if(intAlgName != null) {
            // Falls back from identifier-with-parameters to OID-only when Asn1Exception is thrown;
            // if both fail, intAlg is null.
            try {
                intAlg = new AlgorithmId(OID.getAlgOid(intAlgName), intAlgParams);
            } catch (Asn1Exception e) {
                try {
                    intAlg = new AlgorithmId(OID.getAlgOid(intAlgName));
                } catch (Asn1Exception e2) {
                    intAlg = null;
                }
            }
            // int-alg is encoded with implicit context tag [0]; class byte 0x80 is the
            // context-specific class.
            Implicit imp = new Implicit((byte) 0x80, (byte) 0);
            imp.addComponent(intAlg);
            addComponent(imp);
        }

        // add the confidentiality algorithm (optional)
        if(confAlgName != null) {
            try {
                confAlg = new AlgorithmId(OID.getAlgOid(confAlgName), confAlgParams);
            } catch (Asn1Exception e) {
                try {
                    confAlg = new AlgorithmId(OID.getAlgOid(confAlgName));
                } catch (Asn1Exception e2) {
                    confAlg = null;
                }
            }
            Implicit imp = new Implicit((byte) 0x80, (byte) 1);
            imp.addComponent(confAlg);
            addComponent(imp);
        }


        // add the sequence number (optional)
        this.sndSeq = sndSeq;
        if(this.sndSeq != null) {
            // Tag 2 is added last so that init, which expects tags in rising order, finds it after
            // any [0] and [1] elements.
            Implicit imp = new Implicit((byte) 0x80, (byte) 2);
            imp.addComponent(this.sndSeq);
            addComponent(imp);
        }
    }

    public WrapHeader(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public WrapHeader(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    /**
     * i tracks the next unread component; each optional element is taken only if its tag matches
     * the one expected at that point.
     */
    private void init(InputStream encoded) throws Asn1Exception {
        int i = 0;
        doDecode(encoded);

        // get the token id
        tokId = ((com.garnetor.security.asn1.Integer) components.get(i++)).getInt();
        if(tokId != 0x0201) {
            throw new Asn1Exception("Invalid token id");
        }
        // get the context id
        contextId = ((BitString) components.get(i++)).getBytes();
        // get optional components (if any)
        if(i == components.size()) {
            return;
        }
        Asn1 comp = (Asn1) components.get(i);
        if(comp.getTagNumber() == 0) {
            // integrity algorithm
            intAlg = new AlgorithmId(comp.encode());
            i++;
            // if there are more components, get them
            if(i == components.size()) {
                return;
            }
        }
        comp = (Asn1) components.get(i);
        if(comp.getTagNumber() == 1) {
            // confidentiality algorithm
            confAlg = new AlgorithmId(comp.encode());
            i++;
            // if there are more components, get them
            if(i == components.size()) {
                return;
            }
        }
        // Whatever remains at this point must carry tag 2. For example, components id, context,
        // [1], [0] read the confidentiality algorithm and then fail here, because tag 0 is not
        // allowed after tag 1. Components after snd-seq are not examined.
        comp = (Asn1) components.get(i);
        if(comp.getTagNumber() == 2) {
            // sequence number
            sndSeq = new SeqNum(comp.encode());
        } else {
            throw new Asn1Exception("Bad tag number");
        }
    }

    public byte[] getContextId() {
        return contextId;
    }

    public AlgorithmId getIntAlg() {
        return intAlg;
    }

    /**
     * Returns null for a header without int-alg, including decoded ones that omitted the [0]
     * element.
     */
    public String getIntAlgName() {
        if(intAlg != null) {
            return OID.getAlgName(intAlg.getOid());
        }
        return null;
    }

    public AlgorithmParameters getIntAlgParams() {
        if(intAlg != null) {
            return intAlg.getParams();
        }
        return null;
    }

    public AlgorithmId getConfAlg() {
        return confAlg;
    }

    public String getConfAlgName() {
        if(confAlg != null) {
            return OID.getAlgName(confAlg.getOid());
        }
        return null;
    }

    public AlgorithmParameters getConfAlgParams() {
        if(confAlg != null) {
            return confAlg.getParams();
        }
        return null;
    }

    public SeqNum getSndSeq() {
        return sndSeq;
    }
}
