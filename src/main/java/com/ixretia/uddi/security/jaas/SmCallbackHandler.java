/*
 * Fills NameCallback and GroupsCallback with a user name and group list fixed at construction. Any
 * other callback type, or either of these two when its stored value is null, raises
 * UnsupportedCallbackException.
 */
package com.ixretia.uddi.security.jaas;

import com.garnetor.debug.Category;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.ixretia.uddi.security.jaas.GroupsCallback;

/**
 * Default CallbackHandler implementation. Returns value objects from outside.
 */
public class SmCallbackHandler implements CallbackHandler {
    private static Category log = Category.getCategory( "com.ixretia.uddi.security.jaas.SiteMinderCallbackHandler");

    // store values obtained from outside
    private String userName;
    private String[] groups;

    /**
     * Both values are stored as passed; either may be null, which only matters when the matching
     * callback is requested.
     */
    public SmCallbackHandler(String userName, String[] groups) {
        this.userName = userName;
        this.groups = groups;
    }

    public void handle( Callback[] callbacks ) throws UnsupportedCallbackException {

        // Callbacks are filled in array order; the first unsupported one throws, leaving earlier
        // callbacks already filled and later ones untouched.
        for( int i = 0 ; i < callbacks.length ; i++ ) {
            if( callbacks[ i ] instanceof NameCallback ) {
                log.debug("NameCallback detected");
                // A missing name is reported as an unsupported callback rather than set to null.
                if (userName != null)
                    ( ( NameCallback ) callbacks[ i ] ).setName ( userName );
                else { // no user name available
                    log.debug( "Not supported callback type detected");
                    throw new UnsupportedCallbackException( callbacks[ i ] );
                }
            } else if( callbacks[ i ] instanceof GroupsCallback ) {
                log.debug("GroupsCallback detected");
                // Same rule for groups: a null array is refused rather than passed on.
                if (groups != null)
                    ( ( GroupsCallback ) callbacks[ i ] ).setGroups ( groups );
                else { // no groups available
                    log.debug( "Not supported callback type detected");
                    throw new UnsupportedCallbackException( callbacks[ i ] );
                }
                } else // SM callback handler does not support other callbacks
                    throw new UnsupportedCallbackException( callbacks[ i ] );
        }
    }
}
