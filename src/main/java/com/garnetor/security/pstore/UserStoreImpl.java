package com.garnetor.security.pstore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.PropertyEntry;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;

/**
 * An <em>in-memory</em> implementation of the UserStore interface. User storage is represented by the Map.
 * Keys of the Map represent property names, and values represent values of the corresponding properties.
 * <p> To add new property to user, just put it to the user parameters map.
 * <p> To delete a property from structure, just remove it from the map.
 * <p> To modify a property from structure, just set a new value of corresponding property.
 * <p> User id is not stored within the map, because it is passed to every method of this class as a separated
 * parameter.
 */
public class UserStoreImpl extends AbstractUserStore {

    /**
     * Shared by all instances. insertUser uses it only for encoding and never stores or changes
     * it.
     */
    private static final Map EMPTY_MAP = new HashMap(1);

    /**
     * A synchronized map; iterating its views must hold the lock on users, as getUsers and
     * getUserIds do.
     */
    private Map users = Collections.synchronizedMap(new HashMap());

    private UserStoreSource source = null;

    /**
     * Static, so serializers registered through any instance apply to every UserStoreImpl.
     */
    private static Map propertySerializers = Collections.synchronizedMap(new HashMap());
    private static boolean initialized = false;

    static {
        init();
    }

    /**
     * Init the userstore value in static initialization
     */
    private static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Built-in property keys. Any other key needs a registered serializer before a user with
        // that key can be written to a source.
        propertySerializers.put("password", new PasswordPropertySerializer());
        propertySerializers.put("X509Certificate", new X509certPropertySerializer());
        propertySerializers.put("X509CertificateChain", new X509certchainPropertySerializer());
    }

    /**
     * Constructor.
     */
    public UserStoreImpl() {
    }

    /**
     * Constructor
     * @param password password value. Not used.
     */
    public UserStoreImpl(String password) {
    }

    /**
     * Without a source the map is kept as given, unencoded. With a source, every property is
     * encoded first, so a missing serializer throws before the source or memory changes. Memory is
     * updated only after addUser succeeds.
     */
    private void insertUser(String userId, Map properties) throws UserStoreException {
        if (source == null) {
            users.put(userId, properties);
            return;
        }
        // kept in memory only once the source has the user
        Map stored = properties;

        if (properties == null) {
            properties = EMPTY_MAP;
        }

        int size = properties.size();

        PropertyEntry[] pEntries = new PropertyEntry[size];

        Iterator it = properties.keySet().iterator();

        int i = 0;
        while (it.hasNext()) {

            pEntries[i] = new PropertyEntry();
            pEntries[i].key = (String) it.next();

            // NOTE: here we use property serializer
            pEntries[i].value = getPropertySerializer(pEntries[i].key).encode(properties.get(pEntries[i].key));
            i++;
        }
        // Locks the source object itself, so calls from every store sharing that source are
        // serialized.
        synchronized (source) {
            source.addUser(userId, pEntries);
        }
        users.put(userId, stored);
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#deleteUser(java.lang.String)
     */
    public void deleteUser(String userId) throws UserStoreException {

        // Memory and listeners are updated before the source. If source.deleteUser throws, the
        // user is already gone from memory.
        users.remove(userId);
        // deleting of all bindings.
        fireDeleteUserAction(userId);
        if (source == null) {
            return;
        }
        synchronized (source) {
            source.deleteUser(userId);
        }
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#hasUser(java.lang.String, java.util.Map)
     */
    public boolean hasUser(String userId, Map filter) {
        // containsKey tells a user stored with a null map apart from an unknown user.
        if (!users.containsKey(userId)) {
            return false;
        }
        // A null or empty filter matches every existing user.
        if (filter == null || filter.size() == 0) {
            return true;
        }

        Map properties = (Map) users.get(userId);

        if (properties == null) {
            return false;
        }

        for (Iterator it = filter.keySet().iterator(); it.hasNext();) {

            Object incomeKey = it.next();

            if (!properties.containsKey(incomeKey)) {
                return false;
            }

            Object incomeValue = filter.get(incomeKey);
            // A null filter value only requires the key to be present, whatever its value.
            if (incomeValue == null) {
                continue;
            }
            Object myVal = properties.get(incomeKey);
            if (myVal == null) {
                return false;
            }

            // Arrays, such as certificate chains, are compared element by element; other values
            // are compared with equals.
            if (incomeValue instanceof Object[]) {
                if (!(myVal instanceof Object[])) {
                    return false;
                }
                if (!Arrays.equals((Object[]) incomeValue, (Object[]) myVal)) {
                    return false;
                }
            }
            else {
                if (!incomeValue.equals(myVal)) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#getUserProperties(java.lang.String)
     */
    public Map getUserProperties(String userId) throws UserStoreException {
        // A read-only view of the live map, so later changes to the user show through it.
        return Collections.unmodifiableMap(getModifiableUserProperties(userId));
    }

    private Map getModifiableUserProperties(String userId) throws UserStoreException {
        if (!users.containsKey(userId)) {
            throw new UserStoreException("user " + userId + " doesn't exist.");
        }
        Map properties = (Map) users.get(userId);
        return properties;
    }

    private PropertyEntry[] getUserPropertyEntries(String userId) throws UserStoreException {
        Map properties = getModifiableUserProperties(userId);
        return getPropertyEntries(properties);
    }

    /**
     * Every key must have a registered serializer, otherwise UserStoreException.
     */
    private PropertyEntry[] getPropertyEntries(Map properties) throws UserStoreException {
        PropertyEntry[] entries = new PropertyEntry[properties.size()];

        Iterator it = properties.keySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            String key = (String) it.next();
            Object property = properties.get(key);
            entries[i] = new PropertyEntry();
            entries[i].key = key;

            // NOTE: here we use property serializer
            entries[i].value = getPropertySerializer(key).encode(property);

            i++;
        }
        return entries;
    }

    /**
     * The whole property set is re-encoded and written, not just the key that changed.
     */
    private void editUser(String userId) throws UserStoreException {
        if (source == null) {
            return;
        }
        PropertyEntry[] properties = getUserPropertyEntries(userId);
        synchronized (source) {
            source.editUser(userId, properties);
        }
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#getUserProperty(java.lang.String, java.lang.String)
     */
    public Object getUserProperty(String userId, String key) throws UserStoreException {
        return getModifiableUserProperties(userId).get(key);
    }

    /**
     * Removes property from user properties.
     * @see org.garnetor.security.pstore.UserStore#removeUserProperty(java.lang.String, java.lang.String)
     */
    public void removeUserProperty(String userId, String key) throws UserStoreException {
        // Memory changes first; if editUser throws, the removal stays in memory.
        getModifiableUserProperties(userId).remove(key);
        editUser(userId);
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#setUserProperties(java.lang.String, java.util.Map)
     */
    public void setUserProperties(String userId, Map properties) throws UserStoreException {
        if (userId == null) {
            throw new UserStoreException("User id cannot be null");
        }

        if (properties == null) {
            // a new map, so that the user doesn't share the static empty map
            properties = new HashMap(1);
        }

        // With a null filter, hasUser only checks that the user exists.
        if (!hasUser(userId, null)) {
            insertUser(userId, properties);
            return;
        }

        // Merges into the existing map: keys absent from properties are kept, and
        // removeUserProperty is the way to drop one.
        getModifiableUserProperties(userId).putAll(properties);
        editUser(userId);
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#setUserProperty(java.lang.String, java.lang.String,
     *      java.lang.Object)
     */
    public void setUserProperty(String userId, String key, Object value) throws UserStoreException {
        if (userId == null) {
            throw new UserStoreException("User id cannot be null");
        }

        if (!hasUser(userId, null)) {
            // Each new user gets its own map, so no map is shared between users.
            Map properties = new HashMap(1);
            properties.put(key, value);
            insertUser(userId, properties);
            return;
        }

        getModifiableUserProperties(userId).put(key, value);
        editUser(userId);
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#getUsers()
     */
    public UserIterator getUsers() {
        // A view of the live user map, not a snapshot.
        return new UserIteratorImpl(Collections.unmodifiableMap(users));
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#getUsers(java.util.Map)
     */
    public UserIterator getUsers(Map filter) {
        Map filteredUsers = new HashMap();

        // FILTER_STRING is a pattern on the user id, not a property. It is removed from a copy, so
        // the caller's map stays unchanged and hasUser does not look for it as a property.
        String userFilter = (String) filter.get("FILTER_STRING");
        boolean checkStart = false;
        boolean checkEnd = false;

        if (userFilter != null) {
            HashMap newFilter = new HashMap(filter.size());
            newFilter.putAll(filter);
            newFilter.remove("FILTER_STRING");
            filter = newFilter;

            // "*abc" sets checkEnd with "abc", "abc*" sets checkStart with "abc", "*abc*" sets
            // both, and "abc" sets checkStart only. A lone "*" clears the pattern, so every id
            // goes on to the property check.
            if (userFilter.startsWith("*")) {
                userFilter = userFilter.substring(1);
                checkEnd = true;
            }

            if (userFilter.length() == 0) {
                userFilter = null;
            }
            else {
                if (userFilter.endsWith("*")) {
                    checkStart = true;
                    userFilter = userFilter.substring(0, userFilter.length() - 1);
                }
                else {
                    checkStart = !checkEnd;
                }
            }
        }

        // Iterating a synchronized map's key set requires holding the map's lock.
        synchronized (users) {
            Iterator it = users.keySet().iterator();
            while (it.hasNext()) {
                String userId = (String) it.next();
                if ((userFilter != null) && !match(userId, userFilter, checkStart, checkEnd)) {
                    continue;
                }

                if (hasUser(userId, filter)) {
                    // Values are the live per-user maps, not copies.
                    filteredUsers.put(userId, users.get(userId));
                }
            }
        }

        return new UserIteratorImpl(filteredUsers);
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#getUserIds()
     */
    public String[] getUserIds() {
        String[] retVal;
        int i = 0;
        synchronized (users) {
            Set set = users.keySet();
            Iterator it = users.keySet().iterator();

            // Sized to the key count read under the same lock; the growth by 10 and the final trim
            // keep the result exactly as long as the number of ids iterated.
            retVal = new String[set.size()];

            while (it.hasNext()) {
                String userId = (String) it.next();
                if (i == retVal.length) {
                    String[] newVal = new String[retVal.length + 10];
                    System.arraycopy(retVal, 0, newVal, 0, retVal.length);
                    retVal = newVal;
                }
                retVal[i] = userId;
                i++;
            }
        }

        if (i != retVal.length) {
            String[] newVal = new String[i];
            System.arraycopy(retVal, 0, newVal, 0, i);
            retVal = newVal;
        }

        return retVal;
    }

    /**
     * @see org.garnetor.security.pstore.UserStore#setUserStoreSource(org.garnetor.security.pstore.UserStoreSource)
     */
    public void setUserStoreSource(UserStoreSource source) {
        this.source = source;
    }

    /**
     * Set the serializer for the property identified by <code>propertyKey</code>.
     * @param propertyKey the key of property.
     * @param serializer the serializer for a property.
     * @throws UserStoreException if a serializer for the key already exists.
     */
    public void setPropertySerializer(String propertyKey, PropertySerializer serializer)
            throws UserStoreException {
        // The first registration wins: an existing key, built-ins included, cannot be replaced,
        // and the map is shared by all instances.
        if (propertySerializers.get(propertyKey) != null) {
            throw new UserStoreException("PropertySerializer for key " + propertyKey + " already exists.");
        }
        propertySerializers.put(propertyKey, serializer);
    }

    /**
     * Get the serializer for property with name <code>propertyKey</code>
     * @param propertyKey property key
     * @return the serializer for the property.
     * @throws UserStoreException if no serializer exists for the key.
     */
    public PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException {
        PropertySerializer ps = (PropertySerializer) propertySerializers.get(propertyKey);
        if (ps == null) {
            throw new UserStoreException("PropertySerializer for key " + propertyKey + " doesn't exist.");
        }
        return ps;
    }

    /* (non-Javadoc)
     * @see org.garnetor.security.pstore.UserStore#getSupportedAttributes()
     */
    public Iterator getSupportedAttributes() {
        // The supported attributes are exactly the keys that have a serializer, returned through a
        // read-only view.
        return Collections.unmodifiableSet(propertySerializers.keySet()).iterator();
    }

}
