/*
 * Holds a pick-up point account as a mutable pair of a selection flag and a login name;
 * AuthBGZT.bindDevice reads only the login name.
 */
package com.calveria.originalscanner.model;

/**
 * 驿站账号: loginName is the pick-up point code.
 */
public class ExpressWebSite {

    private boolean checked;
    private String loginName;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
