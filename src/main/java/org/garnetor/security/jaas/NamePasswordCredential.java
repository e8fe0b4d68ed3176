package org.garnetor.security.jaas;

/**
 * A private credential holding the name and the password a user logged in with.
 */
public class NamePasswordCredential {
    private String name;
    private String password;

    /**
     * Neither value is checked, so either may be null.
     */
    public NamePasswordCredential(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
