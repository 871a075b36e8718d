/*
 * Read-only user record of id, name and password; this class itself never assigns the fields.
 */
package com.honeywell.applock.bean;

public class UserInfo {
    private int userId;
    private String userName;
    private String password;

    public String getPassword() {
         return password;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
