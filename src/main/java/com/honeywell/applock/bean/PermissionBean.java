/*
 * Describes one permission entry as a numeric type plus a display label, and builds the list of
 * entries offered to a user. buildPermissionList creates six entries with types 1 to 6 and labels
 * from string resources, then adds them in type order, leaving out the first four in admin mode.
 */
package com.honeywell.applock.bean;

import android.content.Context;

import com.honeywell.applock.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionBean {

    /**
     * Set by buildPermissionList to a value from 1 to 6; the label is kept separately in typeName,
     * so code can compare types without reading text.
     */
    private int permissionType;

    private String typeName;

    public static List<PermissionBean> buildPermissionList(Context context, boolean isAdminMode) {
        String whitelistLabel = context.getString(R.string.permission_whitelist);
        String autorunLabel = context.getString(R.string.permission_autorun);
        String settingsLabel = context.getString(R.string.permission_settings);
        String deleteUserLabel = context.getString(R.string.permission_deluser);
        String resetPasswordLabel = context.getString(R.string.permission_resetpassword);
        String qrCodeLabel = context.getString(R.string.show_qr_code);
        List<PermissionBean> permissions = new ArrayList<>();
        PermissionBean whitelist = new PermissionBean();
        whitelist.setPermissionType(1);
        whitelist.setTypeName(whitelistLabel);
        PermissionBean autorun = new PermissionBean();
        autorun.setPermissionType(2);
        autorun.setTypeName(autorunLabel);
        PermissionBean settings = new PermissionBean();
        settings.setPermissionType(3);
        settings.setTypeName(settingsLabel);
        PermissionBean deleteUser = new PermissionBean();
        deleteUser.setPermissionType(4);
        deleteUser.setTypeName(deleteUserLabel);
        PermissionBean resetPassword = new PermissionBean();
        resetPassword.setPermissionType(5);
        resetPassword.setTypeName(resetPasswordLabel);
        PermissionBean showQrCode = new PermissionBean();
        showQrCode.setPermissionType(6);
        showQrCode.setTypeName(qrCodeLabel);
        // Example: isAdminMode true yields two entries, types 5 and 6 in that order; false yields
        // all six, types 1 to 6.
        if(!isAdminMode) {
            permissions.add(whitelist);
            permissions.add(autorun);
            permissions.add(settings);
            permissions.add(deleteUser);
        }
        permissions.add(resetPassword);
        permissions.add(showQrCode);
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
