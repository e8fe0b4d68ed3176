package org.ixretia.security.perm;

import java.security.Permission;

/**
 * A permission to manage the web services runtime; AllWSManagePermission implies every one.
 */
public abstract class WSManagePermission extends Permission {

    public WSManagePermission() {
        // The name is null, so getName returns null for these permissions.
        super(null);
    }

    public WSManagePermission(String name) {
        super(name);
    }
}
