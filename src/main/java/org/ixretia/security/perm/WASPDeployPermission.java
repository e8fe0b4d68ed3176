/*
 * Deployment permission whose name lists the scopes ws, module and transport, held as a bit mask.
 * Names are parsed into the mask and rewritten in a canonical order, so equal masks give equal
 * names; implies, equals and hashCode use the mask only. Implication is a subset test on the mask
 * bits, and the permissions are grouped in WASPDeployPermissionCollection.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

public final class WASPDeployPermission extends WSManagePermission {
    /**
     * WS is zero, so it adds no bit: every mask includes it, and only MODULE and TRANSPORT are
     * real bits.
     */
    public static final int WS          = 0x00000000;
    public static final int MODULE      = 0x00000001;
    public static final int TRANSPORT   = 0x00000002;
    /**
     * Set by each constructor from the name; being transient, it is left out of the serialized
     * form.
     */
    protected transient int mask;
    
    public WASPDeployPermission() { 
    	mask |= WS;
    }
    
    public WASPDeployPermission(String name) {
        // Lowercases and canonicalizes before the superclass stores the name, so " Module , WS"
        // becomes "ws,module" with mask 1; a null name becomes "ws" with mask 0.
        super((name != null) ? canonicalize(name.toLowerCase()) : "ws");
        if (name == null) {
            mask |= WS;
            return;
        }
        mask = convertToNameMask(getName());
    }
    
    public WASPDeployPermission(int nameMask) {
        super(convertToNameString(nameMask));
        mask = nameMask;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
        sb.append(" name='");
        sb.append(getName());
        sb.append("' action='");
        sb.append(getActions());
        sb.append('\'');
        return(sb.toString());
    }
    
    public String getActions() {
        return(null);
    }
    
    public boolean implies(Permission permission) {
        if (permission == null)
            return(false);
        
        if (!(permission instanceof WASPDeployPermission))
            return(false);
        
        WASPDeployPermission dp = (WASPDeployPermission)permission;
        
        // Subset test: this must hold every bit of the other. Mask 3 implies 1 (1 & 3 == 1), but
        // mask 1 does not imply 2 (2 & 1 == 0); any mask implies plain ws, which is 0.
        return((dp.mask & mask) == dp.mask);
    }
    
    public int hashCode() {
        return(mask);
    }
    
    public boolean equals(Object obj) {
        if (obj == this)
            return(true);
        
        if (!(obj instanceof WASPDeployPermission))
            return(false);
        
        WASPDeployPermission dp = (WASPDeployPermission)obj;
        
        return(mask == dp.mask);
    }
    
    public PermissionCollection newPermissionCollection() {
        return(new WASPDeployPermissionCollection());
    }
    
    public int getNameMask() {
        return(mask);
    }
    
    private static final String convertToNameString(int nameMask) {
        String retVal;
	switch (nameMask) {
		case WS:
		    retVal = "ws";
		    break;
		case MODULE:
		    retVal = "ws,module";
		    break;
		case TRANSPORT:
		    retVal = "ws,transport";
		    break;
		case MODULE | TRANSPORT:
		    retVal = "ws,transport,module";
		    break;
		default:
		    throw new IllegalArgumentException("invalid permission name mask: "+
								       nameMask);
        }
        return(retVal);
    }
    
    /**
     * Scans the name backward from its last character, matching one keyword at a time; each
     * keyword must have whitespace and a comma, or the start of the string, to its left. For
     * "module, ws" it matches ws, skips the space and comma, then matches module, giving 1. An
     * empty name gives 0, which is ws, while a blank one throws.
     */
    private static final int convertToNameMask(String name) {
        int mask = WS;
        
        char[] chars = name.toCharArray();
        int i = (chars.length - 1);
        
        boolean seencomma = false;
        while (i != -1) {
        	
            // skip whitespace
            char c;
            while (i != -1 && ((c = chars[i]) == ' ' ||
		       c == '\r' ||
		       c == '\n' ||
		       c == '\f' ||
		       c == '\t'))
			i--;
            
            if (i >= 5 &&
		chars[i - 5] == 'm' &&
		chars[i - 4] == 'o' &&
		chars[i - 3] == 'd' &&
		chars[i - 2] == 'u' &&
		chars[i - 1] == 'l' &&
		chars[i] == 'e') {

                mask |= MODULE;
                i -= 6;
		
            } else if (i >= 8 &&
		   chars[i - 8] == 't' &&
		   chars[i - 7] == 'r' &&
		   chars[i - 6] == 'a' &&
		   chars[i - 5] == 'n' &&
		   chars[i - 4] == 's' &&
		   chars[i - 3] == 'p' &&
		   chars[i - 2] == 'o' &&
		   chars[i - 1] == 'r' &&
		   chars[i] == 't') {

                mask |= TRANSPORT;
                i -= 9;
		
            } else if (i >= 1 &&
		   chars[i - 1] == 'w' &&
		   chars[i] == 's') {

                mask |= WS;
                i -= 2;
            } else {
                throw new IllegalArgumentException("invalid permission name: "+
                                                   name);
            }
		
            // skip whitespace up to and including the separating comma
            while (i != -1) {
                c = chars[i];
                if (c == ' ' ||
		    c == '\r' ||
		    c == '\n' ||
		    c == '\f' ||
		    c == '\t') {

		    i--;
		} else if (c == ',') {
                    seencomma = true;
		    i--;

		    break;
		} else {
                    // Any other character left of a keyword, such as the x in "xmodule", is
                    // rejected.
                    throw new IllegalArgumentException("invalid permission name: "+
                                                       name);
                }
            }
        }
        
        return(mask);
    }
    
    private static final String canonicalize(String name) {
        int m = convertToNameMask(name);
        return(convertToNameString(m));
    }
}
