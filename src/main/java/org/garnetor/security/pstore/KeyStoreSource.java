package org.garnetor.security.pstore;

/**
 * Fills a key store from where its entries are kept.
 */
public interface KeyStoreSource {

    /**
     * PStore makes sources with no constructor arguments; the password comes only here.
     */
    void load(KeyStore keyStore, String password) throws BadPasswordException;
}
