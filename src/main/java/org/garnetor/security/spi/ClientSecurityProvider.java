/*
 * Contract for one client security provider: it reports its names, authenticator and properties,
 * and is installed into, removed from or reset in a map of contexts.
 */
package org.garnetor.security.spi;

import java.util.Map;
import java.util.Properties;

import org.garnetor.security.PrincipalAuthenticator;

public interface ClientSecurityProvider extends SecurityProvider {
    public String[] getNames();
    public PrincipalAuthenticator getAuthenticator();
    public Properties getProperties();
    
    public void setCurrent(Map contexts);
    public void unsetCurrent(Map contexts);
    public void resetContexts(Map contexts);
}
