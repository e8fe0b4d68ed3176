/*
 * Callback that carries an array of group names, which stays null until it is set.
 */
package org.ixretia.uddi.security.jaas;

import javax.security.auth.callback.Callback;

public class GroupsCallback implements Callback {
   private String[] groups = null;

   public void setGroups(String[] groups) {
      this.groups = groups;
   }

   public String[] getGroups() {
      return groups;
   }
}
