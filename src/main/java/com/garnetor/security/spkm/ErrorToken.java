package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Error token: token id 0x0400 followed by the context id as a BIT STRING.
 */
public class ErrorToken extends Sequence
{
    private int tokId = 0x0400;
    private byte[] contextId;

    /**
     * Construct error token.
     */
    public ErrorToken(byte[] contextId, boolean dummy)
    {
        // get components
        addComponent(new com.garnetor.security.asn1.Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
    }

    /**
     * Construct error token.
     */
    public ErrorToken(byte[] encoded) throws Asn1Exception {

        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /**
     * Construct error token from byte array given as input stream.
     */
    public ErrorToken(InputStream encoded) throws Asn1Exception {

        init(encoded);
    }

    /**
     * Initialization of error token.
     */
    private void init(InputStream encoded) throws Asn1Exception {

        // decode input stream
        doDecode(encoded);

        // get token id
        tokId = ((com.garnetor.security.asn1.Integer)components.get(0)).getInt();
        // Any other token id is rejected before the context id is read.
        if (tokId != 0x0400)
            throw new Asn1Exception("Invalid token id");

        // get context id
        contextId = ((BitString)components.get(1)).getBytes();
    }

    /**
     * Get context identifier.
     */
    public byte[] getContextId() {
        return contextId;
    }

}
