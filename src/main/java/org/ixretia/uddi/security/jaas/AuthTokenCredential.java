/*
 * Wraps one authentication token string as a credential whose equality and hash code depend only
 * on that token, which can be replaced after construction.
 */
package org.ixretia.uddi.security.jaas;

/**
 * Credential suitable for authentication token
 */
public class AuthTokenCredential {
   private String authToken = null;

   public AuthTokenCredential(String authToken) {
      this.authToken = authToken;
   }

   public void setAuthToken(String authToken) {
      this.authToken = authToken;
   }

   public String getAuthToken() {
      return authToken;
   }

   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof AuthTokenCredential)) return false;

      final AuthTokenCredential authTokenCredential = (AuthTokenCredential) obj;

      // Two credentials are equal when both tokens are null or both tokens are equal strings.
      if (authToken != null ? !authToken.equals(authTokenCredential.authToken) : authTokenCredential.authToken != null) return false;

      return true;
   }

   public int hashCode() {
      int result;
      // A null token hashes to 0, which is consistent with equals treating two null tokens as
      // equal.
      result = (authToken != null ? authToken.hashCode() : 0);
      return result;
   }
}
