/*
 * Delegate permission for service instances that only relates to other
 * DelegateServiceInstancePermissions: implies and equals reject any other type before deferring to
 * DelegatePermission for the remaining comparison, and newPermissionCollection supplies the
 * matching typed collection.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

public final class DelegateServiceInstancePermission extends DelegatePermission {
    public static final String ALL_NAMES = "*";
    
    private boolean isAll;
    
    public DelegateServiceInstancePermission(String name) {
	super(name);
    }
    
    public boolean implies(Permission p) {
	if (!(p instanceof DelegateServiceInstancePermission)) {
	    return(false);
	}

	return(super.implies(p));
    }
    
    public boolean equals(Object obj) {
	if (obj == this) {
	    return(true);
	}

	if (!(obj instanceof DelegateServiceInstancePermission)) {
	    return(false);
	}

	return(super.equals(obj));
    }
    
    public PermissionCollection newPermissionCollection() {
	return(new DelegateServiceInstancePermissionCollection());
    }
}
