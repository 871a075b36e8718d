/*
 * Holds one settings entry: a numeric id, a name key that SettingsAdapter turns into a label, and
 * a checked flag that starts false. The id is set only by the two-argument constructor.
 */
package com.honeywell.applock.bean;

public class SettingsBean {

    private int id;

    private String name;

    private boolean checked;

    public SettingsBean(){}

    public SettingsBean(int id, String name){
        this.id = id;
        this.name = name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }
}
