/*
 * Exception that carries an integer error code alongside its message and optional cause, and puts
 * that code in parentheses in front of the message text.
 */
package org.ixretia.uddi.security;

import org.garnetor.util.WrappedException;

public class SecurityException
   extends WrappedException {

   protected static final String ERROR_PREFIX = "ERROR_";

   protected int errorCode = 0;

   public int getErrorCode () {
      return errorCode;
   }

   public SecurityException (int errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }

   public SecurityException (int errorCode, String message, Throwable nestedException) {
      super(message, nestedException);
      this.errorCode = errorCode;
   }

   /**
    * Shows the error code also in the message
    */
   public String getMessage () {
      // For example, error code 5 with message "denied" yields "(5) denied".
      return new StringBuffer().append("(").append(errorCode).append(") ").append(super.getMessage()).toString();
   }

}
