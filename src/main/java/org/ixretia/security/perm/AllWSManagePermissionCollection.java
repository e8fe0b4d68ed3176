/*
 * Collection for AllWSManagePermission that keeps no instances, only a flag. Since all such
 * permissions are equal, the first successful add sets the flag, and implies and elements answer
 * from it alone.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

final class AllWSManagePermissionCollection extends PermissionCollection {
    /**
     * Never reset once set, so adding twice changes nothing.
     */
    private boolean isAll;
    
    public AllWSManagePermissionCollection() { }
    
    public void add(Permission permission) {
        if (!(permission instanceof AllWSManagePermission))
            throw new IllegalArgumentException("invalid permission: "+
                                               permission);
        
        if (isReadOnly())
            throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
        
        isAll = true;
    }
    
    /**
     * Once an AllWSManagePermission was added, the collection implies any WSManagePermission.
     */
    public boolean implies(Permission permission) {
        if (permission == null)
            return(false);
        return(isAll && permission instanceof WSManagePermission);
    }
    
    public Enumeration elements() {
        // Both vectors are static and shared; the one-element vector holds its own instance, not
        // the one passed to add.
        return isAll ? ALL_MANAG_PERMS.elements() : NONE_ALL_MANAG_PERMS.elements();
    }
    
    private static Vector NONE_ALL_MANAG_PERMS = new Vector(0);
    
    private static Vector ALL_MANAG_PERMS = new Vector(1);
    
    static {
        ALL_MANAG_PERMS.addElement(new AllWSManagePermission());
    }
    
}
