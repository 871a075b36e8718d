/*
 * Describes one selectable entry by class name, package name, display name, id and kind, plus a
 * checked flag, and implements Serializable so it can be serialized. The adapters match entries by
 * className and packageName, not by object identity.
 */
package com.honeywell.applock.bean;

import java.io.Serializable;

public class AppDataBean implements Serializable {

    /**
     * For shortcuts (type 1) this holds the shortcut id, and packageName is not used.
     */
    private String className;

    private String packageName;

    private String appName;

    private boolean checked;

    private int appId;

    private int type = 0; //0: App, 1:shortcut

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }
}
