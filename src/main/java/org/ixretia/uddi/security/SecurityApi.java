package org.ixretia.uddi.security;

/**
 * This is low level security callback interface
 * for getting current user's subject.
 */
public interface SecurityApi {

   /**
    * Every method reports failure by throwing SecurityException, which carries a numeric error
    * code.
    */
   public javax.security.auth.Subject getSubject(String authToken)
      throws SecurityException;

   public String getInvoker(String authToken)
      throws SecurityException;

   public String checkInvoker(String authToken)
      throws SecurityException;

// AUTHENT TOKENS
   public void discardAuthToken(String authToken)
      throws SecurityException;

   public String generateAuthToken(String invoker)
      throws SecurityException;
}
