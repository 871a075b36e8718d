/*
 * Wraps a launcher shortcut as an AppDataBean of type 1, copying the shortcut id into className so
 * code that matches entries by class name can treat shortcuts like apps; packageName is never set
 * here.
 */
package com.honeywell.applock.bean;

import com.honeywell.applock.filter.shortcut.ShortcutInfoCompat;

public class ShortcutBean extends AppDataBean{

    ShortcutInfoCompat shortcutInfoCompat = null;

    private boolean shortcutOwner = false;

    private String shortcutId = null;

    private int userId = -1;


    public ShortcutBean(ShortcutInfoCompat info){
        shortcutInfoCompat = info;
        shortcutId = info.getShortcutInfo().getId();
        super.setClassName(shortcutId);
        super.setType(1);
    }

    /**
     * Builds a bean from an id alone; shortcutInfoCompat stays null, so getShortcutInfoCompat
     * returns null for it.
     */
    public ShortcutBean(String id){
        super.setType(1);
        shortcutId = id;
        super.setClassName(id);
    }

    public void setShortcutOwner(boolean shortcutOwner) {
        this.shortcutOwner = shortcutOwner;
    }

    public String getShortcutId(){
        return shortcutId;
    }

    public ShortcutInfoCompat getShortcutInfoCompat(){
        return shortcutInfoCompat;
    }

    public int getUserID(){
        return userId;
    }

    public void setUserId(int id){
        userId = id;
    }

    public boolean isShortcutOwner() {
        return shortcutOwner;
    }
}
