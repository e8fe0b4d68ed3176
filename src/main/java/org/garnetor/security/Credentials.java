package org.garnetor.security;

import javax.security.auth.Subject;

/**
 * Credentials of a party, carried by the Subject they belong to.
 */
public interface Credentials {
    public Subject getSubject();
}
