package org.garnetor.security.pstore;

/**
 * Iterates over the users of a user store.
 */
public interface UserIterator {

    boolean hasNext();

    UserEntry next();
}
