/*
 * A name-only permission with no actions; implies and equals compare names across all
 * DelegatePermission subclasses.
 */
package org.ixretia.security.perm;

import java.security.Permission;

/**
 * A permission to delegate, known by its name only; the name "*" implies every name.
 */
public abstract class DelegatePermission extends Permission {

    public DelegatePermission(String name) {
        super(name);
    }

    public boolean implies(Permission p) {
        if (!(p instanceof DelegatePermission)) {
            return(false);
        }
        // Only the holder's name acts as a wildcard: "*" implies "deploy", but "deploy" does not
        // imply "*".
        return(getName().equals("*") || getName().equals(p.getName()));
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DelegatePermission)) {
            return(false);
        }
        return(getName().equals(((DelegatePermission)obj).getName()));
    }

    public int hashCode() {
        // Hashes the name, in line with equals.
        return(getName().hashCode());
    }

    public String getActions() {
        return("");
    }
}
