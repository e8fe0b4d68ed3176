package org.garnetor.security.util;

/**
 * An unchecked exception of the security packages, which may carry the exception that caused it.
 */
public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
