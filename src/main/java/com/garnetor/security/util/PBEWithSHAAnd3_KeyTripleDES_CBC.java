package com.garnetor.security.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption with SHA-1 and three-key triple DES in CBC mode (PKCS#12), over the
 * JCE's "PBEWithSHA1AndDESede".
 */
public class PBEWithSHAAnd3_KeyTripleDES_CBC {

    private static final String ALGORITHM = "PBEWithSHA1AndDESede";

    private SecretKeyFactory keyFactory;

    public PBEWithSHAAnd3_KeyTripleDES_CBC() throws GeneralSecurityException {
        // Fails at construction when no provider offers the algorithm, before any password is
        // seen.
        keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
    }

    /**
     * Returns a cipher initialised for the mode with the key made from the password and salt.
     */
    public Cipher init(int mode, String password, byte[] salt, int iterations) throws GeneralSecurityException {
        // A new cipher each call, so returned ciphers do not share state; only the key factory is
        // shared.
        Cipher c = Cipher.getInstance(ALGORITHM);
        // Encrypting and decrypting must use the same salt and iteration count, or the derived key
        // differs.
        c.init(mode, keyFactory.generateSecret(new PBEKeySpec(password.toCharArray())),
                new PBEParameterSpec(salt, iterations));
        return c;
    }
}
