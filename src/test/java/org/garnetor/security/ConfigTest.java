/*
 * Checks that Config lays a local Properties over the JVM system properties without writing into
 * them, keeps the implementation class loader it is given, and builds the server Current from the
 * "current.server.provider" setting. Each test calls Config.init first because Config's state is
 * static and an earlier test may have set it.
 */
package org.garnetor.security;

import java.util.Properties;

import junit.framework.TestCase;

import org.garnetor.security.util.RuntimeWrappedException;

import com.garnetor.security.server.CurrentImpl;

public class ConfigTest extends TestCase {

    public void testLocalOverGlobal() {
        // cfgtest.both is set both globally and locally to show which source wins, while
        // cfgtest.global exists only globally.
        System.setProperty("cfgtest.both", "global");
        System.setProperty("cfgtest.global", "g");
        Properties props = new Properties();
        props.setProperty("cfgtest.both", "local");
        // The empty anonymous subclass makes a loader distinct from the test's own, so the
        // assertSame below proves Config keeps the exact loader it is given.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {};
        Config.init(props, loader);

        assertEquals("local", Config.getProperty("cfgtest.both"));
        assertEquals("g", Config.getProperty("cfgtest.global"));
        // A key found in neither source gets the default, and a key that is present ignores the
        // default.
        assertEquals("def", Config.getProperty("cfgtest.none", "def"));
        assertEquals("local", Config.getProperty("cfgtest.both", "def"));

        Properties all = Config.getProperties();
        assertEquals("local", all.getProperty("cfgtest.both"));
        assertEquals("g", all.getProperty("cfgtest.global"));
        // Local settings are merged only into Config's view: the system property and the security
        // config still hold the global value.
        assertEquals("global", System.getProperty("cfgtest.both"));
        assertEquals("global", SecurityConfigs.getSecurityConfig().getProperty("cfgtest.both"));

        assertSame(loader, Config.getImplClassLoader());
        assertNotNull(Config.getId());
    }

    public void testCurrentNotConfigured() {
        Config.init(new Properties(), null);
        try {
            // With no provider named, getInstance throws RuntimeWrappedException whose cause's
            // message contains "not configured".
            org.garnetor.security.client.Current.getInstance();
            fail();
        } catch (RuntimeWrappedException e) {
            assertTrue(e.getCause().getMessage().indexOf("not configured") >= 0);
        }
    }

    public void testCurrentConfigured() {
        Properties props = new Properties();
        props.setProperty("current.server.provider", CurrentImpl.class.getName());
        Config.init(props, getClass().getClassLoader());
        org.garnetor.security.server.Current cur = org.garnetor.security.server.Current.getInstance();
        assertTrue(cur instanceof CurrentImpl);
        // Repeated getInstance calls return the cached instance rather than building a new one.
        assertSame(cur, org.garnetor.security.server.Current.getInstance());
    }
}
