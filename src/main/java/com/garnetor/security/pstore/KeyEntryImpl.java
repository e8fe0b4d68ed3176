package com.garnetor.security.pstore;

import java.security.cert.Certificate;

import org.garnetor.security.pstore.KeyEntry;

/**
 * A key store entry: the key encrypted by {@link CryptoTool} and the certificate chain.
 */
public class KeyEntryImpl implements KeyEntry {

    /**
     * The data of an entry as CryptoTool writes it.
     */
    public static class Data {
        /**
         * Fixed at eight octets from the start.
         */
        public byte[] salt = new byte[8];
        /**
         * Null while no key is set; isKeyEntry reads that.
         */
        public byte[] encodedKey;
        public byte[] algorithm;
        public byte[] format;
        public Certificate[] certChain;
    }

    private Data data = new Data();

    public Data getData() {
        // The live data, which CryptoTool.modifyKeyData changes in place.
        return data;
    }

    public byte[] getEncodedKey() {
        return data.encodedKey;
    }

    public byte[] getSalt() {
        return data.salt;
    }

    public byte[] getAlgorithm() {
        return data.algorithm;
    }

    public byte[] getFormat() {
        return data.format;
    }
}
