/*
 * STAND-IN: the UDDI registry's save_userAccount request, holding the account to save.
 */
package org.ixretia.uddi.account.struct;

public class Save_userAccount {
    private UserAccount userAccount;

    public Save_userAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }
}
