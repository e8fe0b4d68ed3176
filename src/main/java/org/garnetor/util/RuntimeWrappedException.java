package org.garnetor.util;

/**
 * An unchecked exception that carries the exception that caused it.
 */
public class RuntimeWrappedException extends RuntimeException {

    /**
     * Not the same class as org.garnetor.security.util.RuntimeWrappedException; catch the right
     * one.
     */
    public RuntimeWrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
