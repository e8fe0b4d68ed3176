package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A class used to encode/decode the Options field in the SpkmReq, SpkmRepTI,
 * and SpkmRepIT messages.
 *
 */
public class Options extends BitString {

    public static final byte DELEGATION = 1;
    public static final byte MUTUAL = 2;
    public static final byte REPLAY_DET = 4;
    public static final byte SEQUENCE = 8;
    public static final byte CONF = 16;
    public static final byte INTEG = 32;
    public static final byte TARGET_CERTIF_REQ = 64;

    /**
     * Constructs an empty Options field.
     */
    public Options() {
	// Two content bytes; the flags live only in contents[1] and contents[0] stays zero.
	contents = new byte[2];
	contents[0] = 0;
	contents[1] = 0;
    }

    /**
     * Constructs an Options field with the specified defaultOptions turned on.
     * The valid default options are:
     *
     * Options.DELEGATION
     * Options.MUTUAL
     * Options.REPLAY_DET
     * Options.SEQUENCE
     * Options.CONF
     * Options.INTEG,
     * and/or
     * Options.TARGET_CERTIF_REQ
     */
    public Options(byte defaultOptions) {
	contents = new byte[2];
	contents[0] = 0;
	// The argument is an OR of the flag constants, for example MUTUAL|INTEG = 2|32 = 34.
	contents[1] = defaultOptions;
    }

    /**
     * Constructs an Options field by decoding its contents from the specified
     * bytes.
     *
     * @param encoded The DER encoded bytes.
     */
    public Options(byte[] encoded) throws Asn1Exception {
	ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
	init(bin);
    }

    /**
     * Constructs an Options field by decoding its contents from the specified
     * InputStream.
     *
     * @param encoded The DER encoded bytes.
     */
    public Options(InputStream encoded) throws Asn1Exception {
	init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
	doDecode(encoded);
	// DER drops trailing zero octets, so with no flag set the flags octet may be missing.
	if (contents.length < 2) {
	    byte[] padded = new byte[2];
	    System.arraycopy(contents, 0, padded, 0, contents.length);
	    contents = padded;
	}
    }

    /**
     * Returns the current delegation state.
     *
     * @return true if delegation is set.
     */
    public boolean getDelegationState() {
	return (contents[1] & DELEGATION) == DELEGATION;
    }

    /**
     * Sets the delegation state.
     *
     * @param state true to turn on delegation.
     */
    public void setDelegationState(boolean state) {
	if (state) {
	    contents[1] |= DELEGATION;
	} else {
	    // The byte is widened to int, masked and narrowed back by the compound assignment; for
	    // example ~1 keeps all the other flags.
	    contents[1] &= ~DELEGATION;
	}
    }

    /**
     * Returns the current mutual state.
     *
     * @return true if mutual is set.
     */
    public boolean getMutualState() {
	return (contents[1] & MUTUAL) == MUTUAL;
    }

    /**
     * Sets the mutual state.
     *
     * @param state true to turn on mutual.
     */
    public void setMutualState(boolean state) {
	if (state) {
	    contents[1] |= MUTUAL;
	} else {
	    contents[1] &= ~MUTUAL;
	}
    }

    /**
     * Returns the current replay_det state.
     *
     * @return true if replay_det is set.
     */
    public boolean getReplayDetState() {
	return (contents[1] & REPLAY_DET) == REPLAY_DET;
    }

    /**
     * Sets the replay_det state.
     *
     * @param state true to turn on replay_det.
     */
    public void setReplayDetState(boolean state) {
	if (state) {
	    contents[1] |= REPLAY_DET;
	} else {
	    contents[1] &= ~REPLAY_DET;
	}
    }

    /**
     * Returns the current sequence state.
     *
     * @return true if sequence is set.
     */
    public boolean getSequenceState() {
	return (contents[1] & SEQUENCE) == SEQUENCE;
    }

    /**
     * Sets the sequence state.
     *
     * @param state true to turn on sequence.
     */
    public void setSequenceState(boolean state) {
	if (state) {
	    contents[1] |= SEQUENCE;
	} else {
	    contents[1] &= ~SEQUENCE;
	}
    }

    /**
     * Returns the current conf state.
     *
     * @return true if conf is set.
     */
    public boolean getConfState() {
	return (contents[1] & CONF) == CONF;
    }

    /**
     * Sets the conf state.
     *
     * @param state true to turn on conf.
     */
    public void setConfState(boolean state) {
	if (state) {
	    contents[1] |= CONF;
	} else {
	    contents[1] &= ~CONF;
	}
    }

    /**
     * Returns the current integ state.
     *
     * @return true if integ is set.
     */
    public boolean getIntegState() {
	return (contents[1] & INTEG) == INTEG;
    }

    /**
     * Sets the integ state.
     *
     * @param state true to turn on integ.
     */
    public void setIntegState(boolean state) {
	if (state) {
	    contents[1] |= INTEG;
	} else {
	    contents[1] &= ~INTEG;
	}
    }

    /**
     * Returns the current certif_data_req state.
     *
     * @return true if certif_data_req is set.
     */
    public boolean getTargetCertifDataRequired() {
	return (contents[1] & TARGET_CERTIF_REQ) == TARGET_CERTIF_REQ;
    }

    /**
     * Sets the certif_data_req state.
     *
     * @param state true to turn on certif_data_req.
     */
    public void setTargetCertifDataRequired(boolean state) {
	if (state) {
	    contents[1] |= TARGET_CERTIF_REQ;
	} else {
	    contents[1] &= ~TARGET_CERTIF_REQ;
	}
    }
}
