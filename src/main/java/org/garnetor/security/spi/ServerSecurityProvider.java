/*
 * Contract for one server security provider: like the client one, it reports names, authenticator
 * and properties, but it is set and unset separately for the initiating and the accepting side of
 * a context map.
 */
package org.garnetor.security.spi;

import java.util.Map;
import java.util.Properties;

import org.garnetor.security.PrincipalAuthenticator;

public interface ServerSecurityProvider extends SecurityProvider {
    public String[] getNames();
    public PrincipalAuthenticator getAuthenticator();
    public Properties getProperties();

    public void setCurrentInitiating(Map contexts);
    public void setCurrentAccepting(Map contexts);
    
    public void unsetCurrentInitiating(Map contexts);
    public void unsetCurrentAccepting(Map contexts);
    
    public void resetContexts(Map contexts);
}
