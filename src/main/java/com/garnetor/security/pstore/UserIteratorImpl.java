/*
 * Copies the map's entries into a list when built, so adding or removing users afterwards does not
 * disturb the iteration. Each UserEntry reads straight from its map entry: getProperties returns
 * the user's own property map, not a copy, and next past the end throws NoSuchElementException.
 */
package com.garnetor.security.pstore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;

/**
 * Iterates over a map of user ids to their property maps.
 */
public class UserIteratorImpl implements UserIterator {

    private Iterator it;

    public UserIteratorImpl(Map users) {
        it = new ArrayList(users.entrySet()).iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public UserEntry next() throws NoSuchElementException {
        final Map.Entry e = (Map.Entry) it.next();
        return new UserEntry() {
            public String getUserId() {
                return (String) e.getKey();
            }

            public Map getProperties() {
                return (Map) e.getValue();
            }

            public Object getProperty(String key) {
                return ((Map) e.getValue()).get(key);
            }
        };
    }
}
