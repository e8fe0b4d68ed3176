package org.garnetor.security.server;

/**
 * Credentials received from the peer of a call.
 */
public interface ReceivedCredentials {
}
