/*
 * STAND-IN: the UDDI registry's account API; save_userAccount keeps the account, under its login
 * name, where AccountCoreApiImpl.getUserAccount finds it again.
 */
package com.ixretia.uddi.account;

import org.ixretia.uddi.account.struct.Save_userAccount;
import org.ixretia.uddi.account.struct.UserAccount;

public class AccountApiImplCore {
    private static AccountApiImplCore instance = new AccountApiImplCore();

    public static AccountApiImplCore getApiInstance() {
        return instance;
    }

    public void save_userAccount(Save_userAccount save) {
        UserAccount account = save.getUserAccount();
        AccountCoreApiImpl.accounts.put(account.getLoginName(), account);
    }
}
