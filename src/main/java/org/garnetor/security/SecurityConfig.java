package org.garnetor.security;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A security configuration: its properties and the class loader that loads the implementation
 * classes it names.
 */
public class SecurityConfig {
    /**
     * Shared by all instances and only changed under the class lock, so no two ids repeat.
     */
    private static int counter = 0;

    private String id;
    private Properties properties = new Properties();
    private ClassLoader implLoader = null;

    public SecurityConfig() {
        synchronized (SecurityConfig.class) {
            // The ids run SecurityConfig-1, SecurityConfig-2 and on, in construction order.
            id = "SecurityConfig-" + (++counter);
        }
    }

    public String getId() {
        return id;
    }

    public void init(Properties properties, ClassLoader implLoader) {
        // A null map becomes an empty one; a given map is kept rather than copied, so later
        // changes to it show here.
        this.properties = (properties == null) ? new Properties() : properties;
        this.implLoader = implLoader;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Returns a copy of the properties, so a caller may change it freely.
     */
    public Properties getProperties() {
        Properties ret = new Properties();
        // propertyNames also lists keys that only have defaults, so the copy holds them as plain
        // entries.
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            ret.setProperty(key, properties.getProperty(key));
        }
        return ret;
    }

    /**
     * Never null: without a loader of its own the config uses the one that loaded this class.
     */
    public ClassLoader getImplClassLoader() {
        return (implLoader != null) ? implLoader : SecurityConfig.class.getClassLoader();
    }
}
