/*
 * Abstract client-side security context with one lazily created, process-wide implementation.
 * getInstance reads the implementation class name from the current.client.provider property
 * through Config, loads it with Config's implementation class loader and caches the new object.
 * The abstract methods cover registering and choosing named ClientSecurityProviders, fetching
 * authenticators, and setting or resetting the credentials in use, including per-thread and
 * per-context variants. The property must be resolvable through Config before the first call.
 */
package org.garnetor.security.client;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.security.util.RuntimeWrappedException;

public abstract class Current  {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile Current provider=null;

    public static Current getInstance() {
	if (provider==null) {
	    synchronized (Current.class) {
		if (provider==null) {
		    try {	
			String providerClassName=Config.getProperty("current.client.provider");
			if (providerClassName==null) {
			    throw new RuntimeException("client.Current provider not configured,"+
						       " Be sure that SecurityModule started.");
			}

			// The class is loaded and initialized through the implementation loader; newInstance
			// needs an accessible no-argument constructor.
			Class providerClass=Class.forName(providerClassName,true,Config.getImplClassLoader());
			provider=(Current)(providerClass.newInstance());

		    } catch(Exception e) {
			// This also catches the missing-property exception above; provider stays null, so a
			// later call tries again.
			throw new RuntimeWrappedException("Exception during current provider instantiation",e);
		    }
		}
	    }
	}
	
	return provider;
    }
    
    public abstract String[] getProviders();
    public abstract void registerProvider(String name,String providerFactoryName);
    public abstract Properties getProviderProperties(String name) throws NoSuchProviderException;
    public abstract String getCurrentProvider();
    public abstract void setCurrentProvider(String name) throws NoSuchProviderException;
    public abstract void setCurrentProvider(String name,Map context) throws NoSuchProviderException;
    public abstract ClientSecurityProvider getProvider(String name) throws NoSuchProviderException;
    public abstract PrincipalAuthenticator getAuthenticator();
    public abstract PrincipalAuthenticator getAuthenticator(String name) throws NoSuchProviderException;

    public abstract Credentials[] getCredentials();
    public abstract void setCredentials(Credentials[] creds);
    public abstract void setCredentials(Credentials[] creds,Map contexts);
    public abstract void setCurrentThreadCredentials(Credentials[] creds);
    public abstract void resetCredentials();
}
