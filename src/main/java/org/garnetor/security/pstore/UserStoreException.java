package org.garnetor.security.pstore;

/**
 * Thrown when a user store cannot deal with a user or a property.
 */
public class UserStoreException extends RuntimeException {

    /**
     * Unchecked, so the UserStore methods declaring it need not be caught.
     */
    public UserStoreException(String message) {
        super(message);
    }

    public UserStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
