/*
 * STAND-IN: the UDDI registry's account configuration; only the default account that new accounts
 * are cloned from.
 */
package com.ixretia.uddi.account.config;

import org.ixretia.uddi.account.struct.UserAccount;

public class AccountConfiguration {
    public static UserAccount DEFAULT_ACCOUNT = new UserAccount();
}
