package com.garnetor.security.pstore;

import java.beans.BeanInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * BeanInfoContainer contains the map of classes implementing {@link BeanInfo} registered under their symbolic
 * names.
 * </p>
 * <p>
 * You may use {@link #addBeanInfo(String, String)} or {@link #addBeanInfo(String, Class)} in order
 * to register additional {@link BeanInfo} classes. {@link #getBeanInfo(String)} creates a new instance
 * of the class registered under the given name.
 * </p>
 */
public class BeanInfoContainer {

    /**
     * Created on the first call to getInstance; later calls return the instance stored here.
     */
    private static BeanInfoContainer instance = null;

    private HashMap beanInfos = new HashMap();

    private BeanInfoContainer() {
        init();
    }

    public static BeanInfoContainer getInstance() {
        if (instance == null) {
            instance = new BeanInfoContainer();
        }
        return instance;
    }

    private void init() {
    }

    /**
     * Adds the {@link BeanInfo} class with the given class name to the container; returns false if the class
     * cannot be found. Use {@link #addBeanInfo(String, Class) addBeanInfo(String, Class)} method if the class
     * is already defined, or if it is an inner class.
     * 
     * @param name the symbolic name.
     * @param clazz the fully qualified class name.
     * @return true if the class has been added, false otherwise.
     */
    public boolean addBeanInfo(String name, String clazz) {
        try {
            // Class.forName also runs the class's static initializer. Errors other than
            // ClassNotFoundException are not caught and reach the caller.
            return addBeanInfo(name, Class.forName(clazz));
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds the {@link BeanInfo} class to the container.
     * @param name the symbolic name.
     * @param clazz the class.
     * @return false if the name is null or empty or the class is null, true otherwise.
     */
    public boolean addBeanInfo(String name, Class clazz) {
        // The class is not checked to be a BeanInfo here; getBeanInfo checks that. Registering a
        // name again replaces the earlier class.
        if (name == null || name.length() == 0 || clazz == null) {
            return false;
        }
        beanInfos.put(name, clazz);
        return true;
    }

    /**
     * Removes the {@link BeanInfo} object with given name from the cache.
     * @param name
     */
    public void removeBeanInfo(String name) {
        beanInfos.remove(name);
    }

    /**
     * Gets the {@link BeanInfo} object, if it is cached as given name.
     * @param name - the {@link BeanInfo} object name.
     * @return a new instance of the registered class, or null if it is missing, cannot be created
     *         or is not a {@link BeanInfo}.
     */
    public BeanInfo getBeanInfo(String name) {
        BeanInfo retVal = null;
        Class clazz = (Class) beanInfos.get(name);
        if (clazz != null) {
            try {
                // Needs an accessible no-argument constructor. Each call gives a new instance, and
                // any failure here yields null instead of an exception.
                Object obj = clazz.newInstance();
                if (obj instanceof BeanInfo) {
                    retVal = (BeanInfo) obj;
                }
            }
            catch (Exception e) {
                // instantiation failed, null is returned
            }
        }
        return retVal;
    }

    /**
     * Checks whether the {@link BeanInfo} object has been defined by given symbolic name.
     * @param name
     * @return
     */
    public boolean existsBeanInfo(String name) {
        // Same as containsKey as long as only addBeanInfo fills the map, since it never stores a
        // null class.
        return beanInfos.get(name) != null;
    }

    /**
     * This is the live map, not a copy, so changes made through it change the container.
     */
    public Map getBeanInfos() {
        return beanInfos;
    }

}
