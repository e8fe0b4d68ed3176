/*
 * Implements GSSCredential by loading a named private key and its certificate chain from the
 * PStore key store during construction. The password comes from GSSCredentialSupport, falling back
 * to the user.password system property. A missing password, alias or key entry, or a failed store
 * lookup, is reported as a GSSException. After construction, every lifetime query reports
 * Integer.MAX_VALUE, add is unsupported, and the signing and verification accessors return the
 * same key and chain.
 */
package com.garnetor.security.spkm;

import com.garnetor.debug.Category;
import com.garnetor.security.jaas.GSSCredentialSupport;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.PStore;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSCredentialImpl implements GSSCredential
{
    Category dbg = Category.getCategory(GSSCredentialImpl.class.getName());
    private int lifetime;
    private int usage;
    private GSSNameImpl name;
    private PrivateKey key;
    private X509Certificate[] certs;

    public GSSCredentialImpl(GSSNameImpl name, int lifetime, int usage)
        throws GSSException 
        {
        KeyStore ks = null;
        try {
            PStore ps = PStore.getInstance(null);
            ks = ps.getKeyStore();
        }
        catch (BadPasswordException e) {
            // A BadPasswordException while opening the store is reported as NO_CRED.
            throw new GSSException(GSSException.NO_CRED);
        }

        String password = GSSCredentialSupport.getPassword();
        if (password == null)
            password = System.getProperty("user.password");

        if (password == null)
            throw new GSSException(GSSException.NO_CRED, 4, "No password for public key found");

        // The alias must exist and be a key entry; otherwise BAD_MECH is thrown with the alias in
        // the message.
        if (!ks.containsAlias(name.getName()) || !ks.isKeyEntry(name.getName()))
            throw new GSSException(GSSException.BAD_MECH, 0,
                                   "Alias "+name.getName()+ " not found in KeyStore.");

        Certificate[] crts = null;
        try {
            // Key retrieval and chain retrieval failures are both reported as NO_CRED.
            this.key = (PrivateKey)ks.getKey(name.getName(), password);
        }
        catch (BadPasswordException e) {
            throw new GSSException(GSSException.NO_CRED);
        }
        catch (KeyStoreException kse) {
            throw new GSSException(GSSException.NO_CRED);
        }

        try {
            crts = ks.getCertificateChain(name.getName());
        }
        catch (KeyStoreException ce) { 
            throw new GSSException(GSSException.NO_CRED);
        }

        // Each chain entry is cast to X509Certificate and copied in the same order, so certs[0] is
        // the first entry of the stored chain.
        this.certs = new X509Certificate[crts.length];
        for (int i = 0; i < crts.length; i++)
            this.certs[i] = (X509Certificate)crts[i];

        // Name, lifetime and usage are stored only after every lookup has succeeded.
        this.name = name;
        this.lifetime = lifetime;
        this.usage = usage;
    }

    public void dispose() throws GSSException {
        // After this, getKey and getVerifKey return null, while the name and certificates stay
        // available.
        key = null;
    }

    public GSSName getName() throws GSSException {
        return name;
    }

    public GSSName getName(Oid mechOID) throws GSSException {
        return name;
    }

    public int getRemainingLifetime() throws GSSException {
        // The stored lifetime is not consulted here; it is used only by equals and hashCode.
        return Integer.MAX_VALUE;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return Integer.MAX_VALUE;
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return Integer.MAX_VALUE;
    }

    public int getUsage() throws GSSException {
        return usage;
    }

    public int getUsage(Oid mechOID) throws GSSException {
        return usage;
    }

    public Oid[] getMechs() throws GSSException {
        return GSSManagerImpl.mechs;
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
        throws GSSException { 
        // Adding elements is not supported; every call fails with UNAVAILABLE.
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    public boolean equals(Object another) {

        if (another instanceof GSSCredentialImpl) {
            GSSCredentialImpl another_ = (GSSCredentialImpl)another;
            try {
                // Equality compares only name, lifetime and usage, not the key or certificates; a
                // GSSException from the name comparison makes the result false.
                if (name.equals(another_.name) &&
                    lifetime == another_.lifetime &&
                    usage == another_.usage)
                    return true;
            }
            catch (GSSException e) { }
        }
        return false;
    }

    public int hashCode() {
        // Combines the same three fields that equals compares, so equal credentials hash alike.
        return name.hashCode() + lifetime + usage;
    }

    public PrivateKey getKey() {
        return key;
    }

    public PrivateKey getVerifKey() {
        return key;
    }

    public X509Certificate[] getCertificates() {
        return certs;
    }

    public X509Certificate getCertificate() {
        // Returns the first certificate of the chain read from the key store.
        return certs[0];
    }

    public X509Certificate[] getVerifCertificates() {
        return certs;
    }

    public X509Certificate getVerifCertificate() {
        return certs[0];
    }
}
