/*
 * Collection of WASPDeployPermissions that keeps every added permission in a vector, together with
 * the OR of their masks. implies answers from the combined mask, so it can grant what no single
 * member grants: after adding "ws,module" and "ws,transport" the mask is 3, and
 * "ws,transport,module" is implied. Access to both fields is synchronized on the collection.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

public final class WASPDeployPermissionCollection extends PermissionCollection {
    private Vector deployPermissions;
    
    private int deployPermissionMask;
    
    public WASPDeployPermissionCollection() { 
	deployPermissions = null;
	deployPermissionMask = 0;
    }
    
    public void add(Permission permission) {
        if (!(permission instanceof WASPDeployPermission))
        throw new IllegalArgumentException("invalid permission: "+
                                           permission);
        
        if (isReadOnly())
        throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
        
        WASPDeployPermission addedPermission = (WASPDeployPermission)permission;
        
        synchronized (this) {
            if (deployPermissions == null)
            deployPermissions = new Vector(3);
            
            deployPermissions.add(addedPermission);
            
            deployPermissionMask |= addedPermission.mask;
        }
    }
        
    public boolean implies(Permission permission) {
        synchronized (this) {
            // Before any add the collection implies nothing, not even plain ws, but after one add
            // ws (mask 0) is always implied.
            if ((permission == null) || (deployPermissions == null))
            return(false);
            
            if (!(permission instanceof WASPDeployPermission))
            return(false);
            
            return((deployPermissionMask & ((WASPDeployPermission)permission).mask) ==
		((WASPDeployPermission)permission).mask);
        }
    }
    
    public Enumeration elements() {
        synchronized(this) {
            return((deployPermissions != null) ? deployPermissions.elements() : NONE_DEPLOY_PERMS);
        }
    }
    
    /**
     * It never yields elements, so one instance serves every empty collection.
     */
    private static Enumeration NONE_DEPLOY_PERMS = new Vector(0).elements();
}
