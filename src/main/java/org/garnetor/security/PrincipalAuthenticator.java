package org.garnetor.security;

/**
 * Authenticates principals for a security provider.
 */
public interface PrincipalAuthenticator {
}
