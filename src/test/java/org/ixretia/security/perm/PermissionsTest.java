/*
 * Exercises how the web-service permissions imply one another. WSInvokePermission names a service
 * and a set of operations, WASPDeployPermission a set of deploy targets, AllWSManagePermission
 * covers deploy but not invoke permissions, and each of the three delegate kinds matches only its
 * own kind. Each test checks single-permission implies and then the PermissionCollection that the
 * permission builds, which must combine separate grants to imply a request that none of them
 * covers alone.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

import junit.framework.TestCase;

public class PermissionsTest extends TestCase {

    public void testWSInvoke() {
        // The comma-separated string form and the String array form must grant the same thing, so
        // both run through the same asserts.
        Permission[] grants = {new WSInvokePermission("StockQuote", "getQuote,getPrice"),
            new WSInvokePermission("StockQuote", new String[]{"getQuote", "getPrice"})};
        for (int i = 0; i < grants.length; i++) {
            assertTrue(grants[i].implies(new WSInvokePermission("StockQuote", "getQuote")));
            // A request naming several operations is implied only when every one of them is
            // granted.
            assertTrue(grants[i].implies(new WSInvokePermission("StockQuote", new String[]{"getQuote", "getPrice"})));
            assertFalse(grants[i].implies(new WSInvokePermission("StockQuote", "buy")));
            // The service name must match as well: "buy" fails on the operation, this request on
            // the service.
            assertFalse(grants[i].implies(new WSInvokePermission("Bank", "getQuote")));
        }
        // The single-argument "*" form implies another service and operation, here Bank and buy.
        assertTrue(new WSInvokePermission("*").implies(new WSInvokePermission("Bank", "buy")));

        PermissionCollection pc = grants[0].newPermissionCollection();
        pc.add(new WSInvokePermission("StockQuote", "getQuote"));
        pc.add(new WSInvokePermission("StockQuote", "getPrice"));
        // Neither added permission covers both operations, so the collection must union them, and
        // the order of the names does not matter.
        assertTrue(pc.implies(new WSInvokePermission("StockQuote", "getPrice,getQuote")));
        // One ungranted operation, "buy", is enough to deny the whole request.
        assertFalse(pc.implies(new WSInvokePermission("StockQuote", "getQuote,buy")));
    }

    public void testDeploy() {
        WASPDeployPermission module = new WASPDeployPermission("Module, WS");
        // The name is lowercased, stripped of blanks and put in a fixed order, so "Module, WS"
        // becomes "ws,module".
        assertEquals("ws,module", module.getName());
        try {
            // "undeploy" is not an accepted target, so the constructor rejects the whole name.
            new WASPDeployPermission("ws,undeploy");
            fail();
        } catch (IllegalArgumentException e) {
        }
        PermissionCollection pc = module.newPermissionCollection();
        pc.add(module);
        // The collection holds only ws and module, so a request including transport fails until
        // transport is added as a separate permission.
        assertFalse(pc.implies(new WASPDeployPermission("transport,module")));
        pc.add(new WASPDeployPermission("transport"));
        assertTrue(pc.implies(new WASPDeployPermission("transport,module")));

        AllWSManagePermission all = new AllWSManagePermission();
        assertTrue(all.implies(new WASPDeployPermission("transport,module")));
        assertFalse(all.implies(new WSInvokePermission()));
        pc = all.newPermissionCollection();
        // A fresh collection from AllWSManagePermission denies module until the permission itself
        // is added.
        assertFalse(pc.implies(module));
        pc.add(all);
        assertTrue(pc.implies(module));
    }

    public void testDelegate() {
        DelegatePermission[][] kinds = {
            {new DelegatePackagePermission("*"), new DelegatePackagePermission("a.b")},
            {new DelegateServiceEndpointPermission("*"), new DelegateServiceEndpointPermission("a.b")},
            {new DelegateServiceInstancePermission("*"), new DelegateServiceInstancePermission("a.b")}};
        for (int i = 0; i < kinds.length; i++) {
            // (i + 1) % 3 picks the next kind with wraparound (package to endpoint, endpoint to
            // instance, instance to package), so other is always the "a.b" permission of a
            // different kind.
            DelegatePermission other = kinds[(i + 1) % 3][1];
            assertTrue(kinds[i][0].implies(kinds[i][1]));
            // Implication runs one way: the specific "a.b" does not cover "*".
            assertFalse(kinds[i][1].implies(kinds[i][0]));
            assertFalse(kinds[i][0].implies(other));
            PermissionCollection pc = kinds[i][0].newPermissionCollection();
            pc.add(kinds[i][0]);
            assertTrue(pc.implies(kinds[i][1]));
            assertFalse(pc.implies(other));
            // A collection of one kind throws IllegalArgumentException for a permission of another
            // kind instead of ignoring it.
            try {
                pc.add(other);
                fail();
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
