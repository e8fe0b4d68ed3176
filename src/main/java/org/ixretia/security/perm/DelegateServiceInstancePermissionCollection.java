/*
 * Narrows DelegatePermissionCollection to DelegateServiceInstancePermission: add throws
 * IllegalArgumentException for any other type, implies returns false for it, and storage and
 * matching stay in the superclass.
 */
package org.ixretia.security.perm;

import java.security.Permission;

class DelegateServiceInstancePermissionCollection extends DelegatePermissionCollection {
    
    public DelegateServiceInstancePermissionCollection() {
	
    }
    
    public void add(Permission permission) {
	if (!(permission instanceof DelegateServiceInstancePermission)) {
	    throw new IllegalArgumentException("invalid permission: "+
					       permission);
	}
	super.add(permission);
    }

    public boolean implies(Permission permission) {
	if (!(permission instanceof DelegateServiceInstancePermission)) {
	    return false;
	}
	
	return super.implies(permission);
    }
    
}
