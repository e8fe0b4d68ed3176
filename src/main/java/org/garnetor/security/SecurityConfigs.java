package org.garnetor.security;

/**
 * Holds the JVM-wide security config, whose properties are the system properties.
 */
public final class SecurityConfigs {
    private static SecurityConfig securityConfig = new SecurityConfig();

    static {
        // Filled once, from the system properties, when the class is first initialized.
        securityConfig.init(System.getProperties(), null);
    }

    private SecurityConfigs() {
    }

    public static SecurityConfig getSecurityConfig() {
        return securityConfig;
    }
}
