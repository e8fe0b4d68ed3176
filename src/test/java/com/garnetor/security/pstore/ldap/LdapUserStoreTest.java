/*
 * Runs LdapUserStore against an in-memory LDAP server started for each test on the loopback
 * address. Each test builds a Config that maps store property names to LDAP attributes, then gets
 * its store from a new PStoreImpl. It checks both the store's answers and the directory entries
 * themselves: user creation, filtering, reuse of existing entries only, DESede-encrypted
 * passwords, and ids holding filter metacharacters.
 */
package com.garnetor.security.pstore.ldap;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.naming.Context;

import junit.framework.TestCase;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;

import com.garnetor.security.pstore.KeyStoreImplTest;
import com.garnetor.security.pstore.PStoreImpl;
import com.garnetor.security.pstore.UserStoreImplTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

public class LdapUserStoreTest extends TestCase {

    private InMemoryDirectoryServer server;
    private PStore pstore;

    protected void setUp() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=wasp");
        cfg.addAdditionalBindCredentials("cn=admin", "adminpw");
        // Port 0 lets the server pick a free port when it starts, and store() reads it back
        // through getListenPort.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(cfg);
        // The base entry has to exist before users can be added beneath it as cn=<id>,o=wasp.
        server.add("dn: o=wasp", "objectClass: organization", "o: wasp");
        server.startListening();
    }

    protected void tearDown() {
        if (pstore != null) {
            // pstore holds the most recent PStoreImpl; shutDown(true) also closes the server's
            // open connections.
            pstore.destroy();
        }
        server.shutDown(true);
    }

    /** The user store a deployment gets from this Config. */
    private UserStore store(String reuseExistingOnly, String desKey) throws Exception {
        Properties p = new Properties();
        p.setProperty("pstore.userstore", LdapUserStore.class.getName());
        p.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        p.setProperty(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getListenPort());
        p.setProperty(Context.SECURITY_PRINCIPAL, "cn=admin");
        p.setProperty(Context.SECURITY_CREDENTIALS, "adminpw");
        p.setProperty("wasp.ldap.searchbase", "o=wasp");
        // These keys map a store property name to the LDAP attribute that holds it, with ;binary
        // for certificate data.
        p.setProperty("password", "userPassword");
        p.setProperty("X509Certificate", "userCertificate;binary");
        p.setProperty("X509CertificateChain", "userSMIMECertificate;binary");
        // Null leaves the option out of Config entirely, so the store's default applies;
        // testReuseExistingOnly relies on that default refusing new users.
        if (reuseExistingOnly != null) {
            p.setProperty("wasp.ldap.reuseExistingOnly", reuseExistingOnly);
        }
        if (desKey != null) {
            p.setProperty("wasp.ldap.DESede.key", desKey);
        }
        Config.init(p, getClass().getClassLoader());
        // A new PStoreImpl rather than the shared instance, so each call picks up the Config just
        // set.
        pstore = new PStoreImpl(null);
        return pstore.getUserStore();
    }

    public void testCreateReadFilterRemoveDelete() throws Exception {
        UserStore store = store("false", null);
        assertTrue(store instanceof LdapUserStore);
        store.setUserProperties("alice", UserStoreImplTest.map("password", "secret"));
        store.setUserProperty("bob", "password", "pw");
        // With reuseExistingOnly false, an unknown id creates an entry named cn=<id> under the
        // base, with uid set to the id, sn set to wasp, and the password stored as given because
        // no key is configured.
        Entry e = server.getEntry("cn=alice,o=wasp");
        assertEquals("alice", e.getAttributeValue("uid"));
        assertEquals("wasp", e.getAttributeValue("sn"));
        assertEquals("secret", e.getAttributeValue("userPassword"));

        assertEquals("secret", store.getUserProperty("alice", "password"));
        assertEquals(UserStoreImplTest.map("password", "secret"), store.getUserProperties("alice"));
        assertTrue(store.hasUser("alice", null));
        assertTrue(store.hasUser("alice", UserStoreImplTest.map("password", "secret")));
        assertFalse(store.hasUser("alice", UserStoreImplTest.map("password", "pw")));
        assertEquals(new HashSet(Arrays.asList(new String[] { "alice", "bob" })),
                new HashSet(Arrays.asList(store.getUserIds())));
        assertEquals(2, UserStoreImplTest.ids(store.getUsers()).size());
        // Id patterns work as in the in-memory store: al* finds only alice, and *b finds only bob.
        assertEquals(UserStoreImplTest.map("alice", null).keySet(), UserStoreImplTest.ids(store.getUsers(UserStoreImplTest.map("FILTER_STRING", "al*"))));
        assertEquals(UserStoreImplTest.map("bob", null).keySet(), UserStoreImplTest.ids(store.getUsers(UserStoreImplTest.map("FILTER_STRING", "*b"))));
        UserIterator it = store.getUsers(UserStoreImplTest.map("password", "pw"));
        assertEquals("pw", it.next().getProperty("password"));
        assertFalse(it.hasNext());

        // Removing the last property keeps the user; only deleteUser removes the entry from the
        // directory.
        store.removeUserProperty("alice", "password");
        assertNull(store.getUserProperty("alice", "password"));
        assertTrue(store.hasUser("alice", null));
        store.deleteUser("alice");
        assertNull(server.getEntry("cn=alice,o=wasp"));
        assertFalse(store.hasUser("alice", null));
    }

    public void testEncryptedPassword() throws Exception {
        // Each key is 48 hex digits, or 24 bytes; the first starts with a zero byte and the second
        // with a byte whose top bit is set.
        String[] keys = { "00" + "0123456789abcdef0123456789abcdef0123456789abcd",
                "f1" + "0123456789abcdef0123456789abcdef0123456789abcd" };
        UserStore first = null;
        for (int i = 0; i < keys.length; i++) {
            UserStore store = store("false", keys[i]);
            if (first == null)
                first = store;
            store.setUserProperty("carol" + i, "password", "secret");
            byte[] stored = server.getEntry("cn=carol" + i + ",o=wasp").getAttributeValueBytes("userPassword");
            // Prefixing 1 keeps a leading zero byte from being dropped and a sign byte from being
            // added, so toByteArray gives 25 bytes starting with 0x01 for both keys; bytes 1 to 24
            // are the key.
            byte[] key = new BigInteger("1" + keys[i], 16).toByteArray();
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(
                    new DESedeKeySpec(Arrays.copyOfRange(key, 1, 25))));
            // Decrypting the raw attribute with DESede/ECB/PKCS5Padding must yield the UTF-8
            // password, while the store itself returns the plain text.
            assertEquals("secret", new String(c.doFinal(stored), "UTF-8"));
            assertEquals("secret", store.getUserProperty("carol" + i, "password"));
        }
        // a second store with another key leaves the first one its own
        assertEquals("secret", first.getUserProperty("carol0", "password"));
    }

    public void testReuseExistingOnly() throws Exception {
        // dave exists before the store is created, with four attributes of his own.
        server.add("dn: cn=dave,o=wasp", "objectClass: inetOrgPerson", "cn: dave", "sn: D", "uid: dave");
        java.security.KeyStore p12 = KeyStoreImplTest.p12();
        X509Certificate cert = (X509Certificate) p12.getCertificate("alice");
        X509Certificate[] chain = { cert, (X509Certificate) p12.getCertificate("bob") };
        // With no reuseExistingOnly setting, the store must refuse to create erin and leave no
        // entry behind.
        UserStore store = store(null, null);
        try {
            store.setUserProperties("erin", UserStoreImplTest.map("password", "x"));
            fail();
        } catch (UserStoreException ex) {
        }
        assertFalse(store.hasUser("erin", null));

        Map props = UserStoreImplTest.map("password", "secret");
        props.put("X509Certificate", cert);
        props.put("X509CertificateChain", chain);
        // An existing entry accepts the password and both certificate properties, and they read
        // back equal.
        store.setUserProperties("dave", props);
        assertEquals(cert, store.getUserProperty("dave", "X509Certificate"));
        assertTrue(Arrays.equals(chain, (Object[]) store.getUserProperty("dave", "X509CertificateChain")));
        // Deleting a reused entry keeps it in the directory: three of dave's four original
        // attributes remain, sn among them, and the added ones are gone, yet the store no longer
        // counts dave as a user.
        store.deleteUser("dave");
        Entry e = server.getEntry("cn=dave,o=wasp");
        assertNotNull(e);
        assertEquals(3, e.getAttributes().size());
        assertEquals("D", e.getAttributeValue("sn"));
        assertFalse(store.hasUser("dave", null));
    }

    public void testUnknownUserAndFilterSpecials() throws Exception {
        UserStore store = store("false", null);
        try {
            // Unlike hasUser, reading a property of an unknown user throws.
            store.getUserProperty("nobody", "password");
            fail();
        } catch (UserStoreException ex) {
        }
        assertFalse(store.hasUser("nobody", null));

        // axb would match a*b if the star reached an LDAP filter as a wildcard; the lookup, the
        // delete and the later read show the star is taken literally.
        store.setUserProperty("axb", "password", "one");
        store.setUserProperty("a*b", "password", "two");
        assertEquals("two", store.getUserProperty("a*b", "password"));
        store.deleteUser("a*b");
        assertFalse(store.hasUser("a*b", null));
        assertEquals("one", store.getUserProperty("axb", "password"));
    }
}
