/*
 * Delegate permission for service endpoints that only relates to other
 * DelegateServiceEndpointPermissions: implies and equals reject any other type before deferring to
 * DelegatePermission, and newPermissionCollection supplies the matching typed collection.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

public final class DelegateServiceEndpointPermission extends DelegatePermission {
    public static final String ALL_NAMES = "*";
    
    public DelegateServiceEndpointPermission(String name) {
	super(name);
    }
    
    public boolean implies(Permission p) {
	if (!(p instanceof DelegateServiceEndpointPermission)) {
	    return(false);
	}

	return(super.implies(p));
    }
    
    public boolean equals(Object obj) {
	if (obj == this) {
	    return(true);
	}

	if (!(obj instanceof DelegateServiceEndpointPermission)) {
	    return(false);
	}

	return(super.equals(obj));
    }
    
    public PermissionCollection newPermissionCollection() {
	return(new DelegateServiceEndpointPermissionCollection());
    }
}
