/*
 * Wraps another PropertySerializer in Triple DES encryption. Encode lets the nested serializer
 * turn the property into bytes and then encrypts them; decode decrypts first and hands the plain
 * bytes to the nested serializer. The map constructor builds the key and cipher from two
 * configuration entries, while the other constructor takes them ready-made. One Cipher object
 * serves every call, so each call re-initializes it under the instance lock.
 */
package com.garnetor.security.pstore;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * The <code>CipherSerializer</code> performs a security function: it delegates an encoding/decoding call to
 * the nested PropertySerializer, and encrypts/decrypts the result.
 */
public class CipherSerializer implements PropertySerializer {

    /**
     * Map key under which the map constructor expects the raw Triple DES key as a byte[] of
     * exactly 24 bytes.
     */
    public static final String KEY_FOR_DESede_Key = "DESede.key";
    /**
     * Map key whose value must be the PropertySerializer that does the plain encoding beneath the
     * encryption.
     */
    public static final String KEY_FOR_Nested_Serializer = "nested.prop.serializer";

    private Cipher cipher;
    private SecretKey key;
    private PropertySerializer nested;

    public CipherSerializer(Map map) throws RuntimeWrappedException {
        Object obj = map.get(KEY_FOR_Nested_Serializer);
        if (obj == null || !(obj instanceof PropertySerializer)) {
            throw new RuntimeWrappedException("nested.prop.serializer property must be associated with property"
                    + " serialize instance");
        }
        this.nested = (PropertySerializer) obj;
        obj = map.get(KEY_FOR_DESede_Key);
        // 24 bytes are three 8-byte DES keys. Any other length, or a value that is not a byte[],
        // stops construction here, before key generation.
        if (obj == null || !(obj instanceof byte[]) || ((byte[]) obj).length != 24) {
            throw new RuntimeWrappedException("DESede.key property must be associated with byte array of the "
                    + "24 bytes length");
        }
        try {
            DESedeKeySpec keySpec = new DESedeKeySpec((byte[]) obj);
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("DESede");
            this.key = keyFac.generateSecret(keySpec);
            // PKCS5 padding lets encode accept nested output of any length: 10 bytes of encoding,
            // for example, become one 16-byte ciphertext.
            this.cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Unable to initialize cipher serializer", e);
        }
    }

    /**
     * The arguments are not checked; a null one surfaces only at the first encode or decode.
     */
    public CipherSerializer(Cipher cipher, SecretKey key, PropertySerializer nested) {
        this.cipher = cipher;
        this.key = key;
        this.nested = nested;
    }

    public byte[] encode(Object property) {
        try {
            // Init and doFinal share one lock because the Cipher is stateful; another thread
            // re-initializing between them would switch its mode mid-operation.
            synchronized (this) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return cipher.doFinal(nested.encode(property));
            }
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Unable to encrypt property", e);
        }
    }

    public Object decode(byte[] encoded) {
        try {
            synchronized (this) {
                cipher.init(Cipher.DECRYPT_MODE, key);
                // A wrong key or corrupted input normally fails here at doFinal, and the failure
                // is wrapped below.
                return nested.decode(cipher.doFinal(encoded));
            }
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Unable to decrypt property", e);
        }
    }

    /* (non-Javadoc)
     * @see org.garnetor.security.pstore.PropertySerializer#getPropertyDescription()
     */
    public String getPropertyDescription() {
        // Delegating these three getters means callers see the nested serializer's description,
        // class and type, not the wrapper's.
        return nested.getPropertyDescription();
    }

    /* (non-Javadoc)
     * @see org.garnetor.security.pstore.PropertySerializer#getAcceptingClass()
     */
    public Class getAcceptingClass() {
        return nested.getAcceptingClass();
    }

    /* (non-Javadoc)
     * @see org.garnetor.security.pstore.PropertySerializer#getType()
     */
    public String getType() {
        return nested.getType();
    }

}
