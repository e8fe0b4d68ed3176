/*
 * Turns a password String into its UTF-8 bytes and back, so decode(encode(s)) gives s again; a
 * property that is not a String fails with ClassCastException. UTF-8 is a charset every Java
 * platform must support, so the wrapped UnsupportedEncodingException does not occur in practice.
 */
package com.garnetor.security.pstore;

import java.io.UnsupportedEncodingException;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Serializes a password string as its UTF-8 bytes.
 */
public class PasswordPropertySerializer implements PropertySerializer {

    public byte[] encode(Object property) {
        try {
            return ((String) property).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public Object decode(byte[] encoded) {
        try {
            return new String(encoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public String getPropertyDescription() {
        return "Password";
    }

    public Class getAcceptingClass() {
        return String.class;
    }

    public String getType() {
        return "password";
    }
}
