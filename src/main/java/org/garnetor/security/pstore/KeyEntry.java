package org.garnetor.security.pstore;

/**
 * A key as a key store keeps it: encrypted with a password, together with the salt it was
 * encrypted with. Entries holding only certificates have no encoded key.
 */
public interface KeyEntry {

    byte[] getEncodedKey();

    /**
     * The salt used with the password on the key; it is needed to decrypt the key.
     */
    byte[] getSalt();

    /** The encrypted name of the key algorithm. */
    byte[] getAlgorithm();

    /** The encrypted name of the key encoding format. */
    byte[] getFormat();
}
