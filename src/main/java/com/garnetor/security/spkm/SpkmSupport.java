/*
 * Reads the start of an SPKM token and records what it finds in an SpkmParseTokenResult. The
 * stream must begin with an APPLICATION 0 tag and length, then the mechanism OID, then the tag of
 * the inner token, whose number selects the token type. For MIC, wrap and delete tokens it goes on
 * to read the token id and context id and looks the context up through GSSManagerImpl. The nested
 * Asn1Util reaches Asn1's tag and length decoding, and any Asn1Exception becomes a GSSException.
 */
package com.garnetor.security.spkm;

import com.garnetor.debug.Category;
import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Operations to support the SPKM protocol.
 *
 */
public class SpkmSupport {
    /*
     *  SPKM token types
     */
    public static final int GSS_INIT_TOKEN = 1;
    public static final int GSS_ACCEPT_TOKEN = 2;
    public static final int GSS_ERROR_TOKEN = 3;
    public static final int GSS_GETMIC_TOKEN = 4;
    public static final int GSS_WRAP_TOKEN = 5;
    public static final int GSS_DELETE_TOKEN = 6;

    /*
     * SPKM token type array (useful for debugging)
     */
    public static String[] tokenTypes = { "Invalid",
            "GSS_INIT_TOKEN",
            "GSS_ACCEPT_TOKEN",
            "GSS_ERROR_TOKEN",
            "GSS_GETMIC_TOKEN",
            "GSS_WRAP_TOKEN",
            "GSS_DELETE_TOKEN" };

    private static Category dbg;
    static {
        dbg = Category.getCategory("com.garnetor.security.spkm.SpkmSupport");
    }

    public static void spkmParseToken(byte[] token, SpkmParseTokenResult retval)
        throws GSSException {
        ByteArrayInputStream bin;
        bin = new ByteArrayInputStream(token);
        spkmParseToken(bin, retval);
    }

    /**
     * Consumes the stream strictly in order, so on return it sits just after the inner tag, or
     * after the context id for MIC, wrap and delete tokens. Fields of retval set before a failure
     * keep their values.
     */
    public static void spkmParseToken(InputStream token, SpkmParseTokenResult retval)
        throws GSSException {
        int tag;
        try {
            tag = Asn1Util.decodeTag(token);
            // Only the tag number is compared, since decodeTag drops the class bits; for example
            // an identifier byte of 0x60 gives 0x60 & 0x1F = 0 and passes.
            if(tag != 0)
            {
                throw new GSSException(13, 0,
                        "Invalid starting tag - must be 'APPLICATION 0'");
            }
            Asn1Util.decodeLengthOctets(token);
            retval.mechType = new Oid(token);
            tag = Asn1Util.decodeTag(token);
            switch(tag)
            {
                // Inner tag numbers 0 and 2 both map to an init token, 1 maps to an accept token,
                // 3 to 6 map to the constant of the same value, and any other number is rejected.
                case 0:
                case 2:
                    retval.tokenType = GSS_INIT_TOKEN;
                    break;
                case 1:
                    retval.tokenType = GSS_ACCEPT_TOKEN;
                    break;
                case 3:
                    retval.tokenType = GSS_ERROR_TOKEN;
                    break;
                case 4:
                    retval.tokenType = GSS_GETMIC_TOKEN;
                    break;
                case 5:
                    retval.tokenType = GSS_WRAP_TOKEN;
                    break;
                case 6:
                    retval.tokenType = GSS_DELETE_TOKEN;
                    break;
                default:
                    throw new GSSException(9);
            }

            // Get the context information
            if(retval.tokenType == GSS_GETMIC_TOKEN ||
                    retval.tokenType == GSS_WRAP_TOKEN ||
                    retval.tokenType == GSS_DELETE_TOKEN)
            {
                // Skips the inner token's length, then the tag and length of the next element,
                // before the token id; the token id is read only to move past it and its value is
                // not checked.
                Asn1Util.decodeLengthOctets(token);
                Asn1Util.decodeTag(token);
                Asn1Util.decodeLengthOctets(token);
                com.garnetor.security.asn1.Integer tokId;
                try {
                    tokId = (com.garnetor.security.asn1.Integer) Asn1Util.decode(token);
                } catch(ClassCastException ex) {
                    throw new GSSException(9, 0,
                            "Invalid or missing token id");
                }
                BitString contextId;
                try {
                    contextId = (BitString) Asn1Util.decode(token);
                } catch(ClassCastException ex) {
                    throw new GSSException(9, 0,
                            "Invalid or missing context id");
                }
                // A context id that GSSManagerImpl does not know yields a null context, which is
                // rejected.
                retval.context = GSSManagerImpl.getContext(contextId.getBytes());
                if(retval.context == null)
                {
                    throw new GSSException(8);
                }
            }
        } catch (Asn1Exception e) {
            throw new GSSException(13, 0, e.getMessage());
        }
    }

    private static abstract class Asn1Util extends Asn1 {
        /**
         * The one-element array is a scratch argument for Asn1's helper; its contents are not read
         * here.
         */
        static int decodeLengthOctets(InputStream in)
            throws Asn1Exception
        {
            int l[] = { 0 };
            return(Asn1.decodeLengthOctets(in, l));
        }

        /**
         * Uses the low five bits of the identifier byte as the tag number; the value 31 marks the
         * multi-byte form, whose number is read from the following bytes by decodeHighTag.
         */
        static int decodeTag(InputStream in)
            throws Asn1Exception
        {
            try {
                byte tag = (byte) in.read();
                int tagNum = tag & 0x1F;
                if(tagNum == 31) {
                    int intlen[] = { 0 };
                    tagNum = decodeHighTag(in, intlen);
                }
                return(tagNum);
            } catch (IOException ex) {
                throw new Asn1Exception(ex.getMessage());
            }
        }
    }
}
