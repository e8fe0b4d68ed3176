/*
 * STAND-IN: the UDDI registry's account core. login checks the password against the "password"
 * property of the user in the protected store's user store; getUserAccount finds the accounts
 * that AccountApiImplCore saved.
 */
package com.ixretia.uddi.account;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.pstore.PStore;
import org.ixretia.uddi.account.struct.UserAccount;

public class AccountCoreApiImpl {
    static Map accounts = Collections.synchronizedMap(new HashMap());

    private static AccountCoreApiImpl instance = new AccountCoreApiImpl();

    public static AccountCoreApiImpl getApiInstance() {
        return instance;
    }

    public void login(String loginName, String password) throws Exception {
        Object stored = PStore.getInstance(null).getUserStore().getUserProperty(loginName, "password");
        if (stored == null || !stored.equals(password))
            throw new Exception("Wrong login name or password");
    }

    public UserAccount getUserAccount(String loginName) throws Exception {
        UserAccount account = (UserAccount) accounts.get(loginName);
        if (account == null)
            throw new Exception("No user account " + loginName);
        return account;
    }
}
