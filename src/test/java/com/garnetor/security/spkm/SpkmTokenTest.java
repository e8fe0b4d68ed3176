/*
 * Tests the DER encoding of SPKM tokens. Each establishment and per-message token type is wrapped
 * in an InitialContextToken, encoded, checked for its outer tag and fixed leading bytes, decoded
 * back and compared field by field. roundTrip does the shared encode, check and decode step, and
 * the small builders supply algorithm lists and request contents, where a null argument means an
 * optional field is left out. Other tests check that such fields decode as null and that a wrong
 * inner or outer tag is refused with Asn1Exception.
 */
package com.garnetor.security.spkm;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;

import junit.framework.TestCase;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;
import com.garnetor.security.x509.X500Name;

public class SpkmTokenTest extends TestCase {
    /**
     * Bytes every encoded token must carry right after its outer tag and length.
     */
    private static final byte[] SPKM1 = {6, 7, 0x2B, 6, 1, 5, 5, 1, 1};
    /**
     * Context id put into every token and expected back unchanged.
     */
    private static final byte[] ID = {1, 2, 3, 4};
    private static final byte[] SUM = {9, 9, 9};

    /** Encodes the token, checks its start and decodes it back. */
    private static InitialContextToken roundTrip(InitialContextToken tok, int type) throws Exception {
        byte[] der = tok.encode();
        assertEquals(0x60, der[0]);
        // If the first length byte has its high bit set, its low bits count the length bytes that
        // follow, so 0x82 gives offset 2 + 2 = 4; a byte below 0x80 is the length itself, and the
        // offset is 2.
        int off = der[1] < 0 ? 2 + (der[1] & 0x7F) : 2;
        assertBytes(SPKM1, Arrays.copyOfRange(der, off, off + SPKM1.length));
        // Decoding from the bytes alone must recover the mechanism and which kind of token is
        // inside.
        InitialContextToken back = new InitialContextToken(der);
        assertEquals("1.3.6.1.5.5.1.1", back.getThisMech().toString());
        assertEquals(type, back.getInnerContentsType());
        return back;
    }

    private static void assertBytes(byte[] expected, byte[] actual) {
        assertTrue(Arrays.toString(actual), Arrays.equals(expected, actual));
    }

    private static Algs algs(String name) throws Exception {
        // A list of a single algorithm looked up by name; name() reads that one entry back.
        return new Algs(new AlgorithmId[] {new AlgorithmId(OID.getAlgOid(name))});
    }

    private static String name(Algs algs) {
        return OID.getAlgName(algs.getAlgs()[0].getOid());
    }

    private static ReqContents reqContents(UTCTime time, X500Name src, Algs conf, BigInteger seq)
        throws Exception {
        // Mutual and confidentiality are set here and sequencing just after, so exactly these
        // three flags should come back and the other three should stay clear.
        Options opts = new Options((byte) (Options.MUTUAL | Options.CONF));
        opts.setSequenceState(true);
        // Integrity and one-way function algorithms are set in every call, so
        // testOptionalFieldsStayOut can tell absent optional fields from fields that are present.
        ContextData data = new ContextData(null, seq, opts, conf, algs("HmacSHA1"), algs("SHA-1"));
        return new ReqContents(ID, time, new byte[] {5, 6}, new X500Name("CN=bob"), src, data,
                               null, algs("RSA"), new byte[] {7}, null);
    }

    public void testEstablishmentTokens() throws Exception {
        UTCTime now = new UTCTime(new Date());
        X500Name alice = new X500Name("CN=alice,O=Example");
        // Signed as SHA1withRSA with SUM as the integrity value; decoding must give back that name
        // and the same three bytes.
        ReqToken rt = new ReqToken(reqContents(now, alice, algs("DESede"), BigInteger.valueOf(7)),
                                   "SHA1withRSA", null, SUM);
        InitialContextToken tok = roundTrip(new InitialContextToken(new SpkmReq(rt, null)),
                                            InitialContextToken.TYPE_SPKM_REQ);
        rt = tok.getReq().getRequestToken();
        assertEquals("SHA1withRSA", rt.getAlgName());
        assertBytes(SUM, rt.getReqIntegrity());
        ReqContents rc = rt.getReqContents();
        assertBytes(ID, rc.getContextId());
        assertEquals(now.getDate(), rc.getTimestamp().getDate());
        assertBytes(new byte[] {5, 6}, rc.getRandSrc());
        assertEquals(new X500Name("CN=bob"), rc.getTargName());
        assertEquals(alice, rc.getSrcName());
        assertBytes(new byte[] {7}, rc.getKeyEstbReq());
        assertEquals("RSA", name(rc.getKeyEstbSet()));
        ContextData cd = rc.getReqData();
        assertEquals(7, cd.getSeqNumberLong());
        Options o = cd.getOptions();
        assertTrue(o.getMutualState() && o.getConfState() && o.getSequenceState());
        assertFalse(o.getIntegState() || o.getReplayDetState() || o.getDelegationState());
        assertEquals("DESede", name(cd.getConfAlgs()));
        assertEquals("HmacSHA1", name(cd.getIntgAlgs()));
        assertEquals("SHA-1", name(cd.getOWFAlgs()));

        // The reply reuses the decoded request's target name, source random and context data, so
        // its fields can be checked against the request's values.
        RepTIContents ti = new RepTIContents(ID, null, null, new byte[] {3}, alice, rc.getTargName(),
                                             rc.getRandSrc(), cd, null,
                                             new AlgorithmId(OID.getAlgOid("RSA")), null);
        tok = roundTrip(new InitialContextToken(
                            new SpkmRepTI(new RepTIToken(ti, "SHA1withRSA", null, SUM), null)),
                        InitialContextToken.TYPE_SPKM_REP_TI);
        RepTIToken tt = tok.getRepTI().getResponseToken();
        assertEquals("SHA1withRSA", tt.getAlgName());
        ti = tt.getRepTIContents();
        assertBytes(ID, ti.getContextId());
        assertBytes(new byte[] {3}, ti.getRandTarg());
        assertBytes(new byte[] {5, 6}, ti.getRandSrc());
        assertEquals(alice, ti.getSrcName());
        assertEquals(new X500Name("CN=bob"), ti.getTargName());
        assertTrue(ti.getRepData().getOptions().getMutualState());
        assertEquals("RSA", OID.getAlgName(ti.getKeyEstbId().getOid()));

        // A target-to-initiator reply; only its context id, source name and key establishment
        // bytes are checked after decoding.
        RepITToken it = new RepITToken(ID, new byte[] {5}, new byte[] {3}, new X500Name("CN=bob"),
                                       alice, new byte[] {4});
        tok = roundTrip(new InitialContextToken(new SpkmRepIT(it, "MD5withRSA", null, SUM)),
                        InitialContextToken.TYPE_SPKM_REP_IT);
        assertEquals("MD5withRSA", tok.getRepIT().getAlgName());
        it = tok.getRepIT().getResponseToken();
        assertBytes(ID, it.getContextId());
        assertEquals(alice, it.getSrcName());
        assertBytes(new byte[] {4}, it.getKeyEstbRep());

        tok = roundTrip(new InitialContextToken(
                            new SpkmError(new ErrorToken(ID, false), "SHA1withRSA", null, SUM)),
                        InitialContextToken.TYPE_SPKM_ERROR);
        assertBytes(ID, tok.getError().getErrorToken().getContextId());
        assertBytes(SUM, tok.getError().getIntegrity());
    }

    public void testPerMessageTokens() throws Exception {
        // Sequence number 5 with the direction flag set; both must survive encoding.
        MicHeader mh = new MicHeader(ID, "HmacSHA1", null, new SeqNum(BigInteger.valueOf(5), true));
        InitialContextToken tok = roundTrip(new InitialContextToken(new SpkmMic(mh, SUM)),
                                            InitialContextToken.TYPE_SPKM_MIC);
        mh = tok.getMic().getMicHeader();
        assertBytes(ID, mh.getContextId());
        assertEquals("HmacSHA1", mh.getAlgName());
        assertEquals(5, mh.getSndSeq().getNumLong());
        assertTrue(mh.getSndSeq().getDirInd());
        assertBytes(SUM, tok.getMic().getIntCksum());

        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        // The DESede IV goes in as AlgorithmParameters and must come back out as the same
        // IvParameterSpec bytes.
        AlgorithmParameters ivp = AlgorithmParameters.getInstance("DESede");
        ivp.init(new IvParameterSpec(iv));
        WrapHeader wh = new WrapHeader(ID, "HmacSHA1", null, "DESede", ivp,
                                       new SeqNum(BigInteger.valueOf(6), false));
        tok = roundTrip(new InitialContextToken(new SpkmWrap(wh, new WrapBody(SUM, new byte[] {42}))),
                        InitialContextToken.TYPE_SPKM_WRAP);
        wh = tok.getWrap().getWrapHeader();
        assertEquals("HmacSHA1", wh.getIntAlgName());
        assertEquals("DESede", wh.getConfAlgName());
        assertBytes(iv, ((IvParameterSpec) wh.getConfAlgParams()
                         .getParameterSpec(IvParameterSpec.class)).getIV());
        assertEquals(6, wh.getSndSeq().getNumLong());
        assertFalse(wh.getSndSeq().getDirInd());
        assertBytes(new byte[] {42}, tok.getWrap().getWrapBody().getData());

        DelHeader dh = new DelHeader(ID, "HmacSHA1", null, new SeqNum(BigInteger.valueOf(8), true));
        tok = roundTrip(new InitialContextToken(new SpkmDel(dh, SUM)),
                        InitialContextToken.TYPE_SPKM_DEL);
        dh = tok.getDel().getDelHeader();
        assertBytes(ID, dh.getContextId());
        assertEquals("HmacSHA1", dh.getAlgName());
        assertEquals(8, dh.getSndSeq().getNumLong());
    }

    public void testOptionalFieldsStayOut() throws Exception {
        // Every nullable argument of reqContents is null, so the encoder must leave those fields
        // out and the decoder must return null for them.
        ReqToken rt = new ReqToken(reqContents(null, null, null, null), "SHA1withRSA", null, SUM);
        ReqContents rc = roundTrip(new InitialContextToken(new SpkmReq(rt, null)),
                                   InitialContextToken.TYPE_SPKM_REQ)
            .getReq().getRequestToken().getReqContents();
        assertNull(rc.getTimestamp());
        assertNull(rc.getSrcName());
        assertNull(rc.getReqData().getConfAlgs());
        assertNull(rc.getReqData().getSeqNumber());
        assertEquals("HmacSHA1", name(rc.getReqData().getIntgAlgs()));

        // A MIC header without a sequence number must decode with getSndSeq null.
        MicHeader mh = roundTrip(new InitialContextToken(new SpkmMic(
                                     new MicHeader(ID, "HmacSHA1", null, null), SUM)),
                                 InitialContextToken.TYPE_SPKM_MIC).getMic().getMicHeader();
        assertNull(mh.getSndSeq());
        assertEquals("HmacSHA1", mh.getAlgName());

        // with no flag set, DER leaves out the flags octet
        assertFalse(new Options(new byte[] {3, 1, 0}).getMutualState());
    }

    public void testBadTokens() throws Exception {
        // A valid MIC token, altered one byte at a time below.
        byte[] der = new InitialContextToken(
            new SpkmMic(new MicHeader(ID, "HmacSHA1", null, null), SUM)).encode();
        byte[] bad = (byte[]) der.clone();
        // The index assumes the one-byte length case of roundTrip, so it lands on the inner tag
        // just after the fixed leading bytes.
        bad[2 + SPKM1.length] = (byte) 0xA5;   // the MIC token under the WRAP tag
        try {
            new InitialContextToken(bad);
            fail();
        } catch (Asn1Exception expected) {
        }
        // Replacements for the 0x60 outer tag that roundTrip requires; each pass starts from a
        // fresh clone, so only that byte differs.
        int[] outer = {0xA0, 0x61, 0x30};
        for (int i = 0; i < outer.length; i++) {
            bad = (byte[]) der.clone();
            bad[0] = (byte) outer[i];
            try {
                new InitialContextToken(bad);
                fail();
            } catch (Asn1Exception expected) {
            }
        }
    }
}
