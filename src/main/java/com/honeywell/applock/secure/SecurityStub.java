/*
 * Provides a static access check that returns false for every package and activity.
 */
package com.honeywell.applock.secure;

import android.content.Context;

import com.honeywell.applock.core.SecurityBase;

public class SecurityStub extends SecurityBase {
    public static boolean checkAccess(Context context, String packagename, String activity) {
        return false;
    }
}
