/*
 * Checks the policy layer against a Java policy read from the alice.policy resource.
 * WASPAccessController must decide a WSInvokePermission for either an explicit Subject or the
 * caller received on the server Current. UpdateablePolicy must build its single instance from a
 * settings map or from system properties and guard the getter according to the named checker.
 * setUp points Config at CurrentImpl so Current.getInstance works, and tearDown clears the
 * received credentials and restores the earlier Policy. As the asserts show, the resource grants
 * alice and denies bob, each a Subject with one WASPPrincipal.
 */
package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.URIParameter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

import junit.framework.TestCase;

import org.garnetor.security.Config;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.server.Current;
import org.ixretia.security.perm.WSInvokePermission;

import com.garnetor.security.server.CurrentImpl;
import com.garnetor.security.server.ReceivedSubjectCredentials;

public class PolicyTest extends TestCase {
    private Policy oldPolicy;
    private Subject alice = subject("alice"), bob = subject("bob");

    protected void setUp() throws Exception {
        Properties props = new Properties();
        props.setProperty("current.server.provider", CurrentImpl.class.getName());
        Config.init(props, getClass().getClassLoader());
        oldPolicy = Policy.getPolicy();
        // "JavaPolicy" reads the resource in the standard policy-file syntax, and the resource
        // must be on the test class path.
        Policy.setPolicy(Policy.getInstance("JavaPolicy",
            new URIParameter(getClass().getResource("/alice.policy").toURI())));
    }

    protected void tearDown() {
        Current.getInstance().setReceivedCredentials(null);
        Policy.setPolicy(oldPolicy);
    }

    private static Subject subject(String name) {
        Subject s = new Subject();
        s.getPrincipals().add(new WASPPrincipal(name));
        return s;
    }

    private void receive(Subject s) {
        Current.getInstance().setReceivedCredentials(new ReceivedSubjectCredentials(s));
    }

    /**
     * With a null AccessControlContext, only the action's own domains plus s's principals are
     * checked, not the callers on the stack. Passing requires an AccessControlException, since
     * fail() throws a different error.
     */
    private void denied(Subject s, PrivilegedAction action) {
        try {
            Subject.doAsPrivileged(s, action, null);
            fail();
        } catch (AccessControlException e) {
        }
    }

    public void testAccessController() {
        final Permission perm = new WSInvokePermission("StockQuote", "getQuote");
        WASPAccessController ac = WASPAccessController.getInstance();
        assertTrue(ac instanceof JAASAccessController);
        ac.checkPermission(alice, perm);
        try {
            ac.checkPermission(bob, perm);
            fail();
        } catch (AccessControlException e) {
        }
        // The static checkPermission takes no Subject, so it must find the caller from the
        // received credentials set below.
        PrivilegedAction check = new PrivilegedAction() {
            public Object run() {
                WASPAccessController.checkPermission(perm);
                return null;
            }
        };
        receive(alice);
        check.run();
        receive(bob);
        // The null Subject means no JAAS principals are involved, so the denial comes from bob
        // being the received caller.
        denied(null, check);
    }

    public void testUpdateablePolicy() {
        PrivilegedAction get = new PrivilegedAction() {
            public Object run() {
                return UpdateablePolicy.getUpdateablePolicy();
            }
        };
        PrivilegedAction reset = new PrivilegedAction() {
            public Object run() {
                UpdateablePolicy.setUpdateablePolicy(null);
                return null;
            }
        };
        // Reset runs as alice so that any existing singleton is cleared before the init checks.
        Subject.doAsPrivileged(alice, reset, null);
        Map map = new HashMap();
        map.put(UpdateablePolicy.WASP_POLICY_CHECKER, "wasp");
        // A missing implementation name (the first pass leaves the key unset) and a class that
        // does not exist both make initSingleton throw SecurityException.
        String[] bad = {null, "no.such.Policy"};
        for (int i = 0; i < bad.length; i++) {
            try {
                if (bad[i] != null) map.put(UpdateablePolicy.WASP_POLICY_IMPL, bad[i]);
                UpdateablePolicy.initSingleton(map);
                fail();
            } catch (SecurityException e) {
            }
        }
        map.put(UpdateablePolicy.WASP_POLICY_IMPL, TestPolicy.class.getName());
        // initSingleton builds the named class through its Map constructor and hands it this same
        // map, which TestPolicy keeps for the assertSame.
        TestPolicy p = (TestPolicy) UpdateablePolicy.initSingleton(map);
        assertSame(map, p.config);
        try {
            // A second init while an instance exists is refused.
            UpdateablePolicy.initSingleton(map);
            fail();
        } catch (SecurityException e) {
        }
        // Under checker "wasp", the getter is allowed by the received caller even outside any
        // doAs: alice passes and bob is denied.
        receive(alice);
        assertSame(p, get.run());
        receive(bob);
        denied(null, get);

        Subject.doAsPrivileged(alice, reset, null);
        // Under checker "java", the guard uses the doAsPrivileged Subject instead, so alice and
        // bob are passed there.
        map.put(UpdateablePolicy.WASP_POLICY_CHECKER, "java");
        p = (TestPolicy) UpdateablePolicy.initSingleton(map);
        assertSame(p, Subject.doAsPrivileged(alice, get, null));
        denied(bob, get);

        // createRole and deleteRole reach addPermissionToRole and removePermissionFromRole with a
        // null permission, which "last" records.
        assertTrue(p.createRole("clerk"));
        assertEquals("add clerk null", p.last);
        assertTrue(p.deleteRole("clerk"));
        assertEquals("remove clerk null", p.last);

        // lazily made from the system properties: the checker they name guards this first call too
        Subject.doAsPrivileged(alice, reset, null);
        System.setProperty(UpdateablePolicy.WASP_POLICY_CHECKER, "wasp");
        System.setProperty(UpdateablePolicy.WASP_POLICY_IMPL, TestPolicy.class.getName());
        try {
            // Running as alice is not enough when bob is the received caller, which shows the
            // "wasp" checker reads received credentials.
            receive(bob);
            denied(alice, get);
            receive(alice);
            assertTrue(get.run() instanceof TestPolicy);
        } finally {
            // Clearing the properties in finally keeps them from creating a policy in later tests.
            System.clearProperty(UpdateablePolicy.WASP_POLICY_CHECKER);
            System.clearProperty(UpdateablePolicy.WASP_POLICY_IMPL);
        }
        Subject.doAsPrivileged(alice, reset, null);
    }

    /**
     * A minimal UpdateablePolicy in which only the constructor and the two role methods keep state
     * for the asserts; every other member returns a fixed value.
     */
    public static class TestPolicy extends UpdateablePolicy {
        Map config;
        String last;

        public TestPolicy(Map config) {
            super(config);
            this.config = config;
        }

        public boolean addPermissionToRole(String role, Permission p) {
            last = "add " + role + " " + p;
            return true;
        }

        public boolean removePermissionFromRole(String role, Permission p) {
            last = "remove " + role + " " + p;
            return true;
        }

        public void refresh() { }
        public PermissionCollection getPermissions(Subject s, CodeSource cs) { return null; }
        public void addPermissions(CodeSource cs, Principal pr, PermissionCollection pc) { }
        public boolean addPermission(CodeSource cs, Principal pr, Permission p) { return false; }
        public boolean removePermission(CodeSource cs, Principal pr, Permission p) { return false; }
        public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr) { return null; }
        public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr, boolean r) { return null; }
        public PrincipalEntries getPrincipalEntries() { return null; }
        public PrincipalEntries getPrincipalEntries(Permission p) { return null; }
        public Iterator getRoleNames() { return null; }
        public PermissionCollection getRolePermissions(String role) { return null; }
        public boolean isUpdatable() { return true; }
        public boolean isRoleManager() { return true; }
    }
}
