package org.ixretia.security.policy;

import java.lang.reflect.Constructor;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.AuthPermission;
import java.security.Policy;
import javax.security.auth.Subject;

import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Policy is mechanism to check access rights.
 * It consists of static role/grant database accessible through
 * removable principal as well as through default principal
 * (code owner). Policy also contains mechanism used to decide
 * what rights takes precedence if more than one principal
 * is in conflict.
 * <p>
 * Updateable Policy is implementation of Policy.
 * You can update Policy through methods defined in this class
 * as well as ask others what they can do.
 */
public abstract class UpdateablePolicy extends Policy {

	/**
	 * We define WASP_POLICY_IMPL as init parameter of WASP functions.
	 * In this parameter is the name of implementation class.
	 */
	public static final String WASP_POLICY_IMPL = "wasp.policy.impl";
	
    /**
     *  Name of parameter as used in configMap. Value could be Java or WASP.
     *  If this init parameter is not defined, checks are not performed.
     */
    public static final String WASP_POLICY_CHECKER = "wasp.policy.checker";
    
    /**
     * Implementations named by WASP_POLICY_IMPL need a public constructor taking a single Map.
     */
    private static final Class[] DEF_CONSTR_PARMS = {
        Map.class
    };
    
	private static final Permission CAN_GET_POLICY = new AuthPermission("getPolicy");
	private static final Permission CAN_SET_POLICY = new AuthPermission("setPolicy");

	/**
	 * Singleton object pointing to the instance of UpdateablePolicy.
	 */
    private static volatile UpdateablePolicy CURRENT_POLICY = null;
   
	/**
	 * Any checker value other than "java" or "wasp" leaves NO_CHECKER, so getUpdateablePolicy()
	 * runs no permission check.
	 */
	private static final int NO_CHECKER = 0;
	private static final int JAVA_CHECKER = 1;
	private static final int WASP_CHECKER = 2;

	/**
	 * Checker type as defined by init parameter {@link #WASP_POLICY_CHECKER}.
	 */
	private static int checkerType = NO_CHECKER;		    
    
    /**
     * Create a Policy.
     *
     * @param configurationParameters map of init parameters.
     */
    public UpdateablePolicy(Map configurationParameters) {
		
    }
	
    /**
     * Retrieve the instance of currently used Policy.
     * If the singleton is not initialized and the {@link #WASP_POLICY_CHECKER}
     * system property is set, a new one is created with configuration from
     * the system properties. If permissions are invalid, then
	 * AccessControlException is raised.
     */
    public static UpdateablePolicy getUpdateablePolicy() {
		// Without the WASP_POLICY_CHECKER system property nothing is created and null is returned.
		if (CURRENT_POLICY == null) {
		  synchronized (UpdateablePolicy.class) {
        	try {
        	if (CURRENT_POLICY == null && System.getProperty(UpdateablePolicy.WASP_POLICY_CHECKER) != null) {
				initSingleton(System.getProperties());				
        	}
        	} catch (Exception ex) {
        		// The SecurityException from initSingleton() is wrapped here, so callers see an
        		// unchecked wrapper.
        		throw new RuntimeWrappedException("Unable to initialize Updateable Policy!",ex);
        	}
		  }
        }
        // The check runs after lazy initialization, so the checker it sets applies to this call too.
        if (checkerType == JAVA_CHECKER) {
			AccessController.checkPermission(CAN_GET_POLICY);
        } else if (checkerType == WASP_CHECKER) {
        	// Only WASP received credentials count. They are cast to Credentials to get the
        	// subject, and with none present a null subject is checked.
        	Current current = Current.getInstance();
        	ReceivedCredentials creds = current.getReceivedCredentials();
			WASPAccessController contr = WASPAccessController.getInstance();        
			if(creds != null) {
				contr.checkPermission(((Credentials) creds).getSubject(),CAN_GET_POLICY);
			} else {
				contr.checkPermission(null,CAN_GET_POLICY);
			}
        }
        
        return CURRENT_POLICY;
    }

    /**
     * Initializator of singleton UpdateablePolicy based on configuration from the Map parameter.
     * Type of instantiated Policy is defined by {@link #WASP_POLICY_IMPL} of configurationParameters map.
     *
     * @exception SecurityException if singleton is already initialized.
     */
	public static final synchronized UpdateablePolicy initSingleton(Map configurationParameters)
	            throws SecurityException {
              
		if (CURRENT_POLICY != null) {
            throw new SecurityException("Singleton of WASPAccessController is already initialized!");
	  	}
	  	
	  	
	  	// checkerType is set before the implementation is loaded, so it stays changed even if
	  	// loading fails below.
	  	Object checkerStr = configurationParameters.get(WASP_POLICY_CHECKER);
	  	if(checkerStr != null) {
	  		if(checkerStr.equals("java")) {
	  			checkerType = JAVA_CHECKER;	  			
	  		} else if(checkerStr.equals("wasp")) {
	  			checkerType = WASP_CHECKER;	  			
	  		}
	  	}
        try {
            String implClass = (String)configurationParameters.get(WASP_POLICY_IMPL);
            if (implClass == null) {
                throw new Exception("Unable to get updateatable policy implementation class out of "+WASP_POLICY_IMPL+" init parameter.");
            }
            // The class is loaded and initialized through Config.getImplClassLoader(), not the
            // caller's loader.
            Class impl = Class.forName(implClass, true, Config.getImplClassLoader());
            Constructor constr = impl.getConstructor(DEF_CONSTR_PARMS);

            Object obj = constr.newInstance(new Object[]{configurationParameters});
            
            // Assigned only after the constructor returns, so a failed construction leaves the
            // singleton null and a later call may retry.
            CURRENT_POLICY=(UpdateablePolicy)obj;
            return CURRENT_POLICY;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a missing WASP_POLICY_IMPL, surfaces as a SecurityException
            // carrying only the root cause's class name and message.
            throw new SecurityException("Unable to instantiate updateable policy,\n Root cause:"+e.getClass().getName()+", " + e.getMessage());
        }	   
	}
    
    /**
     * Refreshes the policy.
     * It can be called also by application.
     */
    public abstract void refresh();
	
	/**
	 * Returns static rights for a code source.
	 */
    public abstract PermissionCollection getPermissions(Subject subject,CodeSource codeSource);
        
	/**
	 * Add permissions for specific code source and principal.
	 * @param codeSource
	 * @param principal
	 * @param newPerms PermissionCollection.
	 */
	public abstract void addPermissions(CodeSource codeSource, Principal principal, PermissionCollection newPerms)
				 throws AccessControlException;
	
	/**
	 * Add a permission for specific code source and principal.
	 * @param codeSource
	 * @param principal
	 * @param newPermission added permission.
	 */
	public abstract boolean addPermission(CodeSource codeSource, Principal principal, Permission newPermission)
				 throws AccessControlException;

	/**
	 * Remove permissions for specific code source.
	 * **/
	public abstract boolean removePermission(CodeSource codeSource, Principal principal, Permission perm)
				 throws AccessControlException;

	/**
	 * Get permissions for specific prrincipal and code source. Without roles.
	 * @param codeSource
	 * @param principal
	 * @return PermissionCollection
	 */
	public abstract PermissionCollection getPrincipalPermissions(CodeSource codeSource,
										Principal principal) throws AccessControlException;

	/**
	 * Get permissions for specific prrincipal and code source.
	 * @param codeSource
	 * @param principal
	 * @param includeInheritedFromRoles if true, than roles are considered during retrieving permissions.
	 * @return PermissionCollection
	 */
	public abstract PermissionCollection getPrincipalPermissions(CodeSource codeSource,
										Principal principal,
										boolean includeInheritedFromRoles) throws AccessControlException;

	/**
	 * Get all principals.
	 */
	public abstract PrincipalEntries getPrincipalEntries() throws AccessControlException;

	/**
	 * Get all principals which has permission p.
	 */
	public abstract PrincipalEntries getPrincipalEntries(Permission p) throws AccessControlException;

	public abstract Iterator getRoleNames();
	
	/**
	* Create role and add some permissions to it.
	* Implementation should add new role to its roles map.
	* If null is passed instead of perm, factory should only create the role.
	* @return false if a role already exists for the specified principalName.
	* @throws AccessControlException if factory can not create role.
	*/
	public abstract boolean addPermissionToRole(final String roleName, final Permission p)
				 throws AccessControlException;

	/**
	 * Creates empty role, see {@link #addPermissionToRole}
	 */
	public boolean createRole(String roleName) throws AccessControlException {
		// A null permission asks the implementation to create the role without permissions.
		return addPermissionToRole(roleName,null);
	}
	
	/** 
	 * Remove permission for role <code>roleName</code>.
	 * Makes sense if you call it for just one exceptional
	 * permission.
	 * @return true if a role exists for specified
	 * role name and was removed.
	 */ 
	public abstract boolean removePermissionFromRole(final String roleName,
										 final Permission p)
									throws AccessControlException;

	/** 
	 * Remove role <code>roleName</code>.
	 * @return true if a role extists for the specified role
	 * name and was removed.
	 */
	 
	public boolean deleteRole(final String roleName)  throws AccessControlException{
		// A null permission asks the implementation to remove the whole role.
		return removePermissionFromRole(roleName,null);
	}

    /**
     * Retrieve static permissions for specific role. It is unmodifiable.
     * @param role role name
	 */
    public abstract PermissionCollection getRolePermissions(String role)
				 throws AccessControlException;

	/**
	 * Returns true if the policy is updateable.
	 */ 
    public abstract boolean isUpdatable();

	/**
	 * Is preferred policy updating modifications?
	 * works only if isUpdatable() is true.
	 */
	public abstract boolean isRoleManager();

	public void destroy() {
	}
	
	/**
	 * Sets the current UpdateablePolicy.
	 * Requires the setPolicy AuthPermission.
	 */
	public static void setUpdateablePolicy(UpdateablePolicy singleton) {
		// Always checked through the Java AccessController, whatever checkerType is. A null
		// argument clears the singleton, so the next getUpdateablePolicy() may initialize it
		// again.
		AccessController.checkPermission(CAN_SET_POLICY);
		CURRENT_POLICY = singleton;
	}
	
}
