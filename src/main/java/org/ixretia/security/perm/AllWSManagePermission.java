/*
 * Wildcard management permission that implies any WSManagePermission, including itself and its
 * subclasses, and never implies null. Every instance equals every other, so instances are
 * interchangeable.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

public final class AllWSManagePermission extends WSManagePermission {
    public AllWSManagePermission() { }

    public String toString() {
        return(getClass().getName());
    }

    public String getActions() {
        return(null);
    }
    
    public boolean implies(Permission permission) {
        if (permission == null)
            return(false);

        return(permission instanceof WSManagePermission);
    }
    
    public int hashCode() {
        // A constant keeps hashCode consistent with equals, under which all instances are equal.
        return(1);
    }
    
    public boolean equals(Object obj) {
        if (obj == null)
            return(false);

        return(obj instanceof AllWSManagePermission);
    }
    
    public PermissionCollection newPermissionCollection() {
        return(new AllWSManagePermissionCollection());
    }
}
