/*
 * Narrows DelegatePermissionCollection to DelegateServiceEndpointPermission: add throws
 * IllegalArgumentException for any other type, implies returns false for it, and storage and
 * matching stay in the superclass.
 */
package org.ixretia.security.perm;

import java.security.Permission;

class DelegateServiceEndpointPermissionCollection extends DelegatePermissionCollection {
    
    public DelegateServiceEndpointPermissionCollection() {
	
    }
    
    public void add(Permission permission) {
	if (!(permission instanceof DelegateServiceEndpointPermission)) {
	    throw new IllegalArgumentException("invalid permission: "+
					       permission);
	}
	super.add(permission);
    }

    public boolean implies(Permission permission) {
	if (!(permission instanceof DelegateServiceEndpointPermission)) {
	    return false;
	}
	
	return super.implies(permission);
    }
    
}
