package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Answers implies() from the union of the added permissions, so methods granted by separate
 * entries for one service combine.
 */
final class WSInvokePermissionCollection extends PermissionCollection {

	/**
	 * The WSInvokePermissions for this set.
	 */
	private Vector permissions;

	/**
	 * Constructs a new WSInvokePermissionCollection.
	 */
	public WSInvokePermissionCollection() {
		permissions = new Vector();
	}

	/**
	 * True if there is a WSInvokePermission with the name <code>*</code>
	 * in the permission collection.
	 */
	private boolean isAll;

	/**
	 * Adds a permission to the WSInvokePermissions.
	 *
	 * @param permission the Permission object to add.
	 *
	 * @exception IllegalArgumentException - if the permission is not a
	 *                                       WSInvokePermission
	 *
	 * @exception SecurityException - if this collection
	 *                                has been marked readonly
	 */
	public void add(Permission permission) {
		if (! (permission instanceof WSInvokePermission)) {
			throw new IllegalArgumentException("invalid permission: "+
											   permission);
		}
		if (isReadOnly()) {
            throw new SecurityException("attempt to add a Permission to " +
                                        "a readonly PermissionCollection");
		}

		if (((permission.getName() == null) || (permission.getName().equals("*")))
				&& ((WSInvokePermission) permission).getMethods() == null) {
			// Once set, any later WSInvokePermission is implied; there is no removal that clears
			// it.
			isAll = true;
		}

		permissions.addElement(permission);
	}

	/**
	 * Check and see if this set of permissions implies the permissions
	 * expressed in "permission".
	 *
	 * @param permission the Permission object to compare
	 *
	 * @return true if "permission" is a proper subset of a permission in
	 * the set, false if not.
	 */
	public boolean implies(Permission permission) {
		if (!(permission instanceof WSInvokePermission)) {
			return false;
		}
		WSInvokePermission that = (WSInvokePermission) permission;
		// Checked before the name, so a "*" request is also implied.
		if(isAll) {
			return true;
		}
		String thatName = that.getName();
		// A request for every service is implied only by the isAll entry.
		if(thatName.equals("*")) {
			return false;
		}
		int thatHash = that.hashCode();
		Enumeration perms;
		if(that.getMethods()==null) {
			perms = permissions.elements();
	        while (perms.hasMoreElements()) {
				Object o = perms.nextElement();
				// The hash is the name hash, so this skips entries for other services before the
				// string compare.
				if(o.hashCode()==thatHash) {
					WSInvokePermission wip = (WSInvokePermission)o;
					// A request for all methods needs one entry with the same name and a null
					// method list.
					if(thatName.equals(wip.getName()) && wip.getMethods()==null) {
						return true;
					}
				}
			}
		} else {
			perms = permissions.elements();
			String[] thatMethods = that.getMethods();
			int toMatch = thatMethods.length;

			// tracks which requested methods have already been matched
			boolean[] matched = new boolean[toMatch];
			// must not match duplicates.
			while (perms.hasMoreElements()) {
				WSInvokePermission wip = (WSInvokePermission)perms.nextElement();
				// Entries named "*" or with a null name grant their methods for any service.
				boolean anyService = wip.getName() == null || wip.getName().equals("*");
				if(anyService || wip.hashCode()==thatHash) {
					if(anyService || thatName.equals(wip.getName())) {
						if(wip.getMethods()==null) {
							return true;
						}
						String[] curPermMethods = wip.getMethods();
						for(int curPermIndex=0, thatIndex=0; curPermIndex < curPermMethods.length && thatIndex < thatMethods.length;) {
							int compRes = curPermMethods[curPermIndex].compareTo(thatMethods[thatIndex]);
							if(compRes==0) {
								if(!matched[thatIndex]) {
									matched[thatIndex]=true;
									toMatch--;
								}
								thatIndex++;
								curPermIndex++;
								continue;
							} else if(compRes<0) {
								curPermIndex++;
								continue;
							} else {
								// A requested method missing from this entry is skipped rather
								// than failing, so a later entry can still supply it. With entries
								// svc{a} and svc{b}, a request for svc{a,b} is implied.
								thatIndex++;
								continue;
							}
						}
					}					
				}
				// Checked after each entry, so the walk stops as soon as the union covers the
				// request.
				if(toMatch==0) {
					return true;
				}
			}
		}
		return false;
        }

	/**
	 * Returns an enumeration of all the WSInvokePermission objects
	 * in the container.
	 *
	 * @return an enumeration of all the WSInvokePermission objects.
	 */
	public Enumeration elements() {
		return permissions.elements();
	}		
}
