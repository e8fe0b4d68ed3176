package org.garnetor.security.pstore;

import java.util.Map;

/**
 * A user and its properties, as a {@link UserIterator} hands it out.
 */
public interface UserEntry {

    String getUserId();

    Map getProperties();

    Object getProperty(String key);
}
