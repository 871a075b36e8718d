/*
 * Extends UserConfigurationInfo with three more values: an auto-login user name and the
 * logoutVerify and mtpEnable flags, each held by a plain setter and getter pair.
 */
package com.honeywell.applock.bean;

public class AdminUserInfo extends UserConfigurationInfo{
    /**
     * Null until setAutoLoginUser is called.
     */
    private String autoLoginUser;
    private boolean logoutVerify;
    private boolean mtpEnable;

    public void setAutoLoginUser(String autoLoginUser) {
        this.autoLoginUser = autoLoginUser;
    }

    public String getAutoLoginUser(){
        return this.autoLoginUser;
    }

    public void setLogoutVerify(boolean verify){
        this.logoutVerify = verify;
    }
    public void setMtpEnable(boolean enable){
        this.mtpEnable = enable;
    }

    public boolean isLogoutVerify(){
        return logoutVerify;
    }

    public boolean isMtpEnable() {
        return mtpEnable;
    }
}
