package org.garnetor.util;

/**
 * A checked exception that may carry the exception that caused it.
 */
public class WrappedException extends Exception {

    public WrappedException(String message) {
        super(message);
    }

    /**
     * The cause is kept for getCause and shown in stack traces.
     */
    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
