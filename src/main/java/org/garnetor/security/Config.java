/*
 * Static facade that answers security property lookups from a local SecurityConfig first and falls
 * back to the global one from SecurityConfigs. A default value is applied only after both miss,
 * and getProperties merges the two, with local entries winning on equal keys. init feeds the local
 * config its properties and implementation class loader; getImplClassLoader and getId simply read
 * that local config.
 */
package org.garnetor.security;

import com.garnetor.debug.Category;

import java.util.Properties;

public final class Config {
    private static Category log = Category.getCategory(Config.class.getName());

    private static SecurityConfig config = new SecurityConfig();

    public static String getProperty(String key) { 
        String ret = config.getProperty(key);
        if (ret == null) { 
            ret = SecurityConfigs.getSecurityConfig().getProperty(key);
        }
        return (ret);
    }


    public static String getProperty(String key, String defaultValue) { 
        String ret = config.getProperty(key);

        if (ret == null) { 
            ret = SecurityConfigs.getSecurityConfig().getProperty(key);
        }

        if (ret == null) {
            ret = config.getProperty(key, defaultValue); // get default
        }
        
        return(ret);
    }

            
    public static Properties getProperties() {
        Properties globProps = SecurityConfigs.getSecurityConfig().getProperties();
        Properties localProps = config.getProperties();
        globProps.putAll(localProps);
        return(globProps);
    }
        
    
    public static ClassLoader getImplClassLoader() {
        return(config.getImplClassLoader());
    }

    
    public static String getId() {
        return(config.getId());
    }

    
    /**
     * Synchronized on the class so concurrent init calls do not interleave.
     */
    public static synchronized void init(Properties properties, ClassLoader implLoader) {
        config.init(properties, implLoader);
    }
}
