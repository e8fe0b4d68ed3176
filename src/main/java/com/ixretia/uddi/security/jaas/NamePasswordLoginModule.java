/*
 * Authenticates a name and password through the account core, reached by reflection, and on
 * success issues an authentication token for that name. initialize resolves the account core
 * instance, its two-argument login method and a token factory into static fields shared by all
 * instances. login gets the name and password from the callback handler, calls the account core
 * login, then builds a principal, a name/password credential and a token credential. commit puts
 * them into the Subject, and abort or logout take them out again. The flags succeeded and
 * commitSucceeded record which of these phases finished.
 */
package com.ixretia.uddi.security.jaas;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.uddi.security.jaas.AuthTokenCredential;
import org.ixretia.uddi.security.token.TokenFactory;

/**
 * Java Authentication and Authorization Service (JAAS) principal/password login module.
 * Logs the user in through the UDDI Registry account core and gets an authentication token.
 */
public class NamePasswordLoginModule implements LoginModule {
    
    private static Category log = Category.getCategory("security." + NamePasswordLoginModule.class.getName());

    /**
     * Supplied by the LoginContext through initialize. login needs a handler that answers both
     * NameCallback and PasswordCallback, or it fails with FailedLoginException.
     */
    private CallbackHandler handler;
    private Subject subject;

    private boolean succeeded;
    private boolean commitSucceeded;

    private NamePasswordCredential namePasswordCred = null;
    private AuthTokenCredential authTokenCred = null;

    /**
     * Shared by every instance; a null value makes the next initialize resolve it again.
     */
    private static Object accountCoreApi = null;
    private static Method accountCoreLoginMethod = null;
    private static TokenFactory tokenFactory = null;

    // authenticated principals
    private WASPPrincipal principal;

    // configured login module parameters
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                                Map sharedState, Map options) {
        this.handler = callbackHandler;
        this.subject = subject;

        try {
            if ((accountCoreApi==null)||(accountCoreLoginMethod==null)) {
                // The class is loaded and initialized through the current thread's context class
                // loader rather than this class's own loader. getApiInstance is static, hence the
                // null target.
                Class accountCoreClass = Class.forName("com.ixretia.uddi.account.AccountCoreApiImpl", true, Thread.currentThread().getContextClassLoader());
                accountCoreApi = accountCoreClass.getMethod("getApiInstance").invoke(null);
                accountCoreLoginMethod = accountCoreClass.getMethod("login", new Class[]{String.class, String.class});
            }

            if (tokenFactory == null) {
                Class clazz = Thread.currentThread().getContextClassLoader().loadClass("com.ixretia.uddi.security.token.TokenFactory");
                tokenFactory = (TokenFactory) clazz.newInstance();
            }
        }
        catch (Exception e) {
            log.error("Initialization failed", e);
            // The LoginContext reports the thrown exception as a LoginException.
            throw new RuntimeWrappedException("Initialization failed", e);
        }
    }

    // authenticate principal/password
    public boolean login() throws LoginException {
        // Cleared first, so a failure anywhere below leaves commit and logout returning false.
        succeeded = false;
        String name = null;
        String password = null;

        try {
            Callback[] callbacks = new Callback[2];

            // Use these callbacks
            callbacks[0] = new NameCallback("Enter name");
            callbacks[1] = new PasswordCallback("Enter password", false);

            // use custom callback handler to obtain login name and password
            handler.handle(callbacks);

            name = ((NameCallback)callbacks[0]).getName();
            password = new String(((PasswordCallback)callbacks[1]).getPassword());

            try {
                // A normal return counts as a successful check of the password; the return value
                // is ignored.
                accountCoreLoginMethod.invoke(accountCoreApi, new Object[]{name, password});
            }
            catch (InvocationTargetException e) {
                // An exception thrown inside the account core login arrives wrapped; its own
                // message is passed on in a plain LoginException.
                throw new LoginException(e.getTargetException().getMessage());
            }
            catch (Exception e) {
                // Other reflective failures, such as access or argument errors, become
                // FailedLoginException.
                throw new FailedLoginException(e.getMessage());
            }
        }
        catch (IOException ioe) {
            throw new FailedLoginException("Cannot get information from the callback handler");
        }
        catch (UnsupportedCallbackException uce) {
            throw new FailedLoginException("Configured callback handler does not handle required callback type");
        }

        // succeeded, set principal
        principal = new WASPPrincipal(name);
        // succeeded, set credentials
        this.namePasswordCred = new NamePasswordCredential(name, password);

        // authentication credential
        try {
            // The token is issued only after the account core accepted the password. If issuing
            // fails, succeeded stays false, so commit adds nothing.
            String authToken = tokenFactory.generateAuthToken(name);
            this.authTokenCred = new AuthTokenCredential(authToken);
        }
        catch (org.ixretia.uddi.security.SecurityException e) {
            throw new FailedLoginException(e.getMessage());
        }

        // successful, set and return state flag
        succeeded = true;
        return succeeded;
    }

    // commit principal and credentials to subject
    public boolean commit() throws LoginException {
        // Returning false tells the LoginContext to ignore this module for the commit phase.
        if (!succeeded)
            return false;

        // set up the principals
        Set principals = subject.getPrincipals();
        if (!principals.contains(principal))
            principals.add(principal);

        // set up the private credentials
        Set creds = subject.getPrivateCredentials();
        // Password and token go to the private credential set, not the public one.
        if (!creds.contains(namePasswordCred))
            creds.add(namePasswordCred);
        if (!creds.contains(authTokenCred))
            creds.add(authTokenCred);

        // note success of commit
        commitSucceeded = true;

        return true;
    }

    // authentication was unsuccessful (some other login module failed)
    public boolean abort() throws LoginException {
        // Nothing to undo when login failed. After a commit, logout removes what commit added to
        // the Subject. Otherwise only this module's own state is cleared, because the Subject was
        // never changed.
        if (!succeeded)
            return false;
        else if (commitSucceeded)
            // authentication succeeded, but main login failed, so logout
            logout();
        else {
            succeeded = false;
            principal = null;
            namePasswordCred = null;
            authTokenCred = null;
        }
        return true;
    }

    // logout principal
    public boolean logout() throws LoginException {
        if (!succeeded)
            return false;

        // The Subject is touched only if commit ran, since login alone never adds to it.
        if (commitSucceeded) {
            Set s = subject.getPrincipals();
            if (s.contains(this.principal))
                s.remove(this.principal);
            Set creds = subject.getPrivateCredentials();
            if (creds.contains(namePasswordCred))
                creds.remove(namePasswordCred);
            if (creds.contains(authTokenCred))
                creds.remove(authTokenCred);
        }


        commitSucceeded = false;
        succeeded = false;
        principal = null;
        namePasswordCred = null;

        return true;
    }
}//class
