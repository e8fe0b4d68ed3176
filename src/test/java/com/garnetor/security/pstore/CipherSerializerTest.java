/*
 * Checks that CipherSerializer encrypts whatever its nested serializer produces, and that its
 * constructor rejects a DESede key of the wrong size.
 */
package com.garnetor.security.pstore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.garnetor.security.util.RuntimeWrappedException;

public class CipherSerializerTest extends TestCase {

    private static Map config(byte[] key) {
        Map map = new HashMap();
        map.put(CipherSerializer.KEY_FOR_DESede_Key, key);
        map.put(CipherSerializer.KEY_FOR_Nested_Serializer, new PasswordPropertySerializer());
        return map;
    }

    public void testEncryptsNestedEncoding() {
        // The 24 ASCII characters give exactly 24 key bytes, the length a DESede key takes.
        CipherSerializer cs = new CipherSerializer(config("0123456789abcdefghijklmn".getBytes()));
        byte[] encoded = cs.encode("secret");
        // The encoded form must differ from the plain bytes, yet decoding must still restore the
        // string.
        assertFalse(Arrays.equals("secret".getBytes(), encoded));
        assertEquals("secret", cs.decode(encoded));
    }

    public void testKeyOfOtherLength() {
        try {
            // A 16-byte key is expected to fail in the constructor with RuntimeWrappedException.
            new CipherSerializer(config(new byte[16]));
            fail();
        }
        catch (RuntimeWrappedException e) {
        }
    }
}
