/*
 * Default protected store that pairs a key store with a user store, fills both from their sources
 * and keeps the password used to load them. The one-argument constructor first asks PStore for
 * existing stores under the password and creates new in-memory stores, with sources from PStore,
 * only when none is returned. The three-argument constructor always creates new stores on the
 * sources it is given. Both constructors end in init, which records the sources and the password,
 * attaches the sources to the stores and calls load.
 */
package com.garnetor.security.pstore;

import com.garnetor.debug.Category;

import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreSource;
import org.garnetor.security.util.RuntimeWrappedException;

public class PStoreImpl extends PStore {

    /**
     * {@link Category} object used for logging.
     */
    private static final Category cat = Category.getCategory(PStoreImpl.class.getName());

    private KeyStore keyStore;
    private UserStore userStore;
    private KeyStoreSource keySource = null;
    private UserStoreSource userSource = null;
    private String password = null;

    /**
     * Constructor
     * @param password password value. It may be null.
     * @throws BadPasswordException if defined password is incorrect.
     */
    public PStoreImpl(String password) throws BadPasswordException {
        super(password);
        try {
            KeyStoreSource keySource = null;
            UserStoreSource userSource = null;
            // When PStore returns an existing store, its local source stays null, so init attaches
            // null to it and load does not reload it.
            this.keyStore = PStore.getKeyStore(password);
            if (this.keyStore == null) {
                this.keyStore = new KeyStoreImpl();
                keySource = PStore.getKeyStoreSource();
            }
            this.userStore = PStore.getUserStore(password);
            if (this.userStore == null) {
                this.userStore = new UserStoreImpl();
                userSource = PStore.getUserStoreSource();
            }
            init(password, keySource, userSource);
        }
        catch (Exception e) {
            // A BadPasswordException is rethrown as its own type so callers can catch it, with its
            // stack trace reset to this point; any other failure is wrapped.
            if (e instanceof BadPasswordException) {
                throw (BadPasswordException) e.fillInStackTrace();
            }
            else {
                throw new RuntimeWrappedException("Cannot create default protected store provider", e);
            }
        }
    }

    /**
     * Constructor
     * @param password password value. It may be null.
     * @param keySource the key store source.
     * @param userSource the user store source.
     * @throws BadPasswordException if defined password is incorrect.
     */
    public PStoreImpl(String password, KeyStoreSource keySource, UserStoreSource userSource)
            throws BadPasswordException {
        super(password);
        // These stores start empty. They get content only from the given sources during load, and
        // a null source leaves its store empty.
        this.keyStore = new KeyStoreImpl();
        this.userStore = new UserStoreImpl();
        init(password, keySource, userSource);
    }

    private void init(String password, KeyStoreSource keySource, UserStoreSource userSource)
            throws BadPasswordException {
        // The sources and the password are kept in fields because load reads them again on every
        // call, not only during construction.
        this.keySource = keySource;
        this.userSource = userSource;
        this.password = password;
        this.keyStore.setKeyStoreSoure(keySource);
        this.userStore.setUserStoreSource(userSource);
        // load runs last, after the sources are attached, so a rejected password makes the
        // constructor throw BadPasswordException.
        load();
    }

    /**
     * @see org.garnetor.security.pstore.PStore#getKeyStore()
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * @see org.garnetor.security.pstore.PStore#getUserStore()
     */
    public UserStore getUserStore() {
        return userStore;
    }

    /**
     * Loads the KeyStore and the UserStore.
     */
    public void load() throws BadPasswordException {
        if (keySource != null) {
            keySource.load(keyStore, password);
        }
        // Extra serializers are registered between the two loads, so they are in place before the
        // user source loads properties that may need them.
        PStore.registerAdditionalPropertySerializers(userStore);

        if (userSource != null) {
            userSource.load(userStore, password);
        }
    }

    public void destroy() {
        UserStore userStore = getUserStore();
        // Only AbstractUserStore subclasses are destroyed here; any other user store is left as it
        // is, and so is the key store.
        if (userStore instanceof AbstractUserStore) {
            ((AbstractUserStore) userStore).destroy();
        }
    }
}
