package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * The default WASPAccessController: the JAAS check of a permission for a subject against the
 * Java policy.
 */
public class JAASAccessController extends WASPAccessController {

    public JAASAccessController(Map configurationParameters) {
        super(configurationParameters);
    }

    public void checkPermission(Subject subject, final Permission perm)
    throws AccessControlException {
        // The null context makes the check see the subject's principals, not the protection
        // domains of the calling stack.
        Subject.doAsPrivileged(subject, new PrivilegedAction() {
            public Object run() {
                // Throws AccessControlException when the policy does not grant the permission to
                // the subject.
                AccessController.checkPermission(perm);
                return null;
            }
        }, null);
    }
}
