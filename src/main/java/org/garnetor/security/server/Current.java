/*
 * Abstract server-side security context with one lazily created implementation, found the same way
 * as on the client: getInstance reads the class name from current.server.provider through Config,
 * loads it with Config's implementation class loader and caches the result. Its abstract methods
 * manage named ServerSecurityProviders, the provider used when initiating, those used when
 * accepting, the credentials in use and the credentials received. Several methods take a Map of
 * contexts in addition to the plain form.
 */
package org.garnetor.security.server;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ServerSecurityProvider;
import org.garnetor.security.util.RuntimeWrappedException;

public abstract class Current  {
    /**
     * Volatile so the unlocked first check sees a fully published instance.
     */
    private static volatile Current provider=null;

    public static Current getInstance() {
	if (provider==null) {
	    // Double-checked: the second null test keeps two racing threads from creating two
	    // instances.
	    synchronized (Current.class) {
		if (provider==null) {
		    try {	
			String providerClassName=Config.getProperty("current.server.provider");
			if (providerClassName==null) {
			    throw new RuntimeException("server.Current provider not configured."+
						       "\n Be sure that SecurityModule started.");
			}

			Class providerClass=Class.forName(providerClassName,true,Config.getImplClassLoader());
			provider=(Current)(providerClass.newInstance());

		    } catch(Exception e) {
			// Any failure, the unconfigured case included, leaves provider null, so the next call
			// retries.
			throw new RuntimeWrappedException("Exception during current provider instanciation",e);
		    }
		}
	    }
	}
	
	return provider;
    }

    
    public abstract String[] getProviders();
    public abstract void registerProvider(String name,String providerFactoryName);
    public abstract Properties  getProviderProperties(String name) throws NoSuchProviderException;
    public abstract void setCurrentProvider(String name) throws NoSuchProviderException;
    
    public abstract String getCurrentInitiatingProvider();
    public abstract void setCurrentInitiatingProvider(String name) throws NoSuchProviderException;
    public abstract void setCurrentInitiatingProvider(String name,Map contexts) throws NoSuchProviderException;
    
    /**
     * Accepting is plural: several providers can be current for accepting, but only one for
     * initiating.
     */
    public abstract String[] getCurrentAcceptingProviders();
    public abstract void setCurrentAcceptingProviders(String[] names) throws NoSuchProviderException;
    public abstract void setCurrentAcceptingProviders(String[] names, Map contexts) throws NoSuchProviderException;

    public abstract ServerSecurityProvider getProvider(String name) throws NoSuchProviderException;
    public abstract PrincipalAuthenticator getAuthenticator();
    public abstract PrincipalAuthenticator getAuthenticator(String name) throws NoSuchProviderException;
    
    public abstract Credentials[] getCredentials();
    public abstract void setCredentials(Credentials[] creds);
    public abstract void setCredentials(Credentials[] creds, Map contexts);
    
    public abstract void resetCredentials();
    public abstract void resetCredentials(Map contexts);
    
    public abstract ReceivedCredentials getReceivedCredentials();
    public abstract void setReceivedCredentials(ReceivedCredentials recCreds);
}
