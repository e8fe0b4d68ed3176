package com.ixretia.uddi.security.jaas;

import com.garnetor.debug.Category;
import com.ixretia.uddi.security.struct.Group;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.jaas.SmLoginParamsCredential;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.uddi.security.jaas.GroupsCallback;

/**
 * SMLoginModule.
 */
public class SmLoginModule implements LoginModule {

    private static Category log = Category.getCategory("com.ixretia.uddi.security.jaas.SmLoginModule");

    // CallbackHandler defined in login configuration file
    private CallbackHandler callbackHandler;

    // authentication related objects  
    private boolean succeeded = false;

    private Subject subject = null;

    private WASPPrincipal principal = null;

    private boolean commitSucceeded = false;

    private SmLoginParamsCredential cred = null;
    /**
     * Group principals build up here during login and are added to the subject on commit.
     */
    private Set groupPrincipals = new HashSet();

    private static Object accountApi = null;
    private static Method accountSaveAccountMethod = null;
    private static Object defaultAccount = null;

    private static Object accountCoreApi = null;
    private static Method accountCoreGetUserAccountMethod = null;
    private static Method userAccountCloneMethod = null;
    private static Method userAccountSetFullNameMethod = null;
    private static Method userAccountSetLoginNameMethod = null;
    private static Constructor saveUserAccountConstructor =  null;

    /**
     * Initialize the LoginModule. This method is called by the LoginContext.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options) {
        // the common initialize method is called by the pluggable
        // authentication (JAAS) framework.

        this.subject = subject;
        this.callbackHandler = callbackHandler;

        synchronized (SmLoginModule.class) {
            try{
                // The reflective handles are resolved once and shared statically; they are resolved
                // again only if one of the checked fields is still null, the last one set among them.
                if ((accountApi==null)||(accountSaveAccountMethod==null)||
                    (userAccountCloneMethod==null)||(saveUserAccountConstructor==null)) {
                    Class accountApiClass = Class.forName("com.ixretia.uddi.account.AccountApiImplCore", true, Thread.currentThread().getContextClassLoader());
                    accountApi = accountApiClass.getMethod("getApiInstance").invoke(null);
                    // The Save_userAccount parameter type must also be loaded through the context
                    // loader so that it matches the method's signature.
                    accountSaveAccountMethod = accountApiClass.getMethod("save_userAccount", new Class[]{Class.forName("org.ixretia.uddi.account.struct.Save_userAccount", true, Thread.currentThread().getContextClassLoader())});

                    Class userAccountClass = Class.forName("org.ixretia.uddi.account.struct.UserAccount", true, Thread.currentThread().getContextClassLoader());
                    userAccountCloneMethod = userAccountClass.getMethod("clone");
                    userAccountSetFullNameMethod = userAccountClass.getMethod("setFullName", new Class[]{String.class});
                    userAccountSetLoginNameMethod = userAccountClass.getMethod("setLoginName", new Class[]{String.class});

                    Class accountCoreClass = Class.forName("com.ixretia.uddi.account.AccountCoreApiImpl", true, Thread.currentThread().getContextClassLoader());
                    accountCoreApi = accountCoreClass.getMethod("getApiInstance").invoke(null);
                    accountCoreGetUserAccountMethod = accountCoreClass.getMethod("getUserAccount", new Class[]{String.class});

                    Class saveUserAccountClass = Class.forName("org.ixretia.uddi.account.struct.Save_userAccount", true, Thread.currentThread().getContextClassLoader());
                    // The Save_userAccount constructor takes the UserAccount built in login.
                    saveUserAccountConstructor = saveUserAccountClass.getConstructor(new Class[]{userAccountClass});
                }
            }
            catch (Exception e) {
                log.error("Initialization failed", e);
                // The LoginContext reports the thrown exception as a LoginException.
                throw new RuntimeWrappedException("Initialization failed", e);
            }
        }
    }

    /**
     * SM LoginModule implementation of login() method.
     */
    public boolean login() throws LoginException {
        // called when the LoginContext invokes the login() method of
        // the modules.

        String loginName = null;
        String [] groups = null;

        // calling user callback handler to set needed informations to this login module
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("Enter name");
        callbacks[1] = new GroupsCallback();
        try {

            // trying to obtain login name and and groups from user callback handler
            callbackHandler.handle(callbacks);
        }
        catch (IOException e) {
                // Callback problems are passed on as a plain LoginException, not a
                // FailedLoginException.
                log.error("", e);
                throw new LoginException(e.getMessage());
        }
        catch (UnsupportedCallbackException e) {
                log.error("", e);
                throw new LoginException(e.getMessage());
        }
        loginName = ((NameCallback)callbacks[0]).getName();
        // Both casts are safe because the array was built above with exactly these two types.
        groups = ((GroupsCallback)callbacks[1]).getGroups();

        if (loginName != null) {

           try {

                // DEFAULT_ACCOUNT is read lazily on the first login and cached for every instance.
                if (defaultAccount == null) {
                    Class accountConfigurationClass = Class.forName("com.ixretia.uddi.account.config.AccountConfiguration", true, Thread.currentThread().getContextClassLoader());
                    Field field = accountConfigurationClass.getField("DEFAULT_ACCOUNT");
                    defaultAccount = field.get(null);
                }

                try {
                    // The result is unused; an exception is what signals that no account exists
                    // for loginName.
                    accountCoreGetUserAccountMethod.invoke(accountCoreApi, new Object[]{loginName});
                }
                catch (InvocationTargetException e) {
                    // user account doesn't exists - save new one
                    Object account = userAccountCloneMethod.invoke(defaultAccount);
                    // loginName is used for both the full name and the login name of the new
                    // account.
                    userAccountSetFullNameMethod.invoke(account, new Object[]{loginName});
                    userAccountSetLoginNameMethod.invoke(account, new Object[]{loginName});
                    Object saveUserAccount = saveUserAccountConstructor.newInstance(new Object[]{account});
                    accountSaveAccountMethod.invoke(accountApi, new Object[]{saveUserAccount});
                }
            }
            catch (InvocationTargetException e) {
                // Errors from the clone or save calls surface here with the target's message.
                throw new LoginException(e.getTargetException().getMessage());
            }
            catch (Exception e) {
                throw new FailedLoginException(e.getMessage());
            }

            // successful, set and return state flag
            principal = new WASPPrincipal(loginName);
            cred = new SmLoginParamsCredential(loginName, groups);

            // groups is assumed to be non-null here; SmCallbackHandler throws rather than leave it
            // unset.
            for (int i = 0; i < groups.length; i++) {

                Group groupPrincipal = null;
                try{
                    // Each group name becomes a Group principal; a construction failure aborts the
                    // whole login.
                    groupPrincipal = new Group(groups[i], "", "", Boolean.FALSE, Boolean.TRUE);
                }
                catch(Exception e) {
                    throw new LoginException("Invalid login parameters, login fails" + " (" + e.getMessage() + ")");
                }
                groupPrincipals.add(groupPrincipal);
            }

            succeeded = true;
            return succeeded;

        }// if user name != null

        // no login name obtained
        throw new LoginException("Unable to get siteminder parameters, login fails");
    }//login

    public boolean commit() throws LoginException {
        // check if authentication succeeded
        if (!succeeded )
            return false;
        // update subject with the login name and groups
        Set principals = subject.getPrincipals();
        if (!principals.contains(principal))
            principals.add(principal);
        // Group principals are added with no contains check; being a set, it ignores duplicates.
        principals.addAll(groupPrincipals);
        // update subject with the siteminder credentials in public namespace
        // (default is private)
        Set creds = subject.getPublicCredentials();
        if (!creds.contains(cred))
            creds.add(cred);
        // note success of authentication
        commitSucceeded = true;

        return true;
    }

    public boolean abort() throws LoginException {
        // check if authentication succeeded
        if (!succeeded)
            return false;
        // check if authentication succeeded and main authentication failed
        else if (commitSucceeded) {
                // authentication succeeded, but main authentication failed
                // so remove credentials and principals
                logout();
        } else {
            // authentication succeeded, but main authentication failed
            // unset all credentials and principals
            succeeded = false;
            principal = null;
            cred = null;
            // A fresh set, so the next login on this instance can collect its groups again.
            groupPrincipals = new HashSet();
        }
        return true;
    }

    public boolean logout() throws LoginException {
        // check if authentication succeeded
        if (!succeeded)
            return false;      
        if (commitSucceeded) {
        // release principals
            Set principals = subject.getPrincipals();
            if (principals.contains(principal))
                principals.remove(principal);
            principals.removeAll(groupPrincipals);
         
            // release public credentials
            Set creds = subject.getPublicCredentials();
            if (creds.contains(cred))
                creds.remove(cred);
        }

        commitSucceeded = false;
        succeeded = false;
        principal = null;
        // A fresh set, so the next login on this instance can collect its groups again.
        groupPrincipals = new HashSet();
        cred = null;

        return true;
    }
}
