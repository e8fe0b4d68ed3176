package com.ixretia.uddi.security.token;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.garnetor.security.Config;
import org.ixretia.uddi.security.SecurityException;

/**
 * Makes random authentication tokens and verifies them. The tokens are kept in one registry for
 * the whole JVM, so a token made by one instance verifies in every other. A token lives for the
 * seconds in the Config key "uddi.authToken.lifetime" (default 3600).
 */
public class TokenFactory implements org.ixretia.uddi.security.token.TokenFactory {

    /** Error code of a token that has expired. */
    public static final int TOKEN_EXPIRED = 19003;
    /** Error code of a token that was never made here, or was dropped after it expired. */
    public static final int TOKEN_UNKNOWN = 19004;

    // token -> Object[]{invoker, Long expiry in milliseconds}
    private static Map tokens = new HashMap();

    public String generateAuthToken(String invoker) throws SecurityException {
        // Read on every call, so a new lifetime applies only to later tokens; a non-numeric value
        // throws NumberFormatException.
        long lifetime = Long.parseLong(Config.getProperty("uddi.authToken.lifetime", "3600"));
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            // The expiry is absolute; with the default 3600 it is now plus 3,600,000 ms.
            tokens.put(token, new Object[]{invoker, Long.valueOf(System.currentTimeMillis() + lifetime * 1000)});
        }
        return token;
    }

    public String verifyAuthToken(String authToken) throws SecurityException {
        // The static HashMap is shared by every instance, so every access holds its lock.
        synchronized (tokens) {
            Object[] entry = (Object[]) tokens.get(authToken);
            if (entry == null)
                throw new SecurityException(TOKEN_UNKNOWN, "Unknown authentication token");
            // A token is already expired at its expiry instant; it is removed here, so a second
            // check reports TOKEN_UNKNOWN.
            if (System.currentTimeMillis() >= ((Long) entry[1]).longValue()) {
                tokens.remove(authToken);
                throw new SecurityException(TOKEN_EXPIRED, "Authentication token has expired");
            }
            return (String) entry[0];
        }
    }
}
