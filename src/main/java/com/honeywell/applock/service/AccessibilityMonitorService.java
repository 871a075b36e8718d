/*
 * Watches window state changes while the login status is 0 and force-stops certain packages after
 * a short delay. Managed provisioning is always stopped. One configuration tool is stopped when
 * the current account's white list lacks a specific launcher activity and DeviceCapability reports
 * no support. The white list and account are static, so they are loaded only when
 * setCurrentAccount is called; until then the list is empty and isAllowedActivity returns false.
 */
package com.honeywell.applock.service;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import app.device.compat.DeviceCapability;

import com.honeywell.applock.LauncherAppication;
import com.honeywell.applock.R;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AccessibilityMonitorService extends AccessibilityService {
    /**
     * Shared by all instances and replaced wholesale by setCurrentAccount rather than edited in
     * place.
     */
    private static List<AppDataBean> whiteListApps = new ArrayList<>();
    private static String currentAccount = "";

    @Override
    protected void onServiceConnected() {
    }

    /**
     * Linear scan that needs both package and class to match exactly; a matching package with a
     * different class does not count.
     */
    private boolean isAllowedActivity(String packageName, String className) {
        for (AppDataBean item : whiteListApps) {
            if (item.getPackageName().equals(packageName) && item.getClassName().equals(className)) {
                return true;
            }
        }

        return false;
    }

    public static void setCurrentAccount(Context context, String account) {
        // Cleared first so that an empty or "admin" account leaves an empty list, which makes
        // every isAllowedActivity check fail.
        whiteListApps.clear();
        currentAccount = account;
        // The account must not be null, since equals is called on it.
        if (!currentAccount.equals("") && !currentAccount.equals("admin")) {
            whiteListApps = AppDatabase.getInstance(context).getWhitelistAppsForUser(currentAccount);
        }
    }

    public void killAppDelayed(final Context context, final String packageName) {
        // The kill runs 500 ms later on the application's main handler, not inside the event
        // callback.
        LauncherAppication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityManager am =
                            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // forceStopPackage is a hidden API, so it is called through reflection.
                    Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
                    Method forceStopPackage =
                            activityManagerClass.getMethod("forceStopPackage", String.class);
                    forceStopPackage.invoke(am, packageName);
                    AppLockManager appLockManager = new AppLockManager(AccessibilityMonitorService.this);
                    // After the force stop, the package's recent tasks are also cleared; a failure
                    // in either step, such as the hidden method being absent, is caught and only
                    // logged.
                    appLockManager.clearRecentTasksByPackage(packageName);
                } catch (Exception e) {
                    AppLockManager.logDebug("ApplockMonitorService", "exception--stopAppByKill packageName:" + packageName + ", e:" + e);
                }
            }
        }, 500);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are ignored entirely unless the login status is exactly 0.
        if (AdminSettings.getLoginStatus(this) != 0) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A null package name becomes "" so the equals checks below never throw.
            String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
            if(packageName.equals("com.android.managedprovisioning")) {
                killAppDelayed(getApplicationContext(), packageName);
                return;
            }

            if (packageName.equals("com.honeywell.tools.ezconfig")) {
                // Example: if the account's white list holds ezmenu's ToolsLaunchActivity,
                // ezconfig windows are left alone; otherwise ezconfig is killed with a toast,
                // unless DeviceCapability.isSupported() returns true.
                if(!isAllowedActivity("com.honeywell.tools.ezmenu", "com.honeywell.tools.ezmenu.ToolsLaunchActivity")) {
                    if(!DeviceCapability.isSupported()) {
                        killAppDelayed(getApplicationContext(), packageName);
                        ToastUtil.show(getString(R.string.no_app_permission));
                    }
                }
            }
        }

    }

    @Override
    public void onInterrupt() {

    }
}
