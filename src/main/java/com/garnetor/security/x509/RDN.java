package com.garnetor.security.x509;

/**
 * One relative distinguished name of an X500Name, such as "CN=alice".
 */
public class RDN {
    private String name;

    /**
     * Package-private, so only code in this package, such as X500Name.getRDNs, makes RDNs.
     */
    RDN(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
