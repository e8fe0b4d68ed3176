/*
 * Encrypts and decrypts the key material of keystore entries with a password-based Triple DES
 * cipher. modifyKeyData fills an entry's data with a fresh random salt and encrypts the key's
 * encoded bytes, algorithm name and format name under the password. getKey reverses this: it
 * decrypts the three fields with the stored salt and rebuilds the key through a KeyFactory and the
 * matching encoded key spec. A single static cipher is shared, so both methods hold its lock for
 * the whole init-and-doFinal sequence, and both treat a null password as empty.
 */
package com.garnetor.security.pstore;

import com.garnetor.security.util.PBEWithSHAAnd3_KeyTripleDES_CBC;
import com.garnetor.security.util.Random;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Password-based encryption and decryption of key data stored within a keystore.
 */
class CryptoTool {

    /**
     * Maps a format name, as Key.getFormat returns it, to the EncodedKeySpec class that getKey
     * creates reflectively; "PKCS8" and "PKCS#8" lead to the same class.
     */
    private static Properties keyFormats = null;

    private static boolean initialized = false;

    // secure random generator
    private static SecureRandom rand = Random.getRandom();

    // database cipher
    private static PBEWithSHAAnd3_KeyTripleDES_CBC cipher = null;

    //
    // Initialization
    //
    static {
        // If this throws, class initialization fails, and every later use of CryptoTool in the
        // same JVM fails too.
        initCrypto();
    }

    private static void initCrypto() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            CryptoTool.cipher = new PBEWithSHAAnd3_KeyTripleDES_CBC();
            CryptoTool.keyFormats = new Properties();
            CryptoTool.keyFormats.put("PKCS8", "java.security.spec.PKCS8EncodedKeySpec");
            CryptoTool.keyFormats.put("PKCS#8", "java.security.spec.PKCS8EncodedKeySpec");
            CryptoTool.keyFormats.put("X.509", "java.security.spec.X509EncodedKeySpec");
        }
        catch (Exception x) {
            throw new RuntimeWrappedException("Initialization of cryptography failed: ", x);
        }
    }

    //
    // Public methods
    //

    public static void modifyKeyData(KeyEntryImpl.Data data, Key key, String password, Certificate[] chain) {
        // key
        if (key != null) {
            try {
                // Fills data.salt in place, so the array must already exist at its intended
                // length. A fresh salt makes the same key and password give different ciphertexts.
                CryptoTool.rand.nextBytes(data.salt);

                if (password == null) {
                    password = "";
                }

                synchronized (cipher) {
                    // The iteration count of 1024 must match the one in getKey, or decryption
                    // fails.
                    Cipher c = CryptoTool.cipher.init(Cipher.ENCRYPT_MODE, password, data.salt, 1024);

                    // Each doFinal returns the cipher to its state right after init, so the three
                    // fields are encrypted independently and getKey can decrypt them after a
                    // single init.
                    data.encodedKey = c.doFinal(key.getEncoded());
                    data.algorithm = c.doFinal(key.getAlgorithm().getBytes("UTF-8"));
                    data.format = c.doFinal(key.getFormat().getBytes("UTF-8"));
                }
            }
            catch (UnsupportedEncodingException x) {
                throw new RuntimeWrappedException("The standard encoding UTF-8 isn't supported: ", x);
            }

            catch (Exception x) {
                throw new RuntimeWrappedException("Key encoding corrupted: ", x);
            }
        }
        else {
            // Without a key, all three encrypted fields are cleared; getKey treats the null
            // encoded key as meaning that no key is present.
            data.encodedKey = null;
            data.algorithm = null;
            data.format = null;
        }

        // certChain
        if (chain != null) {
            // A null chain leaves any chain already in data unchanged instead of clearing it.
            data.certChain = chain;
        }

    }

    /**
     * Converts a <code>KeyEntry</code> into a key, see {@link org.garnetor.security.pstore.KeyEntry KeyEntry}
     * about the restrictions on valid <code>KeyEntries</code>.
     */
    public static Key getKey(KeyEntry entry, String password) throws BadPasswordException {
        // keys don't provide always a key, sometimes (only certificates for instance)
        // there's none
        if (entry.getEncodedKey() == null) {
            // Certificate-only entries return here, before the password is used at all.
            return null;
        }

        if (password == null) {
            password = "";
        }

        try {
            Key key;

            synchronized (cipher) {

                // This needs the same password, the salt stored by modifyKeyData and the same
                // count of 1024.
                Cipher c = CryptoTool.cipher.init(Cipher.DECRYPT_MODE, password, entry.getSalt(), 1024);

                KeyFactory kf = KeyFactory.getInstance(new String(c.doFinal(entry.getAlgorithm()), "UTF-8"));

                String keyFormatStr = new String(c.doFinal(entry.getFormat()), "UTF-8");
                // An unknown format name yields null here; Class.forName then throws, and the
                // generic catch reports that as a RuntimeWrappedException.
                String specClassName = (String) CryptoTool.keyFormats.get(keyFormatStr);

                Class specClass = Class.forName(specClassName);
                Class[] params = new Class[] { byte[].class };
                Constructor cons = specClass.getConstructor(params);
                Object[] consParams = new Object[] { c.doFinal(entry.getEncodedKey()) };
                EncodedKeySpec encKeySpec = (EncodedKeySpec) cons.newInstance(consParams);

                // detect key type: private or public
                try {
                    // The spec does not tell whether the key is private or public, so a private
                    // key is tried first and the public form is tried on InvalidKeySpecException.
                    // If the public attempt also fails, the outer catch reports a bad password.
                    key = kf.generatePrivate(encKeySpec);
                }
                catch (InvalidKeySpecException x) {
                    key = kf.generatePublic(encKeySpec);
                }
            }

            return key;
        }
        catch (UnsupportedEncodingException x1) {
            throw new RuntimeWrappedException(x1);
        }
        catch (InvalidKeySpecException x2) {

            // A wrong password usually shows up as a padding or block-size error from doFinal, or
            // as bytes the factory rejects; these three cases become BadPasswordException.
            throw new BadPasswordException("Bad password: " + x2.getMessage());
        }
        catch (IllegalBlockSizeException x3) {

            throw new BadPasswordException("Bad password: " + x3.getMessage());
        }
        catch (BadPaddingException x4) {

            throw new BadPasswordException("Bad password: " + x4.getMessage());
        }

        catch (Exception x) {

            // Any other failure, such as an unknown algorithm name, becomes a
            // RuntimeWrappedException rather than a password error.
            throw new RuntimeWrappedException(x);
        }
    }

}
