/*
 * STAND-IN: a plain stand-in of the host's server Current, the implementation that the host which
 * starts the security module names under "current.server.provider". It only keeps the received
 * credentials of each thread; the host's provider management is not rebuilt here.
 */
package com.garnetor.security.server;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.spi.ServerSecurityProvider;

public class CurrentImpl extends Current {
    private static ThreadLocal received = new ThreadLocal();

    public ReceivedCredentials getReceivedCredentials() {
        return (ReceivedCredentials) received.get();
    }

    public void setReceivedCredentials(ReceivedCredentials recCreds) {
        received.set(recCreds);
    }

    private static UnsupportedOperationException notHere() {
        return new UnsupportedOperationException("not part of the server Current stand-in");
    }

    public String[] getProviders() { throw notHere(); }
    public void registerProvider(String name, String providerFactoryName) { throw notHere(); }
    public Properties getProviderProperties(String name) throws NoSuchProviderException { throw notHere(); }
    public void setCurrentProvider(String name) throws NoSuchProviderException { throw notHere(); }
    public String getCurrentInitiatingProvider() { throw notHere(); }
    public void setCurrentInitiatingProvider(String name) throws NoSuchProviderException { throw notHere(); }
    public void setCurrentInitiatingProvider(String name, Map contexts) throws NoSuchProviderException { throw notHere(); }
    public String[] getCurrentAcceptingProviders() { throw notHere(); }
    public void setCurrentAcceptingProviders(String[] names) throws NoSuchProviderException { throw notHere(); }
    public void setCurrentAcceptingProviders(String[] names, Map contexts) throws NoSuchProviderException { throw notHere(); }
    public ServerSecurityProvider getProvider(String name) throws NoSuchProviderException { throw notHere(); }
    public PrincipalAuthenticator getAuthenticator() { throw notHere(); }
    public PrincipalAuthenticator getAuthenticator(String name) throws NoSuchProviderException { throw notHere(); }
    public Credentials[] getCredentials() { throw notHere(); }
    public void setCredentials(Credentials[] creds) { throw notHere(); }
    public void setCredentials(Credentials[] creds, Map contexts) { throw notHere(); }
    public void resetCredentials() { throw notHere(); }
    public void resetCredentials(Map contexts) { throw notHere(); }
}
