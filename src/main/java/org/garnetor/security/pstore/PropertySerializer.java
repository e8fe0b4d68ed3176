package org.garnetor.security.pstore;

/**
 * Converts a user property to bytes and back.
 */
public interface PropertySerializer {

    byte[] encode(Object property);

    /**
     * decode(encode(value)) gives back a value equal to the one encoded.
     */
    Object decode(byte[] encoded);

    String getPropertyDescription();

    /** The class of the values this serializer accepts. */
    Class getAcceptingClass();

    String getType();
}
