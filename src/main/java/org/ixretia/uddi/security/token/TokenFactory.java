/*
 * Interface that pairs creating a token for an invoker with verifying a token, and reports
 * failures as SecurityException.
 */
package org.ixretia.uddi.security.token;

/**
 * Generates and verifies authentication tokens.
 */
public interface TokenFactory {
   public String generateAuthToken(String invoker)
      throws org.ixretia.uddi.security.SecurityException;

   public String verifyAuthToken(String authToken)
      throws org.ixretia.uddi.security.SecurityException;
}
