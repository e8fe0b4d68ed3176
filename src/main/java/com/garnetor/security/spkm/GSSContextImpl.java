/*
 * Runs one side of an SPKM_1 context, the side chosen by the constructor used. The initiator's
 * first initSecContext builds a signed REQ carrying a fresh context key encrypted to the target's
 * public key; the acceptor's acceptSecContext verifies it, recovers the key and, when mutual
 * authentication was asked for, answers with a signed REP-TI that the initiator's second
 * initSecContext checks. Once a side has the context key, deriveKeys turns it into an HMAC key and
 * a DESede key that getMIC, verifyMIC, wrap and unwrap use for every later token. Each side
 * registers with GSSManagerImpl under the context id and leaves in dispose, and the stream methods
 * only move bytes between streams and the array methods.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.util.OID;
import com.garnetor.security.util.Random;
import com.garnetor.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * SPKM-1 context (RFC 2025): REQ signed by the initiator with the context key sent by RSA key
 * transport, REP-TI signed by the target for mutual authentication, then MIC and WRAP tokens under
 * subkeys derived from the context key. Peer certificates come from the protected store's key
 * store, under the peer's name.
 */
public class GSSContextImpl implements GSSContext {
    /**
     * Names used for the JCA lookups; algs also turns CONF, INTEG, OWF and KEY_ESTB into token
     * algorithm identifiers through OID.getAlgOid.
     */
    private static final String SIG = "SHA1withRSA";
    private static final String KEY_ESTB = "RSA";
    private static final String INTEG = "HmacSHA1";
    private static final String CONF = "DESede";
    private static final String OWF = "SHA-1";
    /**
     * CBC needs an IV, which wrap carries in the WRAP header as the cipher's parameters so unwrap
     * can rebuild it.
     */
    private static final String CONF_CIPHER = "DESede/CBC/PKCS5Padding";

    private boolean initiator;
    private GSSNameImpl peerName;
    private GSSCredentialImpl myCred;
    private int lifetime;
    /**
     * Requested flags: on the initiator they must be set before the first initSecContext, which
     * copies them into the REQ; on the acceptor they are replaced by the REQ's options.
     */
    private boolean mutual = false;
    private boolean replay = false;
    private boolean sequence = false;
    /**
     * Starts true, so an initiator's wrap encrypts on request unless requestConf(false) is called.
     */
    private boolean conf = true;
    private boolean integ = true;
    private boolean established = false;

    /**
     * 16 random bytes chosen by the initiator and copied by the acceptor; every later token must
     * carry it.
     */
    private byte[] contextId;
    /**
     * The initiator's random value; a REP-TI must echo it to be accepted.
     */
    private byte[] randSrc;
    /**
     * 24 random bytes from the initiator, sent only RSA-encrypted; intKey (20 bytes) and confKey
     * (24 bytes) are derived from it.
     */
    private byte[] contextKey;
    private byte[] intKey;
    private byte[] confKey;
    /**
     * Next sequence number to send, starting at 0 and used only when replay or sequence detection
     * is on.
     */
    private long sndSeq = 0;
    /**
     * One above the highest sequence number received so far; together with received it sets the
     * duplicate, unsequenced and gap flags in checkSeq.
     */
    private long rcvSeq = 0;
    private HashSet received = new HashSet();

    /**
     * Initiator context for the given target.
     */
    public GSSContextImpl(GSSNameImpl peer, GSSCredentialImpl myCred, int lifetime)
        throws GSSException {
        this.initiator = true;
        this.peerName = peer;
        // A null credential is replaced by a default initiate-only credential from a fresh
        // manager.
        this.myCred = (myCred != null) ? myCred
            : (GSSCredentialImpl) new GSSManagerImpl().createCredential(GSSCredential.INITIATE_ONLY);
        this.lifetime = lifetime;
    }

    /**
     * Acceptor context.
     */
    public GSSContextImpl(GSSCredentialImpl myCred) throws GSSException {
        this.initiator = false;
        this.myCred = (myCred != null) ? myCred
            : (GSSCredentialImpl) new GSSManagerImpl().createCredential(GSSCredential.ACCEPT_ONLY);
        // An acceptor reports an indefinite lifetime.
        this.lifetime = INDEFINITE_LIFETIME;
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        // Only an initiator that is not yet established may call this, so a caller must stop once
        // isEstablished is true.
        if (!initiator || established)
            throw new GSSException(GSSException.FAILURE, 0, "Not an initiator awaiting a token");
        try {
            // No context id yet means no REQ was sent; the input is ignored on this first call.
            if (contextId == null)
                return sendReq();
            // mutual authentication: the target's REP-TI
            byte[] tok = copy(inputBuf, offset, len);
            parse(tok, SpkmSupport.GSS_ACCEPT_TOKEN);
            RepTIToken rep = new InitialContextToken(tok).getRepTI().getResponseToken();
            RepTIContents c = rep.getRepTIContents();
            // Both the context id and the echoed randSrc must match, so a REP-TI answering some
            // other REQ is rejected before its signature is checked.
            if (!Arrays.equals(c.getContextId(), contextId) || !Arrays.equals(c.getRandSrc(), randSrc))
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "REP-TI answers another REQ");
            // The target proves itself by signing the REP-TI contents with the key whose
            // certificate is stored under its name.
            verify(certificate(peerName), c.encode(), rep.getRepTIInteg());
            established = true;
            // Null tells the caller no token is left to send.
            return null;
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private byte[] sendReq() throws Exception {
        // Fresh for each REQ: a 16-byte context id, a 16-byte random value and a 24-byte context
        // key.
        contextId = random(16);
        randSrc = random(16);
        contextKey = random(24);
        Options options = new Options();
        options.setMutualState(mutual);
        options.setReplayDetState(replay);
        options.setSequenceState(sequence);
        options.setConfState(conf);
        options.setIntegState(integ);
        // Confidentiality algorithms are listed only when conf was requested, and the acceptor
        // reads their absence as no confidentiality; the REQ carries sndSeq, still 0, without
        // advancing it.
        ContextData data = new ContextData(null, sndSeq, options, conf ? algs(CONF) : null,
                                           algs(INTEG), algs(OWF));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The context key is encrypted to the target certificate's public key, so only a holder of
        // the matching private key can recover it.
        rsa.init(Cipher.ENCRYPT_MODE, certificate(peerName).getPublicKey(), Random.getRandom());
        ReqContents contents = new ReqContents(contextId, new UTCTime(new Date()), randSrc,
                                               peerName.getX500Name(), myName().getX500Name(), data,
                                               null, algs(KEY_ESTB), rsa.doFinal(contextKey), null);
        // The initiator signs the DER encoding of the contents with its own credential key; the
        // acceptor verifies that same encoding.
        ReqToken req = new ReqToken(contents, SIG, null, sign(contents.encode()));
        // Registered before the token is returned, so the context can be found by id as soon as
        // the REQ exists.
        GSSManagerImpl.addContext(contextId, this);
        // The initiator already holds the context key, so its subkeys are derived now.
        deriveKeys();
        // Without mutual authentication the initiator is done after the REQ; with it, it waits for
        // the REP-TI.
        established = !mutual;
        return new InitialContextToken(new SpkmReq(req, null)).encode();
    }

    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        // Only a not yet established acceptor takes a token, so a second REQ on the same context
        // is refused.
        if (initiator || established)
            throw new GSSException(GSSException.FAILURE, 0, "Not an acceptor awaiting a token");
        try {
            byte[] tok = copy(inToken, offset, len);
            parse(tok, SpkmSupport.GSS_INIT_TOKEN);
            ReqToken req = new InitialContextToken(tok).getReq().getRequestToken();
            ReqContents c = req.getReqContents();
            // A REQ naming another target is refused before any signature or decryption work.
            if (!c.getTargName().equals(myName().getX500Name()))
                throw new GSSException(GSSException.BAD_NAME, 0, "REQ is meant for another target");
            GSSNameImpl src = new GSSNameImpl(c.getSrcName());
            // The signature is checked with the certificate stored under the claimed source name,
            // before the context key is decrypted.
            verify(certificate(src), c.encode(), req.getReqIntegrity());
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, myCred.getKey());
            // Recovered with this side's private key; both sides now hold the same context key.
            contextKey = rsa.doFinal(c.getKeyEstbReq());
            ContextData data = c.getReqData();
            Options options = data.getOptions();
            mutual = options.getMutualState();
            replay = options.getReplayDetState();
            sequence = options.getSequenceState();
            // Confidentiality holds only if the initiator both asked for it and listed
            // confidentiality algorithms.
            conf = options.getConfState() && data.getConfAlgs() != null;
            integ = options.getIntegState();
            peerName = src;
            contextId = c.getContextId();
            randSrc = c.getRandSrc();
            GSSManagerImpl.addContext(contextId, this);
            deriveKeys();
            // The acceptor is established as soon as the REQ is accepted, even when a REP-TI still
            // has to go back.
            established = true;
            // Without mutual authentication nothing is returned to the initiator.
            if (!mutual)
                return null;
            // The REP-TI echoes the context id, both names, randSrc and the context data, and adds
            // the time and a fresh 16-byte random value before being signed with this side's key.
            RepTIContents rep = new RepTIContents(contextId, null, new UTCTime(new Date()), random(16),
                                                  c.getSrcName(), c.getTargName(), randSrc, data,
                                                  null, null, null);
            RepTIToken t = new RepTIToken(rep, SIG, null, sign(rep.encode()));
            return new InitialContextToken(new SpkmRepTI(t, null)).encode();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        // The first initiator call reads nothing from the stream because the REQ ignores its
        // input, and later calls read one DER element; the result is the number of bytes written,
        // 0 when no token is produced.
        byte[] tok = (contextId == null) ? new byte[0] : readToken(inStream);
        return write(outStream, initSecContext(tok, 0, tok.length));
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        // Reads exactly one DER element, so several tokens can be taken from one stream in turn.
        byte[] tok = readToken(inStream);
        write(outStream, acceptSecContext(tok, 0, tok.length));
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        try {
            // Each MIC takes the next sequence number, or none when replay and sequence detection
            // are both off; msgProp is not read.
            MicHeader h = new MicHeader(contextId, INTEG, null, nextSeq());
            // The checksum is HMAC over the header's encoding followed by the message, so the
            // header's context id and sequence number are covered too.
            return new InitialContextToken(new SpkmMic(h, mac(h.encode(), inMsg, offset, len))).encode();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void verifyMIC(byte[] inToken, int tokOffset, int tokLen,
                          byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
        throws GSSException {
        checkEstablished();
        try {
            byte[] tok = copy(inToken, tokOffset, tokLen);
            parse(tok, SpkmSupport.GSS_GETMIC_TOKEN);
            SpkmMic mic = new InitialContextToken(tok).getMic();
            MicHeader h = mic.getMicHeader();
            checkContextId(h.getContextId());
            // The HMAC is recomputed over the received header and message and compared with
            // MessageDigest.isEqual.
            if (!MessageDigest.isEqual(mic.getIntCksum(), mac(h.encode(), inMsg, msgOffset, msgLen)))
                throw new GSSException(GSSException.BAD_MIC);
            // Sequence state is updated only for tokens whose checksum matched.
            checkSeq(h.getSndSeq(), msgProp);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        try {
            // Privacy needs both the context's conf state and the caller's request; otherwise the
            // data travels in clear with only its checksum.
            boolean privacy = conf && msgProp.getPrivacy();
            byte[] data = copy(inBuf, offset, len);
            Cipher cipher = null;
            if (privacy) {
                cipher = Cipher.getInstance(CONF_CIPHER);
                // The cipher picks a random IV, which cipher.getParameters then puts in the
                // header.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(confKey, CONF), Random.getRandom());
            }
            WrapHeader h = new WrapHeader(contextId, INTEG, null, privacy ? CONF : null,
                                          privacy ? cipher.getParameters() : null, nextSeq());
            // The checksum covers the plaintext, taken before encryption, so unwrap must decrypt
            // first and then check it.
            byte[] cksum = mac(h.encode(), data, 0, data.length);
            if (privacy)
                data = cipher.doFinal(data);
            // msgProp reports whether encryption really happened, and QOP 0.
            msgProp.setPrivacy(privacy);
            msgProp.setQOP(0);
            return new InitialContextToken(new SpkmWrap(h, new WrapBody(cksum, data))).encode();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        try {
            byte[] tok = copy(inBuf, offset, len);
            parse(tok, SpkmSupport.GSS_WRAP_TOKEN);
            SpkmWrap w = new InitialContextToken(tok).getWrap();
            WrapHeader h = w.getWrapHeader();
            checkContextId(h.getContextId());
            byte[] data = w.getWrapBody().getData();
            // The header, not this context's conf state, decides whether to decrypt.
            if (h.getConfAlg() != null) {
                try {
                    Cipher cipher = Cipher.getInstance(CONF_CIPHER);
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(confKey, CONF),
                                h.getConfAlgParams());
                    data = cipher.doFinal(data);
                } catch (GeneralSecurityException e) {
                    // A decryption failure such as bad padding is reported as BAD_MIC, like a
                    // wrong checksum.
                    throw new GSSException(GSSException.BAD_MIC, 0, e.toString());
                }
            }
            if (!MessageDigest.isEqual(w.getWrapBody().getIntCksum(), mac(h.encode(), data, 0, data.length)))
                throw new GSSException(GSSException.BAD_MIC);
            // The privacy flag reflects whether this token was encrypted.
            msgProp.setPrivacy(h.getConfAlg() != null);
            msgProp.setQOP(0);
            checkSeq(h.getSndSeq(), msgProp);
            return data;
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException {
        // The whole input stream is the message; the output gets one wrap token.
        byte[] msg = readAll(inStream);
        write(outStream, wrap(msg, 0, msg.length, msgProp));
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException {
        byte[] tok = readToken(inStream);
        write(outStream, unwrap(tok, 0, tok.length, msgProp));
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException {
        byte[] msg = readAll(inStream);
        write(outStream, getMIC(msg, 0, msg.length, msgProp));
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
        throws GSSException {
        byte[] tok = readToken(tokStream);
        byte[] msg = readAll(msgStream);
        verifyMIC(tok, 0, tok.length, msg, 0, msg.length, msgProp);
    }

    /**
     * Room for the header, checksum, padding and framing is taken off the token size.
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        // A fixed 128 bytes is taken off whatever qop and confReq are: a 1024-byte limit leaves
        // 896, and a limit under 128 leaves 0.
        return Math.max(0, maxTokenSize - 128);
    }

    public void dispose() throws GSSException {
        // The context id is kept, but with the keys gone and established false every later
        // per-message call fails with NO_CONTEXT.
        if (contextId != null)
            GSSManagerImpl.removeContext(contextId);
        established = false;
        contextKey = intKey = confKey = null;
    }

    /**
     * Context export is not supported.
     */
    public byte[] export() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    /**
     * These only store the requested flag; they matter on the initiator before the first token,
     * and an acceptor's values are replaced by the REQ's options.
     */
    public void requestMutualAuth(boolean state) throws GSSException { mutual = state; }
    public void requestReplayDet(boolean state) throws GSSException { replay = state; }
    public void requestSequenceDet(boolean state) throws GSSException { sequence = state; }
    /**
     * Delegation, anonymity and channel bindings are accepted but have no effect, and their
     * getters report false.
     */
    public void requestCredDeleg(boolean state) throws GSSException { }
    public void requestAnonymity(boolean state) throws GSSException { }
    public void requestConf(boolean state) throws GSSException { conf = state; }
    public void requestInteg(boolean state) throws GSSException { integ = state; }
    public void requestLifetime(int lifetime) throws GSSException { this.lifetime = lifetime; }
    public void setChannelBinding(ChannelBinding cb) throws GSSException { }

    public boolean getCredDelegState() { return false; }
    public boolean getMutualAuthState() { return mutual; }
    public boolean getReplayDetState() { return replay; }
    public boolean getSequenceDetState() { return sequence; }
    public boolean getAnonymityState() { return false; }
    public boolean isTransferable() throws GSSException { return false; }
    /**
     * Per-message protection is ready exactly when the context is established.
     */
    public boolean isProtReady() { return established; }
    public boolean getConfState() { return conf; }
    public boolean getIntegState() { return integ; }
    public int getLifetime() { return lifetime; }
    public boolean isEstablished() { return established; }
    public boolean isInitiator() throws GSSException { return initiator; }
    public Oid getMech() throws GSSException { return GSSManagerImpl.Spkm_1; }
    public GSSCredential getDelegCred() throws GSSException { return null; }

    /**
     * The source is this side when it initiated, else the peer; the target is the other way round.
     */
    public GSSName getSrcName() throws GSSException {
        return initiator ? myName() : peerName;
    }

    public GSSName getTargName() throws GSSException {
        return initiator ? peerName : myName();
    }

    private GSSNameImpl myName() throws GSSException {
        return (GSSNameImpl) myCred.getName();
    }

    /**
     * The peer's certificate, kept in the protected store's key store under the peer's name.
     */
    private static X509Certificate certificate(GSSNameImpl name) throws Exception {
        // The name's getName is the alias, and the first certificate of the stored chain is the
        // one used.
        KeyStore ks = PStore.getInstance(null).getKeyStore();
        if (!ks.containsAlias(name.getName()))
            throw new GSSException(GSSException.NO_CRED, 0, "No certificate for " + name);
        return (X509Certificate) ks.getCertificateChain(name.getName())[0];
    }

    private byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance(SIG);
        // Signs with the private key of this side's credential.
        s.initSign(myCred.getKey());
        s.update(data);
        return s.sign();
    }

    private static void verify(X509Certificate cert, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(SIG);
        s.initVerify(cert);
        s.update(data);
        // A signature mismatch is reported as BAD_MIC.
        if (!s.verify(sig))
            throw new GSSException(GSSException.BAD_MIC, 0, "Token signature does not verify");
    }

    /**
     * RFC 2025 subkeys: the rightmost bytes of OWF(context-key || x || n || s || context-key), x
     * being "I" or "C", n the algorithm's place in its list and s the stage.
     */
    private void deriveKeys() throws GeneralSecurityException {
        // 20 bytes suits the HmacSHA1 key and 24 bytes the DESede key.
        intKey = subkey('I', 20);
        confKey = subkey('C', 24);
    }

    /**
     * Concatenates one SHA-1 digest per stage until len bytes exist: for 20 bytes stage 0 gives
     * exactly 20, for 24 bytes stages 0 and 1 give 40 and the last 24 are kept.
     */
    private byte[] subkey(char x, int len) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(OWF);
        byte[] out = new byte[0];
        for (char stage = '0'; out.length < len; stage++) {
            md.update(contextKey);
            // n is always 0 because algs builds one-algorithm lists, so each chosen algorithm is
            // first in its list.
            md.update(new byte[] { (byte) x, (byte) '0', (byte) stage });
            md.update(contextKey);
            // digest resets the MessageDigest, so each stage hashes only its own input.
            byte[] d = md.digest();
            byte[] n = new byte[out.length + d.length];
            System.arraycopy(out, 0, n, 0, out.length);
            System.arraycopy(d, 0, n, out.length, d.length);
            out = n;
        }
        return copy(out, out.length - len, len);
    }

    private byte[] mac(byte[] header, byte[] msg, int offset, int len) throws GeneralSecurityException {
        Mac m = Mac.getInstance(INTEG);
        m.init(new SecretKeySpec(intKey, INTEG));
        m.update(header);
        m.update(msg, offset, len);
        return m.doFinal();
    }

    /**
     * Null means no sequence numbers, and the receiver's checkSeq then skips all checks; the
     * number is taken before sndSeq is advanced.
     */
    private SeqNum nextSeq() {
        // dir-ind is FALSE on tokens of the initiator, TRUE on those of the acceptor
        return (replay || sequence) ? new SeqNum(BigInteger.valueOf(sndSeq++), !initiator) : null;
    }

    private void checkSeq(SeqNum seq, MessageProp msgProp) throws GSSException {
        if (seq == null)
            return;
        // The receiver expects the opposite indicator to its own: an acceptor takes only FALSE
        // tokens, from the initiator, and the initiator only TRUE tokens.
        if (seq.getDirInd() != initiator)
            throw new GSSException(GSSException.BAD_MIC, 0, "Token sent in the other direction");
        long n = seq.getNumLong();
        // received keeps every number seen, so a repeat is flagged however old it is.
        boolean duplicate = !received.add(Long.valueOf(n));
        // Flags in order duplicate, old, unsequenced, gap: with rcvSeq 0, number 0 sets none and
        // rcvSeq becomes 1; then 2 sets gap and rcvSeq becomes 3; then 1 sets unsequenced; then 1
        // again sets duplicate only; old is never set.
        msgProp.setSupplementaryStates(duplicate, false, !duplicate && n < rcvSeq, n > rcvSeq, 0, null);
        if (n >= rcvSeq)
            rcvSeq = n + 1;
    }

    private void checkEstablished() throws GSSException {
        if (!established)
            throw new GSSException(GSSException.NO_CONTEXT);
    }

    private void checkContextId(byte[] id) throws GSSException {
        // A token carrying another context's id is refused as NO_CONTEXT.
        if (!Arrays.equals(id, contextId))
            throw new GSSException(GSSException.NO_CONTEXT);
    }

    private static void parse(byte[] tok, int type) throws GSSException {
        SpkmParseTokenResult r = new SpkmParseTokenResult();
        SpkmSupport.spkmParseToken(tok, r);
        // A token of the wrong type or for another mechanism is DEFECTIVE_TOKEN.
        if (r.tokenType != type || !GSSManagerImpl.Spkm_1.equals(r.mechType))
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }

    private static Algs algs(String name) throws Asn1Exception {
        // Each list holds exactly one algorithm.
        return new Algs(new AlgorithmId[] { new AlgorithmId(OID.getAlgOid(name)) });
    }

    private static byte[] random(int len) {
        byte[] b = new byte[len];
        Random.getRandom().nextBytes(b);
        return b;
    }

    private static byte[] copy(byte[] b, int offset, int len) {
        // Bad offsets or lengths throw a RuntimeException, which fail reports as DEFECTIVE_TOKEN.
        byte[] c = new byte[len];
        System.arraycopy(b, offset, c, 0, len);
        return c;
    }

    private static byte[] readToken(InputStream in) throws GSSException {
        try {
            // Decodes one element and re-encodes it, giving that token's bytes without reading
            // past it.
            return Asn1.decode(in).encode();
        } catch (Asn1Exception e) {
            throw fail(e);
        }
    }

    private static byte[] readAll(InputStream in) throws GSSException {
        try {
            // readAllBytes reads to the end of the stream.
            return in.readAllBytes();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    private static int write(OutputStream out, byte[] b) throws GSSException {
        // A null token means nothing to send, and 0 bytes are reported.
        if (b == null)
            return 0;
        try {
            out.write(b);
        } catch (IOException e) {
            throw fail(e);
        }
        return b.length;
    }

    /**
     * A token that does not decode is DEFECTIVE_TOKEN; other failures are FAILURE.
     */
    private static GSSException fail(Exception e) {
        if (e instanceof GSSException)
            return (GSSException) e;
        // Runtime exceptions count as token faults, such as a cast or index error while taking a
        // malformed token apart.
        boolean token = e instanceof Asn1Exception || e instanceof RuntimeException;
        GSSException g = new GSSException(token ? GSSException.DEFECTIVE_TOKEN : GSSException.FAILURE,
                                          0, e.toString());
        // The original exception is kept as the cause.
        g.initCause(e);
        return g;
    }
}
