/*
 * STAND-IN: the received credentials that the host's server Current hands out: a value that is
 * both ReceivedCredentials and Credentials and carries the Subject of the caller.
 */
package com.garnetor.security.server;

import javax.security.auth.Subject;

import org.garnetor.security.Credentials;
import org.garnetor.security.server.ReceivedCredentials;

public class ReceivedSubjectCredentials implements ReceivedCredentials, Credentials {
    private Subject subject;

    public ReceivedSubjectCredentials(Subject subject) {
        this.subject = subject;
    }

    public Subject getSubject() {
        return subject;
    }
}
