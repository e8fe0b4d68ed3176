/*
 * A serializable java.security.Principal whose identity is its name alone, so equals and hashCode
 * let it key hash sets and maps of principals.
 */
package org.garnetor.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name; two principals with the same name are equal.
 */
public class WASPPrincipal implements Principal, Serializable {
    private String name;

    public WASPPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WASPPrincipal)) return false;
        String other = ((WASPPrincipal) obj).name;
        // Two null names match each other, and because the check is instanceof, a subclass
        // instance with the same name matches too.
        return (name != null) ? name.equals(other) : other == null;
    }

    public int hashCode() {
        // A null name hashes to 0, in step with equals treating null names as equal.
        return (name != null) ? name.hashCode() : 0;
    }

    public String toString() {
        return "WASPPrincipal: " + name;
    }
}
