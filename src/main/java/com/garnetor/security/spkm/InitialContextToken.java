package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Explicit;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Oid;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A class used to encode the SPKM InitialContextToken.
 *
 */
public class InitialContextToken extends Explicit {

    public static final int TYPE_SPKM_REQ = 0;
    public static final int TYPE_SPKM_REP_TI = 1;
    public static final int TYPE_SPKM_REP_IT = 2;
    public static final int TYPE_SPKM_ERROR = 3;
    public static final int TYPE_SPKM_MIC = 4;
    public static final int TYPE_SPKM_WRAP = 5;
    public static final int TYPE_SPKM_DEL = 6;

    private Sequence innerContextToken;
    private Oid thisMech;

    /**
     * Constructs an InitialContextToken holding only the 1.3.6.1.5.5.1.1 OID.
     */
    public InitialContextToken() {
	// Tag [APPLICATION 0]; classType 64 is the APPLICATION class bits.
	tagNum = 0;
	classType = 64;

	try {
	    thisMech = new Oid("1.3.6.1.5.5.1.1");
	} catch (Asn1Exception e) {
	    // Ignore
	}

	// The mechanism OID is always the first component, which is what init reads as index 0.
	addComponent(thisMech);
    }

    /**
     * Constructs an InitialContextToken containing a SpkmReq.
     *
     * @param req The SpkmReq to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmReq req) {
	this();

	// 0x80 is the context-specific class bit; the tag number is the message type, which
	// init uses to choose the decoder.
	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_REQ);
	imp.addComponent(req);
	addComponent(imp);
	innerContextToken = req;
    }

    /**
     * Constructs an InitialContextToken containing a SpkmRepTI.
     *
     * @param repTI The SpkmRepTI to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmRepTI repTI) {
	this();

	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_REP_TI);
	imp.addComponent(repTI);
	addComponent(imp);
	innerContextToken = repTI;
    }

    /**
     * Constructs an InitialContextToken containing a SpkmRepIT.
     *
     * @param repIT The SpkmRepIT to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmRepIT repIT) {
	this();

	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_REP_IT);
	imp.addComponent(repIT);
	addComponent(imp);
	innerContextToken = repIT;
    }

    /**
     * Constructs an InitialContextToken containing a SpkmError.
     *
     * @param error The SpkmError to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmError error) {
	this();

	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_ERROR);
	imp.addComponent(error);
	addComponent(imp);
	innerContextToken = error;
    }

    /**
     * Constructs an InitialContextToken containing a SpkmMic.
     *
     * @param mic The SpkmMic to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmMic mic) {
	this();

	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_MIC);
	imp.addComponent(mic);
	addComponent(imp);
	innerContextToken = mic;
    }

    /**
     * Constructs an InitialContextToken containing a SpkmWrap.
     *
     * @param wrap The SpkmWrap to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmWrap wrap) {
	this();

	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_WRAP);
	imp.addComponent(wrap);
	addComponent(imp);
	innerContextToken = wrap;
    }

    /**
     * Constructs an InitialContextToken containing a SpkmDel.
     *
     * @param del The SpkmDel to add into the InitialContextToken.
     */
    public InitialContextToken(SpkmDel del) {
	this();

	Implicit imp = new Implicit((byte) 0x80, (byte) TYPE_SPKM_DEL);
	imp.addComponent(del);
	addComponent(imp);
	innerContextToken = del;
    }

    /**
     * Construct a InitialContextToken from bytes.
     *
     * @param encoded encoded DER-type bytes.
     */
    public InitialContextToken(byte[] encoded) throws Asn1Exception {
	ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
	init(bin);
    }

    /**
     * Construct a InitialContextToken from an InputStream.
     *
     * @param encoded encoded DER-type bytes.
     */
    public InitialContextToken(InputStream encoded) throws Asn1Exception {
	init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
	doDecode(encoded);

	// Rejects input that is not an [APPLICATION 0] token before any component is read.
	if (classType != 64) {
	    throw new Asn1Exception("Invalid class type");
	}

	if (tagNum != 0) {
	    throw new Asn1Exception("Invalid tag number");
	}

	// The component order is fixed: OID first, tagged inner token second. Fewer components throws
	// IndexOutOfBoundsException.
	thisMech = (Oid) components.get(0);
	Asn1 seq = (Asn1) components.get(1);

	switch (seq.getTagNumber()) {
	case TYPE_SPKM_REQ:
	    // Re-encodes the tagged component so the type-specific class can parse it.
	    this.innerContextToken = new SpkmReq(seq.encode());
	    break;
	case TYPE_SPKM_REP_TI:
	    this.innerContextToken = new SpkmRepTI(seq.encode());
	    break;
	case TYPE_SPKM_REP_IT:
	    this.innerContextToken = new SpkmRepIT(seq.encode());
	    break;
	case TYPE_SPKM_ERROR:
	    this.innerContextToken = new SpkmError(seq.encode());
	    break;
	case TYPE_SPKM_MIC:
	    this.innerContextToken = new SpkmMic(seq.encode());
	    break;
	case TYPE_SPKM_WRAP:
	    this.innerContextToken = new SpkmWrap(seq.encode());
	    break;
	case TYPE_SPKM_DEL:
	    this.innerContextToken = new SpkmDel(seq.encode());
	    break;
	default:
	    throw new Asn1Exception("Invalid tag number");
	}
    }

    /**
     * Returns the mechanism Oid of this InitialContextToken.
     *
     * @return the mechanism Oid of this InitialContextToken.
     */
    public Oid getThisMech() {
	return thisMech;
    }

    /**
     * Returns the tag number of the underlying InitialContextToken.
     *
     * Note: All SpkmXXXX objects, contained within the encoding of an
     * InitialContextToken, are implicitly retagged with the
     * context-specific class tag.
     *
     * @return tag number of underlying InitialContextToken
     */
    public int getInnerContentsType() {
	// Reads the tag again from the raw component, so the type is known before calling the matching
	// getter.
	return ((Asn1) components.get(1)).getTagNumber();
    }

    /**
     * Returns the SpkmReq contained within this InitialContextToken.
     *
     * @return the SpkmReq contained within this InitialContextToken.
     */
    public SpkmReq getReq() {
	// Each getter casts blindly; calling one that does not match getInnerContentsType throws
	// ClassCastException.
	return (SpkmReq) innerContextToken;
    }

    /**
     * Returns the SpkmRepTI contained within this InitialContextToken.
     *
     * @return the SpkmRepTI contained within this InitialContextToken.
     */
    public SpkmRepTI getRepTI() {
	return (SpkmRepTI) innerContextToken;
    }

    /**
     * Returns the SpkmRepIT contained within this InitialContextToken.
     *
     * @return the SpkmRepIT contained within this InitialContextToken.
     */
    public SpkmRepIT getRepIT() {
	return (SpkmRepIT) innerContextToken;
    }

    /**
     * Returns the SpkmError contained within this InitialContextToken.
     *
     * @return the SpkmError contained within this InitialContextToken.
     */
    public SpkmError getError() {
	return (SpkmError) innerContextToken;
    }

    /**
     * Returns the SpkmMic contained within this InitialContextToken.
     *
     * @return the SpkmMic contained within this InitialContextToken.
     */
    public SpkmMic getMic() {
	return (SpkmMic) innerContextToken;
    }

    /**
     * Returns the SpkmWrap contained within this InitialContextToken.
     *
     * @return the SpkmWrap contained within this InitialContextToken.
     */
    public SpkmWrap getWrap() {
	return (SpkmWrap) innerContextToken;
    }

    /**
     * Returns the SpkmDel contained within this InitialContextToken.
     *
     * @return the SpkmDel contained within this InitialContextToken.
     */
    public SpkmDel getDel() {
	return (SpkmDel) innerContextToken;
    }
}
