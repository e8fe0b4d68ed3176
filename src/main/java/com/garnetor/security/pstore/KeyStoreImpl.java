/*
 * Keeps alias-to-entry records in a synchronized in-memory map; CryptoTool turns a key and
 * password into an entry's stored data and back, so getKey needs the password the key was set
 * with. An unknown alias makes getKey and getCertificateChain throw KeyStoreException, while
 * containsAlias and isKeyEntry just answer false.
 */
package com.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;

/**
 * An <em>in-memory</em> key store; keys are kept only encrypted with their password.
 */
public class KeyStoreImpl implements KeyStore {

    private Map entries = Collections.synchronizedMap(new HashMap());

    private KeyStoreSource source = null;

    private KeyEntryImpl getEntry(String alias) throws KeyStoreException {
        KeyEntryImpl entry = (KeyEntryImpl) entries.get(alias);
        if (entry == null) {
            throw new KeyStoreException("Alias " + alias + " not found.");
        }
        return entry;
    }

    public boolean containsAlias(String alias) {
        return entries.containsKey(alias);
    }

    public boolean isKeyEntry(String alias) {
        KeyEntryImpl entry = (KeyEntryImpl) entries.get(alias);
        // An entry counts as a key entry only once CryptoTool has given it encoded key data.
        return entry != null && entry.getEncodedKey() != null;
    }

    public Key getKey(String alias, String password) throws BadPasswordException, KeyStoreException {
        return CryptoTool.getKey(getEntry(alias), password);
    }

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        return getEntry(alias).getData().certChain;
    }

    /**
     * synchronized so two callers setting the same alias cannot each make a fresh entry; an
     * existing entry's data is handed to CryptoTool again instead of a new entry being made.
     */
    public synchronized void setKeyEntry(String alias, Key key, String password, Certificate[] chain) {
        KeyEntryImpl entry = (KeyEntryImpl) entries.get(alias);
        if (entry == null) {
            entry = new KeyEntryImpl();
        }
        CryptoTool.modifyKeyData(entry.getData(), key, password, chain);
        entries.put(alias, entry);
    }

    public void setKeyStoreSoure(KeyStoreSource source) {
        this.source = source;
    }
}
