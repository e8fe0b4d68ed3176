package org.ixretia.uddi.security.jaas;

import javax.security.auth.callback.Callback;

/**
 * Callback through which a login module asks its handler for an authentication token.
 */
public class AuthTokenCallback implements Callback {
   private String authToken = null;

   public void setAuthToken(String authToken) {
      this.authToken = authToken;
   }

   public String getAuthToken() {
      // Null until the handler sets a token.
      return authToken;
   }
}
