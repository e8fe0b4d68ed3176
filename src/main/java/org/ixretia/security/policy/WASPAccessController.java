package org.ixretia.security.policy;

import java.lang.reflect.Constructor;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;

/**
 * This facade provides all the functionality to check Java Permissions.
 * Facade was created instead of static methods to centralise all access through calling implementation,
 * because those functions are the most often ones and it is nice to speed up calls through
 * cached references and without non necessary security checks.
 * Those checks should be done only once for a needed scope (multiple calls for the same QoS,...).
 *
 * This access controller is constructed as a singleton and initialized first time through its getInstance.
 */

public abstract class WASPAccessController {

    /**
     *  Name of parameter as used in configMap. Its value is name of implementation class.
     *  If this init parameter is not defined, JAAS is used.
     */
    public static final String WASP_AC_IMPL = "wasp.ac.impl"; 


    /**
     *  Name of parameter used to store Policy in configuration Map.
     */
    public static final String WASP_POLICY_INSTANCE = "wasp.ac.policy.instance";

	/**
	 * Set once, either explicitly or by the first getInstance(); there is no way to reset it.
	 */
	private static volatile WASPAccessController SINGLETON=null;

    private static final Class[] DEF_CONSTR_PARMS = {
        Map.class
    };


	/**
	 * Retrieve the singleton AccessController. 
	 */
	 
    public static final WASPAccessController getInstance() {
	  // The first call with no singleton installs JAASAccessController. After that, setSingleton()
	  // and initSingleton() both throw.
	  if (SINGLETON == null) {
	    synchronized (WASPAccessController.class) {
	      if (SINGLETON == null) {
		// default to the JAAS implementation
		HashMap map = new HashMap(11);
		map.put(WASPAccessController.WASP_AC_IMPL,"org.ixretia.security.policy.JAASAccessController");
		initSingleton(map);	  	
	      }
	    }
	  }
	  
	  return SINGLETON;				  		  
	}
	
    /**
     * The singleton of WASPAccessController must be explicitly initialized
     * by some other security component (typically credentials).
     * First call of this method automatically sets a singleton.
     *<p>
     *
     * @exception SecurityException if singleton is already initialized.
     */
	public static final synchronized void setSingleton(WASPAccessController c)
	            throws SecurityException {
	    if (SINGLETON != null)
	        throw new SecurityException("Singleton of WASPAccessController is already initialized!");

		SINGLETON=c;
	}
	
    /**
     * Initializator of singleton AccessController based on configuration from the Map parameter.
     * Type of instantiated facade is defined by {@link #WASP_AC_IMPL} parameter of configurationParameters map.
     *
     * @exception SecurityException if singleton is already initialized.
     */
	public static final synchronized void initSingleton(Map configParams)
	            throws SecurityException {
	    if (SINGLETON != null)
	        throw new SecurityException("Singleton of WASPAccessController is already initialized!");
        try {
            String implClass = (String)configParams.get(WASP_AC_IMPL);
            if (implClass == null)
                throw new Exception("Unable to get implementation class out of "+WASP_AC_IMPL+" init parameter.");
            // The class is loaded and initialized through Config.getImplClassLoader(). It needs a
            // public constructor taking a single Map, which receives configParams itself.
            Class impl = Class.forName(implClass,true,Config.getImplClassLoader());

            Constructor constr = impl.getConstructor(DEF_CONSTR_PARMS);

            Object obj = constr.newInstance(new Object[]{configParams});
            SINGLETON=(WASPAccessController)obj;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing WASP_AC_IMPL, becomes a SecurityException with the
            // cause's class name and message, and the singleton stays null.
            throw new SecurityException(e.getClass().getName() + ", " + e.getMessage());
        }
	}


	// Constructors are protected because AccessControllers should be controlled
	// through the singleton.
    protected WASPAccessController(Map configurationParameters) {
    }
    
    /**
     * Checks the specified permission for the given subject.
     */
    public abstract void checkPermission(Subject subject,Permission perm)
	throws AccessControlException;

    public final static void checkPermission(java.security.Permission perm)
	throws AccessControlException {
	// getInstance() may install the JAAS default as a side effect.
	WASPAccessController wac = getInstance();
	Current cur = Current.getInstance();
	Subject subj = null;
	// only WASP received credentials are considered
	
	ReceivedCredentials creds = cur.getReceivedCredentials();
	// With no received credentials the subject is null. Otherwise the credentials object must also
	// be a Credentials for the cast.
	if(creds != null) {
		subj = ((Credentials) creds).getSubject();
	}

	wac.checkPermission(subj,perm);
    }
}
