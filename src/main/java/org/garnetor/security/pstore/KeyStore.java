package org.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * Keys and certificate chains kept under aliases; keys are protected by a password.
 */
public interface KeyStore {

    boolean containsAlias(String alias);

    /** True if the entry under the alias holds a key, not only certificates. */
    boolean isKeyEntry(String alias);

    /**
     * A password that does not open the key raises BadPasswordException instead of returning a
     * key.
     */
    Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException;

    Certificate[] getCertificateChain(String alias) throws KeyStoreException;

    /**
     * Sets the entry under the alias; a null key makes an entry with certificates only.
     */
    void setKeyEntry(String alias, Key key, String password, Certificate[] chain);

    /**
     * Sets where the store's entries are kept and loaded from.
     */
    void setKeyStoreSoure(KeyStoreSource source);
}
