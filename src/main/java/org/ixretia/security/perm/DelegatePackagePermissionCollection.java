/*
 * Narrows DelegatePermissionCollection to DelegatePackagePermission: add throws
 * IllegalArgumentException for any other type, implies returns false for it, and storage and
 * matching stay in the superclass.
 */
package org.ixretia.security.perm;

import java.security.Permission;

class DelegatePackagePermissionCollection extends DelegatePermissionCollection {
    
    public DelegatePackagePermissionCollection() {
    
    }
    
    public void add(Permission permission) {
	if (!(permission instanceof DelegatePackagePermission)) {
	    throw new IllegalArgumentException("invalid permission: "+
					       permission);
	}
	super.add(permission);
    }

    public boolean implies(Permission permission) {
	if (!(permission instanceof DelegatePackagePermission)) {
	    return false;
	}
	
	return super.implies(permission);
    }
    
}
