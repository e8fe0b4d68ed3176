package org.garnetor.security.pstore;

/**
 * Thrown when a key store cannot deal with an alias or an entry.
 */
public class KeyStoreException extends Exception {

    /**
     * Checked, unlike UserStoreException, so callers must catch or declare it.
     */
    public KeyStoreException(String message) {
        super(message);
    }
}
