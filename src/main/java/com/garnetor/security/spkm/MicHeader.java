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
 * A class used to encode the SPKM MicToken Header.
 *
 */
public class MicHeader extends Sequence {

    /**
     * Token id 0x0101 marks a MIC token; decoding rejects any other value.
     */
    private int tokId = 0x0101;
    private byte[] contextId;
    private AlgorithmId intAlg;
    private SeqNum sndSeq;

    /**
     * Constructs a MicHeader with the specified contextId, algName, and sndSeq.
     *
     * If the algorithm id cannot be built, it is left null.
     *
     * @param contextId The contextId SPKM Init/Accept tokens.
     * @param algName The string name of the Algorithm.
     * @param algParams The parameters of the Algorithm.
     * @param sndSeq The sndSeq of the SpkmMic.
     */
    public MicHeader(byte[] contextId,
		     String algName,
		     AlgorithmParameters algParams,
		     SeqNum sndSeq) {

	addComponent(new com.garnetor.security.asn1.Integer(tokId));

	this.contextId = contextId;
	// The context id is encoded as a BIT STRING.
	addComponent(new BitString(this.contextId));

	if (algName != null) {
	    try {
		// If building with parameters fails, the id is built again without them. If that also
		// fails, a null intAlg is still added under tag [0].
		intAlg = new AlgorithmId(OID.getAlgOid(algName), algParams);
	    } catch (Asn1Exception e) {
		try {
		    intAlg = new AlgorithmId(OID.getAlgOid(algName));
		} catch (Asn1Exception e2) {
		    intAlg = null;
		}
	    }

	    Implicit imp = new Implicit((byte) 0x80, (byte) 0);
	    imp.addComponent(intAlg);
	    addComponent(imp);
	}

	this.sndSeq = sndSeq;

	if (sndSeq != null) {
	    // Tag [1]. The fields are optional, but when present they must appear in this order,
	    // because init reads [0] before [1].
	    Implicit imp = new Implicit((byte) 0x80, (byte) 1);
	    imp.addComponent(this.sndSeq);
	    addComponent(imp);
	}
    }

    /**
     * Constructs a MicHeader by decoding contents from the specified
     * bytes.
     *
     * @param encoded The DER encoded bytes.
     */
    public MicHeader(byte[] encoded) throws Asn1Exception {
	ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
	init(bin);
    }

    /**
     * Constructs a MicHeader by decoding contents from the specified
     * InputStream.
     *
     * @param encoded The DER encoded bytes.
     */
    public MicHeader(InputStream encoded) throws Asn1Exception {
	init(encoded);
    }

    private void init (InputStream encoded) throws Asn1Exception {
	int i = 0;
	doDecode(encoded);

	tokId = ((com.garnetor.security.asn1.Integer) components.get(i++)).getInt();

	if (tokId != 0x101) {
	    throw new Asn1Exception("Invalid token id");
	}

	contextId = ((BitString) components.get(i++)).getBytes();

	// A header with only the token id and context id is valid.
	if (i == components.size()) {
	    return;
	}

	Asn1 comp = (Asn1) components.get(i);

	if (comp.getTagNumber() == 0) {
	    intAlg = new AlgorithmId(comp.encode());
	    i++;

	    if (i == components.size()) {
		return;
	    }
	}

	comp = (Asn1) components.get(i);

	if (comp.getTagNumber() == 1) {
	    sndSeq = new SeqNum(comp.encode());
	} else {
	    // A trailing component that is neither [0] nor [1] fails decoding, so unknown fields are
	    // rejected.
	    throw new Asn1Exception("Bad tag number");
	}
    }

    /**
     * Returns the contextId specified by the SPKM Init/Accept Tokens.
     *
     * @return the contextId specified by the SPKM Init/Accept Tokens, or
     * null if it's not set.
     */
    public byte[] getContextId() {
	return contextId;
    }

    /**
     * Returns the AlgorithmId for this MicHeader.
     *
     * @return the AlgorithmId, or null if not set.
     */
    public AlgorithmId getIntAlg() {
	return intAlg;
    }

    /**
     * Returns the String Algorithm name.
     *
     * @return the string name of the Algorithm used.
     */
    public String getAlgName() {
	if (intAlg != null) {
	    return OID.getAlgName(intAlg.getOid());
	} else {
	    return null;
	}
    }

    /**
     * Returns the AlgorithmParameters for this MicHeader.
     *
     * @return the AlgorithmParameters, or null if not set.
     */
    public AlgorithmParameters getAlgParams() {
	if (intAlg != null) {
	    return intAlg.getParams();
	} else {
	    return null;
	}
    }

    /**
     * Returns the sndSeq of this MicHeader.
     *
     * @return the sndSeq.
     */
    public SeqNum getSndSeq() {
	return sndSeq;
    }
}
