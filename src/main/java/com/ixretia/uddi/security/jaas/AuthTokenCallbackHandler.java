package com.ixretia.uddi.security.jaas;

import com.garnetor.debug.Category;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.ixretia.uddi.security.jaas.AuthTokenCallback;

/**
 * Callback handler for authentication token as a credential
 * during the authentication in application server's web space.
 */
public class AuthTokenCallbackHandler implements CallbackHandler {

    /**
     * Logs under the "security." prefix followed by this class's name, so security logging can be
     * configured as one group.
     */
    private static Category log = Category.getCategory("security." + AuthTokenCallbackHandler.class.getName());

    // AuthTokenCallbackHandler instance stores value obtained from outside.
    private String authToken;

    public AuthTokenCallbackHandler(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Any callback other than AuthTokenCallback fails the whole call, even when earlier callbacks
     * in the array were already filled in.
     */
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Does only AuthTokenCallback
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof AuthTokenCallback) {  // AuthTokenCallback only
                // It's called from AuthTokenLoginModule - set authToken from webapp to this module
                AuthTokenCallback call = (AuthTokenCallback)callbacks[i];
                // The stored token is passed on unchanged, including null; checking it is left to
                // the login module.
                call.setAuthToken(this.authToken);
            } else  // Auth token callback handler does not support other callback
                throw new UnsupportedCallbackException(callbacks[i]);
        }
    }
}
