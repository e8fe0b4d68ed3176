package com.ixretia.uddi.security.jaas;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.uddi.security.jaas.AuthTokenCallback;
import org.ixretia.uddi.security.token.TokenFactory;

/**
 * Java Authentication and Authorization Service (JAAS) authotoken login module.
 * Use token to authenticate user.
 */
public class AuthTokenLoginModule implements LoginModule {

	private static Category log = Category.getCategory("security." + AuthTokenLoginModule.class.getName());

    private CallbackHandler handler;
    private Subject subject;

    private boolean succeeded;
    private boolean commitSucceeded;

    // TokenFactory used for authentication
    private static TokenFactory tokenFactory = null;

    // configured authentication
    private WASPPrincipal principal;
    
    // configured login module parameters
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                                Map sharedState, Map options) {
        this.handler = callbackHandler;
        this.subject = subject;
                            
        // get token factory instance used to authenticate user
        try {
            if (tokenFactory == null) {
                // The factory is loaded through the context class loader and shared statically by
                // every instance, so only the first initialize loads it.
                Class clazz = Thread.currentThread().getContextClassLoader().loadClass("com.ixretia.uddi.security.token.TokenFactory");
                tokenFactory = (TokenFactory) clazz.newInstance();
            }
        }
        catch (Exception e) {
            // The LoginContext reports the thrown exception as a LoginException.
            log.error("Initialization failed", e);
            throw new RuntimeWrappedException("Initialization failed", e);
        }
    }

    // authenticate token
    public boolean login() throws LoginException {
        // Cleared first so that a failed attempt never leaves an earlier success in place for
        // commit.
        succeeded = false;

        String loginName = null;
        String authToken = null;
        
        try {
        
            Callback[] callbacks = new Callback[1];

            // configure callback
            callbacks[0] = new AuthTokenCallback();

            // use callback handler to obtain credentials
            handler.handle(callbacks);
           
            // get credentials from callback
            authToken = ((AuthTokenCallback) callbacks[0]).getAuthToken();

            // throws SecurityException if authToken is invalid
            loginName = tokenFactory.verifyAuthToken(authToken);
        }
        catch (IOException ioe) {
            // Every handler failure surfaces as a FailedLoginException, so callers only have to
            // deal with LoginException types.
            throw new FailedLoginException("Cannot get information from the callback handler");
        }
        catch (UnsupportedCallbackException uce) {
            throw new FailedLoginException("Configured callback handler does not handle required callback type");
        }
        catch (org.ixretia.uddi.security.SecurityException se) {
            // according to returned error code select apropriate javax.security.auth.login.LoginException
            if ( se.getErrorCode() == 19003 )
                throw new CredentialExpiredException(se.getMessage());
            else
                throw new FailedLoginException(se.getMessage());
        }
        
        // successful, set and return state flag
        principal = new WASPPrincipal(loginName);
        // Only reached when verifyAuthToken returned without throwing, so loginName holds the name
        // it reported for the token.
        succeeded = true;
        return succeeded;
    }

    // update subject with authenticated principal and credentials
    public boolean commit() throws LoginException {
        // check if authentication succeed
        if (!succeeded)
            return false;

        // update subject with the login name
        Set principals = subject.getPrincipals();
        // The contains check avoids adding a principal that is already present when the same
        // subject is committed more than once.
        if (!principals.contains(principal))
            principals.add(principal);

        // note success of authentication
        commitSucceeded = true;

        return true;
    }

    // authentication was unsuccessful (some other login module failed)
    public boolean abort() throws LoginException {
        // check if authentication succeeded
        if (!succeeded)
            return false;

        // check if authentication succeeded and main authentication failed
        if (commitSucceeded)
            logout();
        else {
            // authentication succeeded, but main authentication failed
            succeeded = false;
            // Nothing was added to the subject before commit, so clearing local state is enough
            // here.
            principal = null;
        }

        return true;
    }

    // logout a subject
    public boolean logout() throws LoginException {
        // check if authentication succeed
        if (!succeeded)
            return false;

        // The subject is only touched when commit actually added the principal.
        if (commitSucceeded) {
            // release principals
            Set principals = subject.getPrincipals();
            if (principals.contains(principal))
                principals.remove(principal);
        }

        // Clearing every flag makes a second logout return false instead of removing anything
        // again.
        commitSucceeded = false;
        succeeded = false;
        principal = null;    

        return true;
    }
}//class
