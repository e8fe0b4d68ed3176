package org.garnetor.security.pstore;

/**
 * A user property in its serialized form.
 */
public class PropertyEntry {

    public String key;

    /**
     * The property value as its serializer encoded it.
     */
    public byte[] value;
}
