/*
 * Checks that SecurityException puts its numeric code in parentheses ahead of the message, and
 * that AuthTokenCredential equality and hash code follow the token string, with a null token
 * unequal to a set one.
 */
package org.ixretia.uddi.security;

import junit.framework.TestCase;

import org.ixretia.uddi.security.jaas.AuthTokenCredential;

public class SecurityExceptionTest extends TestCase {

    public void testMessageShowsCode() {
        assertEquals("(7) denied", new SecurityException(7, "denied").getMessage());
    }

    public void testAuthTokenCredentialEqualByToken() {
        assertEquals(new AuthTokenCredential("t1"), new AuthTokenCredential("t1"));
        assertEquals(new AuthTokenCredential("t1").hashCode(), new AuthTokenCredential("t1").hashCode());
        assertFalse(new AuthTokenCredential("t1").equals(new AuthTokenCredential("t2")));
        assertFalse(new AuthTokenCredential(null).equals(new AuthTokenCredential("t1")));
    }
}
