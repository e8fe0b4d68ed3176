package org.garnetor.security.pstore;

/**
 * Keeps the users of a user store; the store tells it every change, with the properties
 * serialized.
 */
public interface UserStoreSource {

    /**
     * Called for a user's first property; later changes arrive as editUser with all the
     * properties.
     */
    void addUser(String userId, PropertyEntry[] properties) throws UserStoreException;

    void editUser(String userId, PropertyEntry[] properties) throws UserStoreException;

    void deleteUser(String userId) throws UserStoreException;

    void load(UserStore userStore, String password) throws BadPasswordException;
}
