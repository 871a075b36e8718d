/*
 * Holds one user's configuration: id, name, password and three lists (auto entries, white-list
 * entries and settings). The fields are protected so AdminUserInfo extends the same data; each
 * setter stores the reference it receives, so later edits to a passed list show through the
 * getter.
 */
package com.honeywell.applock.bean;

import java.util.List;

public class UserConfigurationInfo {

    protected int userId;

    protected String userName;

    protected String password;

    /**
     * Null until setAutoList is called; each list stays null until its setter runs.
     */
    protected List<AppDataBean> autoList;

    protected List<AppDataBean> dbWhiteList;

    protected List<SettingsBean> settingsList;

    public void setAutoList(List<AppDataBean> autoList) {
        this.autoList = autoList;
    }

    public void setDBWhiteList(List<AppDataBean> dbWhiteList) {
        this.dbWhiteList = dbWhiteList;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSettingsList(List<SettingsBean> settingsList) {
        this.settingsList = settingsList;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<AppDataBean> getAutoList() {
        return autoList;
    }

    public List<AppDataBean> getDBWhiteList() {
        return dbWhiteList;
    }

    public String getPassword() {
        return password;
    }

    public List<SettingsBean> getSettingsList() {
        return settingsList;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

}
