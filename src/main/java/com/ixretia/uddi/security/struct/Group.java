package com.ixretia.uddi.security.struct;

import java.io.Serializable;
import java.security.Principal;

/**
 * A group a user belongs to, as a principal known by its name; two groups with the same name are
 * equal. The description, owner and the two flags are taken as the registry gives them, but
 * nothing here reads them, so they are not kept.
 */
public class Group implements Principal, Serializable {
    private String name;

    /**
     * Only the name is kept; the other four arguments are accepted and dropped.
     */
    public Group(String name, String description, String owner, Boolean flag1, Boolean flag2) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Group)) return false;
        String other = ((Group) obj).name;
        // Two groups whose names are both null are equal.
        return (name != null) ? name.equals(other) : other == null;
    }

    public int hashCode() {
        // A null name hashes to 0, in line with equals.
        return (name != null) ? name.hashCode() : 0;
    }

    public String toString() {
        return "Group: " + name;
    }
}
