/*
 * Process-wide switch UpdateAppReceiver reads before showing progress notifications.
 */
package com.honeywell.updateapputils.util;

public class AppUpdateConfig {
    public static boolean notifyEnabled = true;
}
