/*
 * Creates the protected-store objects by reflection from class names read from Config, loading
 * each class through Config's implementation class loader. getInstance builds one shared store
 * under a lock and returns that same object afterwards. The key store, user store and source
 * getters build a new object on each call, or return null when their key is unset. Stores are
 * built with a constructor taking the password, and sources with a no-argument one.
 */
package org.garnetor.security.pstore;

import com.garnetor.debug.Category;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Properties;

import org.garnetor.security.Config;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * The protected store: a key store and a user store. One store is shared; its class is named by
 * the Config key <code>pstore.impl</code>, and the stores and sources it uses by
 * <code>pstore.keystore</code>, <code>pstore.keystore.source</code>, <code>pstore.userstore</code>
 * and <code>pstore.userstore.source</code>.
 */
public abstract class PStore {

    private static final Category cat = Category.getCategory(PStore.class.getName());

    private static final String SERIALIZER_PREFIX = "pstore.serializer.";

    private static PStore instance = null;

    protected PStore(String password) {
    }

    /**
     * Returns the shared store, made with the password the first time.
     */
    public static synchronized PStore getInstance(String password) throws BadPasswordException {
        // Only the first call's password reaches the constructor, and later calls get the existing
        // store whatever password they pass. A failed first call leaves the field null, so the
        // next call tries again.
        if (instance == null) {
            String name = Config.getProperty("pstore.impl", "com.garnetor.security.pstore.PStoreImpl");
            instance = (PStore) create(name, password, true);
        }
        return instance;
    }

    /**
     * The key store named by <code>pstore.keystore</code>, made with the password, or null.
     */
    public static KeyStore getKeyStore(String password) throws BadPasswordException {
        return (KeyStore) create(Config.getProperty("pstore.keystore"), password, true);
    }

    public static KeyStoreSource getKeyStoreSource() throws BadPasswordException {
        return (KeyStoreSource) create(Config.getProperty("pstore.keystore.source"), null, false);
    }

    public static UserStore getUserStore(String password) throws BadPasswordException {
        return (UserStore) create(Config.getProperty("pstore.userstore"), password, true);
    }

    public static UserStoreSource getUserStoreSource() throws BadPasswordException {
        return (UserStoreSource) create(Config.getProperty("pstore.userstore.source"), null, false);
    }

    /**
     * Sets on the user store a serializer for each <code>pstore.serializer.&lt;key&gt;</code>=class.
     */
    public static void registerAdditionalPropertySerializers(UserStore userStore) throws BadPasswordException {
        Properties props = Config.getProperties();
        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // The part after the prefix names the property: pstore.serializer.ustest=SomeClass
            // registers SomeClass under ustest.
            if (key.startsWith(SERIALIZER_PREFIX)) {
                PropertySerializer ps = (PropertySerializer) create(props.getProperty(key), null, false);
                try {
                    userStore.setPropertySerializer(key.substring(SERIALIZER_PREFIX.length()), ps);
                }
                catch (UserStoreException e) {
                    // A serializer the store refuses is only logged, so the rest still get
                    // registered; a class that cannot be created is not caught and ends the loop.
                    cat.warn(e.getMessage());
                }
            }
        }
    }

    private static Object create(String className, String password, boolean withPassword)
            throws BadPasswordException {
        if (className == null) {
            return null;
        }
        // withPassword picks the single-String constructor and passes the password even when it is
        // null; otherwise the public no-argument constructor is used.
        Class[] types = withPassword ? new Class[] { String.class } : new Class[0];
        Object[] args = withPassword ? new Object[] { password } : new Object[0];
        try {
            Class c = Class.forName(className, true, Config.getImplClassLoader());
            return c.getConstructor(types).newInstance(args);
        }
        catch (InvocationTargetException e) {
            // A BadPasswordException from the constructor is rethrown unwrapped so callers can
            // tell a wrong password from other failures. Any other constructor failure is wrapped
            // with its real cause rather than with the reflection wrapper.
            if (e.getTargetException() instanceof BadPasswordException) {
                throw (BadPasswordException) e.getTargetException();
            }
            throw new RuntimeWrappedException("Cannot create " + className, e.getTargetException());
        }
        catch (Exception e) {
            // Reaching here means the class was not found, had no matching public constructor, or
            // could not be instantiated or accessed.
            throw new RuntimeWrappedException("Cannot create " + className, e);
        }
    }

    public abstract KeyStore getKeyStore();

    public abstract UserStore getUserStore();

    /**
     * Loads the stores from their sources.
     */
    public abstract void load() throws BadPasswordException;

    public abstract void destroy();
}
