package org.garnetor.security.jaas;

/**
 * A public credential holding the SiteMinder login parameters: the user name and its groups.
 */
public class SmLoginParamsCredential {
    private String name;
    private String[] groups;

    public SmLoginParamsCredential(String name, String[] groups) {
        this.name = name;
        // The array is stored as given, so later changes to it show through getGroups.
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public String[] getGroups() {
        return groups;
    }
}
