/*
 * STAND-IN: the UDDI registry's user account value, with the members the SiteMinder login module
 * calls (clone, setFullName, setLoginName) and the login name the account stand-ins file it under.
 */
package org.ixretia.uddi.account.struct;

public class UserAccount implements Cloneable {
    private String fullName;
    private String loginName;

    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginName() {
        return loginName;
    }
}
