package org.garnetor.security.pstore;

import java.util.Iterator;
import java.util.Map;

/**
 * Users and their properties. A filter maps property names to the values they must have (null:
 * the property must be set); getUsers also takes a pattern on the user id under "FILTER_STRING"
 * ("al*", "*ce", "*li*").
 */
public interface UserStore {

    void deleteUser(String userId) throws UserStoreException;

    /**
     * A null filter checks only that the user exists.
     */
    boolean hasUser(String userId, Map filter);

    Map getUserProperties(String userId) throws UserStoreException;

    Object getUserProperty(String userId, String key) throws UserStoreException;

    void removeUserProperty(String userId, String key) throws UserStoreException;

    /**
     * The map adds to the user's properties; a null map still creates the user.
     */
    void setUserProperties(String userId, Map properties) throws UserStoreException;

    /**
     * A key with no serializer is rejected with UserStoreException.
     */
    void setUserProperty(String userId, String key, Object value) throws UserStoreException;

    UserIterator getUsers();

    UserIterator getUsers(Map filter);

    String[] getUserIds();

    void setUserStoreSource(UserStoreSource source);

    void setPropertySerializer(String propertyKey, PropertySerializer serializer) throws UserStoreException;

    PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException;

    /** The names of the properties the store has serializers for. */
    Iterator getSupportedAttributes();
}
