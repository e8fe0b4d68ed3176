package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Arrays;

/**
 * This class represent permission to call methods of some web service.
 * The permission can contain these fields:
 * <ul>
 * <li>ServiceName
 * <li>Methods to which it applies
 * </ul>
 * 
 * If instance of permission applies to any serviceName name MUST be set to value <code>*</code>.
 * If instance of permission applies to any method of some web service method attribute MUST be null;
 */
@SuppressWarnings("serial")
public final class WSInvokePermission extends java.security.Permission {

	/**
	 * Sorted ascending once set through setMethods; null means every method of the service.
	 */
	private String[] methods;

	/**
	 * Methods as a comma separated string, computed and cached
	 * by the {@link #getActions()} method.
	 */
	private String actions;

    /**
     * Lists the methods comma-separated, or "<all>" when methods is null.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(" name='");
        sb.append(getName());
        sb.append("' action='");
        if(methods != null) {
        	for(int i=0; i < methods.length-1; i++) {
        		sb.append(methods[i]);
        		sb.append(',');
        	}
        	sb.append(methods[methods.length-1]);
        } else {
        	sb.append("<all>");
        }
        sb.append('\'');
        return sb.toString();
    }

	public String[] getMethods() {
		return methods;
	}

	/**
	 * Sets methods for which permission applies
	 *
	 * @param methods A <code>String</code> array of methods to compare.
	 */
	private void setMethods(String[] methods) {
		// A null or empty array, or one whose first entry is null, leaves methods null, so the
		// permission covers all methods.
		if(methods == null || methods.length == 0 || methods[0]==null) {
			return;
		}
		this.methods = methods;
		if(methods.length > 1) {
			// Sorts the caller's array in place; implies() walks the lists in ascending order.
			Arrays.sort(methods);
		}
	}
	
	/**
	 * Splits on commas, skips empty tokens and trims each one, e.g. "a, b,,c" gives {"a","b","c"}.
	 * A string of only commas yields no tokens and so all methods.
	 */
	private void setMethods(String actions) {
		if(actions == null || actions.length()==0) {
			return;
		}
		String[] ar = new String[2];
		int cnt = 0;
		for(int i=0; i < actions.length(); i++) {
			String newStr;
			int endToken;
			if(actions.charAt(i) == ',') {
				continue;
			} else {
				endToken = actions.indexOf(',', i);
				if(endToken < 0) {
					endToken = actions.length();
				}
				newStr = actions.substring(i, endToken);
				i = endToken;
			}
			// Doubles the capacity from 2, 4, 8 and so on; the copy is cut to cnt below.
			if(ar.length == cnt) {
				// grow the array
				String[] newAr = new String[cnt*2];
				System.arraycopy(ar,0,newAr,0,cnt);
				ar = newAr;
			}
			ar[cnt] = newStr.trim();
			cnt++;
		}
		if(cnt != ar.length) {
			// shorter
			String[] newAr = new String[cnt];
			System.arraycopy(ar,0,newAr,0,cnt);
			ar = newAr;
		}
		setMethods(ar);
	}

	public WSInvokePermission() {
		super("*");
	}

	/**
	 * Constructs an WSInvokePermission object for the specified name
	 */
	public WSInvokePermission(String serviceName) {
		// A null or empty service name becomes "*", meaning any service.
		super(serviceName != null && serviceName.length() > 0 ? serviceName : "*");
	}

	/**
	 * Constructs an WSInvokePermission object for the specified name
	 * and method.
	 */
	public WSInvokePermission(String serviceName, String[] methods) {
		super(serviceName != null && serviceName.length() > 0 ? serviceName : "*");
		if(methods != null && methods.length != 0 && methods[0] != null) {
			setMethods(methods);
		}
	}

	/**
	 * Constructs an WSInvokePermission object for the specified name
	 * and method.
	 */
	public WSInvokePermission(String serviceName, String actions) {
		// The name is passed unchanged here, unlike in the other constructors.
		super(serviceName);
		setMethods(actions);
	}

	/**
	 * Checks if the specified permission is "implied" by
	 * this object.
	 *
	 * @param p the permission to check against.
	 *
	 * @return true if the specified permission is implied by this one.
	 */
	public boolean implies(java.security.Permission p) {

		if (!(p instanceof WSInvokePermission)) {
			return false;
		}

		WSInvokePermission that = (WSInvokePermission) p;
		// A "*" name covers every service name; other names must match exactly.
		if(!(getName().equals("*") || getName().equals(that.getName()))) {
			return false;
		}
		// A null method list implies any method list, including null.
		if(methods == null) {
			return true;
		}
		String[] thatMethods = that.getMethods();
		// A request for all methods is only implied by a permission that also covers all methods.
		if(thatMethods == null) {
			return false;
		}
		int toMatch = thatMethods.length;
		int thisIndex=0,thatIndex=0;
		// Merge walk over two sorted lists. This {a,b,c} implies that {a,c}. Against that {a,d},
		// "d" is never reached and toMatch stays 1, so the result is false.
		while(thisIndex < methods.length && thatIndex < thatMethods.length) {
			int compRes = methods[thisIndex].compareTo(thatMethods[thatIndex]);
			if(compRes==0) {
				thatIndex++;
				thisIndex++;
				toMatch--;
				continue;
			} else if(compRes<0) {
				thisIndex++;
				continue;
			} else {
				// A requested method sorts before the current entry here, so it cannot appear
				// later in this list.
				return false;
			}
		}
		return (toMatch==0);
	}

	/**
	 * Checks two WSInvokePermission objects for equality.
	 * Checks that <i>obj</i> is a WSInvokePermission,
	 * and has the same Name, and methods as this object.
	 *
	 * @param obj the object we are testing for equality with this object.
	 * @return true if obj is a WSInvokePermission, and has the same methods
	 * and name as this WSInvokePermission object.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (! (obj instanceof WSInvokePermission))
			return false;

		WSInvokePermission that = (WSInvokePermission) obj;
		if(!getName().equals(that.getName())) {
			return false;
		}
		if(this.getMethods() != null) {
			if(that.getMethods()==null) {
				return false;
			} else {
				String[] thatMethods = that.getMethods();
				if(methods.length != thatMethods.length) {
					return false;
				}
				for(int i=0;i<methods.length;i++) {
					if(!methods[i].equals(thatMethods[i])) {
						return false;
					}
				}
				return true;
			}
		} else if(that.getMethods() != null){
			return false;
		} else {
			return true;
		}
	}

	public int hashCode() {
		// Uses only the name. Equal permissions share a name, and the collection uses this as a
		// quick name filter.
		return getName().hashCode();		
 	}

	/**
	 * Returns the actions as a String.
	 */
	public String getActions() {
		// A null result is not cached, so it is recomputed on every call when methods is null.
		if(actions==null) {
			actions = getMethodsAsString();
		}
		return actions;
	}

	private String getMethodsAsString() {
		if(methods==null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<methods.length-1;i++) {
			sb.append(methods[i]);
			sb.append(',');
		}
		sb.append(methods[methods.length-1]);
		return sb.toString();
	}

	/**
	 * Returns a new PermissionCollection object for storing
	 * WSInvokePermission objects.
	 *
	 * @return a new PermissionCollection object suitable for
	 * storing WSInvokePermissions.
	 */
	public PermissionCollection newPermissionCollection() {
		return new WSInvokePermissionCollection();
	}
}
