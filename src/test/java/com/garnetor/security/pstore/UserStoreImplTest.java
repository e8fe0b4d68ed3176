/*
 * Tests the in-memory UserStoreImpl: setting, reading and removing properties; filtering users by
 * property values and id patterns; notifying delete listeners; reporting each change to a
 * configured UserStoreSource with serialized values; and round-tripping the built-in serializers.
 * The LDAP store test reuses its static helpers.
 */
package com.garnetor.security.pstore;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import junit.framework.TestCase;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.PropertyEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;

public class UserStoreImplTest extends TestCase {

    /**
     * Builds a mutable one-entry map; the value may be null, which in a filter means the property
     * only has to be set.
     */
    public static Map map(String key, Object value) {
        Map m = new HashMap();
        m.put(key, value);
        return m;
    }

    /**
     * Drains the iterator into a set, so results compare without regard to order.
     */
    public static Set ids(UserIterator it) {
        Set s = new HashSet();
        while (it.hasNext()) {
            s.add(it.next().getUserId());
        }
        return s;
    }

    private static Set set(String[] ids) {
        return new HashSet(Arrays.asList(ids));
    }

    public void testProperties() {
        UserStoreImpl store = new UserStoreImpl();
        store.setUserProperty("alice", "password", "secret");
        // setUserProperties adds to what alice already has, so she ends with two properties;
        // passing null for bob still creates the user, with no properties.
        store.setUserProperties("alice", map("X509Certificate", "c"));
        store.setUserProperties("bob", null);
        assertEquals("secret", store.getUserProperty("alice", "password"));
        assertEquals(2, store.getUserProperties("alice").size());
        store.removeUserProperty("alice", "X509Certificate");
        assertNull(store.getUserProperty("alice", "X509Certificate"));
        assertTrue(store.hasUser("alice", map("password", "secret")));
        assertTrue(store.hasUser("alice", map("password", null)));
        assertFalse(store.hasUser("alice", map("password", "other")));
        // Bob exists but has no password, so a filter that only asks for the property fails; carol
        // does not exist, so even a null filter fails.
        assertFalse(store.hasUser("bob", map("password", null)));
        assertFalse(store.hasUser("carol", null));
        assertEquals(set(new String[] { "alice", "bob" }), set(store.getUserIds()));
    }

    public void testGetUsersByFilter() {
        UserStoreImpl store = new UserStoreImpl();
        store.setUserProperty("alice", "password", "a");
        store.setUserProperty("alan", "password", "b");
        store.setUserProperty("bruce", "password", "a");
        assertEquals(3, ids(store.getUsers()).size());
        // The star marks where the id may continue. al* is a prefix and gives alice and alan; *ce
        // is a suffix and gives alice and bruce; *li* is a substring and gives alice; bruce, with
        // no star, matches bruce alone.
        assertEquals(set(new String[] { "alice", "alan" }), ids(store.getUsers(map("FILTER_STRING", "al*"))));
        assertEquals(set(new String[] { "alice", "bruce" }), ids(store.getUsers(map("FILTER_STRING", "*ce"))));
        assertEquals(set(new String[] { "alice" }), ids(store.getUsers(map("FILTER_STRING", "*li*"))));
        assertEquals(set(new String[] { "bruce" }), ids(store.getUsers(map("FILTER_STRING", "bruce"))));
        // The id pattern and the property values combine: of alice and alan, only alice has
        // password a, so exactly one entry comes back.
        Map filter = map("FILTER_STRING", "al*");
        filter.put("password", "a");
        UserIterator it = store.getUsers(filter);
        assertEquals("a", it.next().getProperty("password"));
        assertFalse(it.hasNext());
    }

    public void testDeleteUserTellsListeners() {
        UserStoreImpl store = new UserStoreImpl();
        final List deleted = new ArrayList();
        store.addDeleteUserListener(new AbstractUserStore.DeleteUserListener() {
            public void userDeleted(String userId) {
                deleted.add(userId);
            }
        });
        store.setUserProperty("alice", "password", "secret");
        store.deleteUser("alice");
        assertFalse(store.hasUser("alice", null));
        assertEquals(Arrays.asList(new String[] { "alice" }), deleted);
    }

    public static class Source implements UserStoreSource {
        /**
         * Static because PStoreImpl creates the source by reflection; the list outlives a single
         * test, so the test clears it before use.
         */
        static List calls = new ArrayList();

        private static void record(String call, String userId, PropertyEntry[] entries) {
            StringBuffer sb = new StringBuffer(call).append(' ').append(userId);
            for (int i = 0; entries != null && i < entries.length; i++) {
                // Each property is logged as its key and the length of its serialized bytes, for
                // example password=6 for the six-character secret.
                sb.append(' ').append(entries[i].key).append('=').append(entries[i].value.length);
            }
            calls.add(sb.toString());
        }

        public void addUser(String userId, PropertyEntry[] properties) {
            record("add", userId, properties);
        }

        public void editUser(String userId, PropertyEntry[] properties) {
            record("edit", userId, properties);
        }

        public void deleteUser(String userId) {
            record("delete", userId, null);
        }

        public void load(UserStore userStore, String password) {
            calls.add("load " + password + " " + userStore.getClass().getName());
        }
    }

    public void testSourceAndRegisteredSerializer() throws Exception {
        Properties props = new Properties();
        props.setProperty("pstore.userstore.source", Source.class.getName());
        props.setProperty("pstore.serializer.ustest", PasswordPropertySerializer.class.getName());
        // Config names Source and registers PasswordPropertySerializer under ustest. Clearing the
        // list after init and before PStoreImpl is built keeps only the calls this store makes.
        Config.init(props, getClass().getClassLoader());
        Source.calls.clear();
        UserStore store = new PStoreImpl("pw").getUserStore();
        assertTrue(store.getPropertySerializer("ustest") instanceof PasswordPropertySerializer);

        store.setUserProperty("carol", "password", "secret");
        store.setUserProperty("carol", "ustest", "ab");
        store.deleteUser("carol");
        // Expected order: load with the password and the store class at construction, add for
        // carol's first property, edit resending both properties (ustest=2, password=6), then
        // delete.
        assertEquals(Arrays.asList(new String[] { "load pw " + UserStoreImpl.class.getName(),
                "add carol password=6", "edit carol ustest=2 password=6", "delete carol" }), Source.calls);

        try {
            // A key with no registered serializer is refused with UserStoreException.
            store.setUserProperty("carol", "unknown", "x");
            fail();
        }
        catch (UserStoreException e) {
        }
    }

    public void testSerializersRoundTrip() throws Exception {
        java.security.KeyStore p12 = KeyStoreImplTest.p12();
        X509Certificate[] chain = new X509Certificate[] { (X509Certificate) p12.getCertificate("alice"),
                (X509Certificate) p12.getCertificate("bob") };
        UserStoreImpl store = new UserStoreImpl();
        assertEquals("secret", roundTrip(store, "password", "secret"));
        assertEquals(chain[0], roundTrip(store, "X509Certificate", chain[0]));
        // Arrays.equals compares element by element, so the decoded chain need not be the same
        // array object.
        assertTrue(Arrays.equals(chain, (Object[]) roundTrip(store, "X509CertificateChain", chain)));
    }

    private static Object roundTrip(UserStore store, String key, Object value) {
        // Encodes with the key's serializer and decodes the bytes straight back, without storing
        // anything.
        return store.getPropertySerializer(key).decode(store.getPropertySerializer(key).encode(value));
    }
}
