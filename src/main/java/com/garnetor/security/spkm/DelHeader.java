/*
 * Builds and parses a header as an ASN.1 sequence: a fixed token id integer, the context id as a
 * bit string, an optional integrity algorithm under tag 0 and an optional send sequence number
 * under tag 1. The field constructor resolves an algorithm name to an AlgorithmId through
 * OID.getAlgOid. The decoding constructors run doDecode, check the token id, then read the
 * optional tail in tag order. getAlgName and getAlgParams derive their results from the stored
 * AlgorithmId.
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

public class DelHeader extends Sequence
{
    /**
     * The field constructor writes this token id, and init throws unless decoded data carries the
     * same value.
     */
    private int tokId = 0x0301;
    private byte[] contextId;
    private AlgorithmId intAlg;
    private SeqNum sndSeq;

    /**
    * Construct delegation header.
    */
    public DelHeader(byte[] contextId,
                     String algName,
                     AlgorithmParameters algParams,
                     SeqNum sndSeq) {

        // get components
        addComponent(new com.garnetor.security.asn1.Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));

        if (algName != null) {
            // First tries to build the algorithm with the supplied parameters, then retries with
            // the OID alone. If both fail, intAlg is null, but the tag 0 wrapper is still
            // appended.
            try {
                intAlg = new AlgorithmId(OID.getAlgOid(algName), algParams);
            }
            catch (Asn1Exception e) {
                try {
                    intAlg = new AlgorithmId(OID.getAlgOid(algName));
                }
                catch (Asn1Exception e1) {
                    intAlg = null;
                }
            }
            Implicit imp = new Implicit((byte)0x80, (byte)0);
            imp.addComponent(intAlg);
            addComponent(imp);
        }

        this.sndSeq = sndSeq;
        // The send sequence number is written under tag 1 only when present.
        if (this.sndSeq != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)1);
            imp.addComponent(this.sndSeq);
            addComponent(imp);
        }
    }

    /**
    * Construct delegation header.
    */
    public DelHeader(byte[] encoded) throws Asn1Exception {

        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /**
    * Construct delegation header from byte array given as input stream.
    */
    public DelHeader(InputStream encoded) throws Asn1Exception {

        init(encoded);
    }

    /**
     * Initialization of delegation header.
     */
    private void init(InputStream encoded) throws Asn1Exception {

        // decode input stream
        doDecode(encoded);
        int i = 0;

        // get token id
        tokId = ((com.garnetor.security.asn1.Integer)components.get(i++)).getInt();
        // Any other token type is rejected before the rest of the sequence is read.
        if (tokId != 0x0301)
            throw new Asn1Exception("Invalid token id");

        // get context id
        contextId = ((BitString)components.get(i++)).getBytes();

        // Only the token id and context id are required; a two-element sequence leaves intAlg and
        // sndSeq null.
        if (i == components.size())
            return;

        // get integrity algorithm
        Asn1 comp = (Asn1)components.get(i);
        if (comp.getTagNumber() == 0) {
            intAlg = new AlgorithmId(comp.encode());
            i++;
            if (i == components.size())
                return;
        }

        // get send sequence number
        comp = (Asn1)components.get(i);
        // After an optional tag 0, any remaining element must be tag 1; anything else fails
        // decoding.
        if (comp.getTagNumber() == 1)
            sndSeq = new SeqNum(comp.encode());
        else
            throw new Asn1Exception("Bad tag number");
    }

    /**
    * Get context identifier.
    */
    public byte[] getContextId() {
        return contextId;
    }

    /**
    * Get integrity algorithm.
    */
    public AlgorithmId getIntAlg() {
        return intAlg;
    }

    /**
    * Get name of integrity algorithm.
    */
    public String getAlgName() {
        // Maps the stored OID back to a name through OID.getAlgName; returns null when no
        // algorithm was set or decoded.
        if (intAlg != null)
            return OID.getAlgName(intAlg.getOid());
        else
            return null;
    }

    /**
    * Get parameters of integrity algorithm.
    */
    public AlgorithmParameters getAlgParams() {
        if (intAlg != null)
            return intAlg.getParams();
        else
            return null;
    }

    /**
    * Get send sequence number.
    */
    public SeqNum getSndSeq() {
        return sndSeq;
    }

}
