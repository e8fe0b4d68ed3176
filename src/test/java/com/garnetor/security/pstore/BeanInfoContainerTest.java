/*
 * Checks that BeanInfoContainer registers BeanInfo classes by name or by Class, and that it builds
 * an instance on each lookup.
 */
package com.garnetor.security.pstore;

import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

import junit.framework.TestCase;

public class BeanInfoContainerTest extends TestCase {

    public void testBeanInfos() {
        BeanInfoContainer c = BeanInfoContainer.getInstance();
        assertTrue(c.addBeanInfo("bict.byName", "java.beans.SimpleBeanInfo"));
        assertTrue(c.addBeanInfo("bict.byClass", SimpleBeanInfo.class));
        BeanInfo info = c.getBeanInfo("bict.byName");
        assertTrue(info instanceof SimpleBeanInfo);
        // Two lookups give distinct objects, so each call makes a new instance.
        assertNotSame(info, c.getBeanInfo("bict.byName"));
        assertTrue(c.getBeanInfo("bict.byClass") instanceof SimpleBeanInfo);

        // A class that is not a BeanInfo is still accepted at registration but yields null on
        // lookup. An unknown class name is refused outright and left unregistered.
        assertTrue(c.addBeanInfo("bict.notBean", String.class));
        assertNull(c.getBeanInfo("bict.notBean"));
        assertFalse(c.addBeanInfo("bict.unknown", "no.such.Clazz"));
        assertFalse(c.existsBeanInfo("bict.unknown"));
    }
}
