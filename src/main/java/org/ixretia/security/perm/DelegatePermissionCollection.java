/*
 * Keeps the added permissions in insertion order and answers implies by asking each one in turn.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds DelegatePermissions; a permission is implied when one of them implies it.
 */
abstract class DelegatePermissionCollection extends PermissionCollection {
    private Vector permissions = new Vector();

    public void add(Permission permission) {
        // Once setReadOnly has been called, add throws SecurityException; otherwise it accepts any
        // Permission without checking its type.
        if (isReadOnly()) {
            throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
        }
        permissions.addElement(permission);
    }

    public boolean implies(Permission permission) {
        // Stops at the first member that implies the request; an empty collection implies nothing.
        for (int i = 0; i < permissions.size(); i++) {
            if (((Permission)permissions.elementAt(i)).implies(permission)) {
                return(true);
            }
        }
        return(false);
    }

    public Enumeration elements() {
        return(permissions.elements());
    }
}
