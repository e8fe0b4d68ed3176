package com.garnetor.security.jaas;

import java.security.AccessController;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.garnetor.security.jaas.NamePasswordCredential;

/**
 * Finds the password a user logged in with in the Subject of the current access control context.
 */
public class GSSCredentialSupport {

    /**
     * Returns the password of the NamePasswordCredential among the current Subject's private
     * credentials, or null when there is no Subject or no such credential.
     */
    public static String getPassword() {
        // The Subject is present when called inside Subject.doAs; outside it this gives null.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject == null)
            return null;
        Iterator it = subject.getPrivateCredentials(NamePasswordCredential.class).iterator();
        // Only the first such credential is used; the set's order is not defined.
        if (it.hasNext())
            return ((NamePasswordCredential) it.next()).getPassword();
        return null;
    }
}
