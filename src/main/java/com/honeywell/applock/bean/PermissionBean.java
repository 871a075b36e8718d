package com.honeywell.applock.bean;

import android.content.Context;

import com.honeywell.applock.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionBean {

    /**
     * A numeric id from 1 to 6, set by buildPermissionList. The label text is kept separately in
     * typeName.
     */
    private int permissionType;

    private String typeName;

    /**
     * Builds the permission rows in the fixed order of types 1 to 6. Types 1 to 4 are added only
     * when isAdminMode is false, so admin mode lists just types 5 and 6.
     */
    public static List<PermissionBean> buildPermissionList(Context context, boolean isAdminMode) {
        String pms1 = context.getString(R.string.permission_whitelist);
        String pms2 = context.getString(R.string.permission_autorun);
        String pms3 = context.getString(R.string.permission_settings);
        String pms4 = context.getString(R.string.permission_deluser);
        String pms5 = context.getString(R.string.permission_resetpassword);
        String pms6 = context.getString(R.string.show_qr_code);
        List<PermissionBean> permissions = new ArrayList<>();
        PermissionBean permissionBean1 = new PermissionBean();
        permissionBean1.setPermissionType(1);
        permissionBean1.setTypeName(pms1);
        PermissionBean permissionBean2 = new PermissionBean();
        permissionBean2.setPermissionType(2);
        permissionBean2.setTypeName(pms2);
        PermissionBean permissionBean3 = new PermissionBean();
        permissionBean3.setPermissionType(3);
        permissionBean3.setTypeName(pms3);
        PermissionBean permissionBean4 = new PermissionBean();
        permissionBean4.setPermissionType(4);
        permissionBean4.setTypeName(pms4);
        PermissionBean permissionBean5 = new PermissionBean();
        permissionBean5.setPermissionType(5);
        permissionBean5.setTypeName(pms5);
        PermissionBean permissionBean6 = new PermissionBean();
        permissionBean6.setPermissionType(6);
        permissionBean6.setTypeName(pms6);
        // In non-admin mode, positions 0-3 hold types 1-4 and positions 4-5 hold types 5-6. In
        // admin mode, positions 0-1 hold types 5-6.
        if(!isAdminMode) {
            permissions.add(permissionBean1);
            permissions.add(permissionBean2);
            permissions.add(permissionBean3);
            permissions.add(permissionBean4);
        }
        permissions.add(permissionBean5);
        permissions.add(permissionBean6);
        return permissions;
    }

    public void setPermissionType(int type) {
        permissionType = type;
    }

    public void setTypeName(String name) {
        typeName = name;
    }

    public int getPermissionType() {
        return permissionType;
    }

    public String getTypeName() {
        return typeName;
    }
}
