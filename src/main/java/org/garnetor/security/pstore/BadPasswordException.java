package org.garnetor.security.pstore;

/**
 * Thrown when a password does not open a protected store or a key.
 */
public class BadPasswordException extends Exception {

    /**
     * Checked, so callers opening a store must catch or declare it.
     */
    public BadPasswordException(String message) {
        super(message);
    }
}
