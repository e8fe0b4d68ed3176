/*
 * Delegate permission for packages that only relates to other DelegatePackagePermissions: implies
 * and equals reject any other type first, then leave the rest of the comparison to
 * DelegatePermission. newPermissionCollection supplies a collection that accepts only this class.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

public final class DelegatePackagePermission extends DelegatePermission {
    public static final String ALL_NAMES = "*";
    
    private boolean isAll;
    
    public DelegatePackagePermission(String name) {
	super(name);
    }
    
    public boolean implies(Permission p) {
	if (!(p instanceof DelegatePackagePermission)) {
	    return(false);
	}

	return(super.implies(p));
    }
    
    public boolean equals(Object obj) {
	if (obj == this) {
	    return(true);
	}

	if (!(obj instanceof DelegatePackagePermission)) {
	    return(false);
	}

	return(super.equals(obj));
    }
    
    public PermissionCollection newPermissionCollection() {
	return(new DelegatePackagePermissionCollection());
    }
}
