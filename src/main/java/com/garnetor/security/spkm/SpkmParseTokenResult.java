package com.garnetor.security.spkm;

import org.ietf.jgss.Oid;

/**
 * What SpkmSupport.spkmParseToken finds in a token: its mechanism, its type and, for the
 * per-message tokens, the context registered under its context id.
 */
public class SpkmParseTokenResult {
    public Oid mechType;
    public int tokenType;
    /**
     * Looked up by the token's context id; only per-message tokens have one.
     */
    public GSSContextImpl context;
}
