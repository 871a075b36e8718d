/*
 * Stores whether the MDM feature is present as "HAS_MDM_FEATURE" in the private "STATUS"
 * preferences, the same file ApplyUpdateService uses for its upgrade flag.
 */
package com.honeywell.applock.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MdmStatus {
    public static void setHasMdmFeature(Context context, boolean value) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("HAS_MDM_FEATURE", value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }
}
