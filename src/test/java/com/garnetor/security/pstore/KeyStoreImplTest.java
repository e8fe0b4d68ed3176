/*
 * Exercises the key store that PStoreImpl hands out, using keys and certificates read from a
 * PKCS12 resource. It also checks that building a PStoreImpl passes its key store and password to
 * the configured key store source.
 */
package com.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Properties;

import junit.framework.TestCase;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;

public class KeyStoreImplTest extends TestCase {

    /** keys.p12: RSA keys with self-signed certificates for alice and bob, password "changeit". */
    public static java.security.KeyStore p12() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(KeyStoreImplTest.class.getResourceAsStream("/keys.p12"), "changeit".toCharArray());
        return ks;
    }

    public void testKeyAndCertificateEntries() throws Exception {
        Config.init(new Properties(), getClass().getClassLoader());
        PStore ps = PStore.getInstance(null);
        // The shared store comes back unchanged; if another test created it first, that earlier
        // instance is the one this test sees.
        assertSame(ps, PStore.getInstance(null));
        KeyStore store = ps.getKeyStore();
        java.security.KeyStore p12 = p12();
        Key key = p12.getKey("alice", "changeit".toCharArray());
        Certificate[] chain = p12.getCertificateChain("alice");

        store.setKeyEntry("kst.alice", key, "pw", chain);
        assertTrue(store.isKeyEntry("kst.alice"));
        // The key comes back only with the password it was stored under; any other password must
        // raise BadPasswordException.
        assertEquals(key, store.getKey("kst.alice", "pw"));
        assertTrue(Arrays.equals(chain, store.getCertificateChain("kst.alice")));
        try {
            store.getKey("kst.alice", "other");
            fail();
        }
        catch (BadPasswordException e) {
        }

        // The alias then exists, yet isKeyEntry is false, and the stored chain still starts with
        // bob's certificate.
        store.setKeyEntry("kst.bob", null, null, p12.getCertificateChain("bob"));
        assertTrue(store.containsAlias("kst.bob"));
        assertFalse(store.isKeyEntry("kst.bob"));
        assertEquals(p12.getCertificate("bob"), store.getCertificateChain("kst.bob")[0]);
    }

    /**
     * Source is created by reflection through its no-argument constructor, so it records what load
     * received in static fields the test can read.
     */
    public static class Source implements KeyStoreSource {
        static KeyStore store;
        static String password;

        public void load(KeyStore keyStore, String password) {
            Source.store = keyStore;
            Source.password = password;
        }
    }

    public void testSourceLoadedWithPassword() throws Exception {
        Properties props = new Properties();
        props.setProperty("pstore.keystore.source", Source.class.getName());
        Config.init(props, getClass().getClassLoader());
        // Built directly rather than through getInstance, so this Config, which names Source,
        // takes effect. Construction is expected to call load with the store's own key store and
        // the password.
        PStore ps = new PStoreImpl("pw");
        assertSame(ps.getKeyStore(), Source.store);
        assertEquals("pw", Source.password);
    }
}
