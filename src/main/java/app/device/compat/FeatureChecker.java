/*
 * Process-wide front for device-dependent operations. getInstance builds one object for the
 * application context, and the constructor picks the DeviceCapability subclass by API level once
 * and injects the context into it before anyone can call through. Task, USB and launcher calls are
 * plain forwards to that helper, while the telephony and SIM checks query PackageManager and
 * TelephonyManager directly. All the open*Settings methods share openSettings, which launches a
 * Settings action from a non-activity context.
 */
package app.device.compat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.honeywell.applock.util.AppLockManager;

/**
 * Holds the device helper for the running API level (PieDeviceHelper from API 28, else
 * LegacyDeviceHelper) and hands tasks, USB function and launcher calls on to it; answers the
 * telephony feature questions and opens the settings screens of the user's quick settings.
 */
public class FeatureChecker {
    private static final String TAG = FeatureChecker.class.getSimpleName();

    /**
     * Cached instance; it is read and replaced only inside the synchronized getInstance.
     */
    private static FeatureChecker instance;

    private final Context context;
    private final DeviceCapability deviceCapability;

    private FeatureChecker(Context context) {
        this.context = context;
        // P is API 28, so a device on API 27 or lower gets LegacyDeviceHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            deviceCapability = new PieDeviceHelper();
        } else {
            deviceCapability = new LegacyDeviceHelper();
        }
        // Assigned right after construction because the helpers are built with no-arg
        // constructors. Every DeviceCapability instance method that touches context depends on
        // this line.
        deviceCapability.context = context;
    }

    /**
     * One instance per application context (on a device: one instance).
     */
    public static synchronized FeatureChecker getInstance(Context context) {
        // Uses the given context itself when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by reference, so a different application context object rebuilds both
        // this instance and its helper.
        if (instance == null || instance.context != appContext) {
            instance = new FeatureChecker(appContext);
        }
        return instance;
    }

    /**
     * The helper for the running API level (the lock switches the system launcher through it).
     */
    public DeviceCapability getDeviceCapability() {
        return deviceCapability;
    }

    public void removeTask(int taskId) {
        deviceCapability.removeTask(taskId);
    }

    /**
     * USB file transfer (MTP).
     */
    public void setUsbMtp() {
        deviceCapability.setUsbFunctionMtp();
    }

    /**
     * USB charging only.
     */
    public void setUsbCharging() {
        deviceCapability.setUsbFunctionDefault();
    }

    /**
     * File transfer when allowed, charging only when not.
     */
    public void setUsbAllowed(boolean allowed) {
        // true leads to setUsbFunctionMtp on the helper, and false leads to setUsbFunctionDefault.
        if (allowed) {
            setUsbMtp();
        } else {
            setUsbCharging();
        }
    }

    /**
     * The mobile-data switch ("enablenet") can work: telephony present and mobile networks not
     * blocked.
     */
    public boolean hasNetworkFeature() {
        // Telephony is checked first, so the user restriction is read only on devices that can
        // have mobile data. A restriction that cannot be read counts as not blocked.
        return isTelephonySupported() && !deviceCapability.isMobileDataBlocked();
    }

    /**
     * The mobile network settings item ("mobilesetting") is offered.
     */
    public boolean hasMobileFeature() {
        // This is the same telephony test as isTelephonySupported, but answered by the helper, so
        // a helper that overrides needMobileDataSettings changes this answer.
        return deviceCapability.needMobileDataSettings();
    }

    /**
     * Telephony present and a SIM card in the device.
     */
    public boolean isSimSupported() {
        if (!isTelephonySupported()) {
            return false;
        }
        // Any SIM state other than absent counts as supported, including locked or unknown states.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    public boolean isTelephonySupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void openMobileSettings() {
        openSettings(Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    /**
     * Data usage.
     */
    public void openAmountSettings() {
        openSettings(Settings.ACTION_DATA_USAGE_SETTINGS);
    }

    public void openStorageSettings() {
        openSettings(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
    }

    /**
     * The hardware keys' (keyboard) settings.
     */
    public void openKeySettings() {
        openSettings(Settings.ACTION_HARD_KEYBOARD_SETTINGS);
    }

    /**
     * The scanner settings are a page of the device's Settings app with no public action, so the
     * Settings app itself is opened.
     */
    public void openScanSettings() {
        openSettings(Settings.ACTION_SETTINGS);
    }

    /**
     * Started in a new task (application context); when no activity handles the action the failure
     * is only logged.
     */
    private void openSettings(String action) {
        Intent intent = new Intent(action);
        // Needed because context is the application context; without a new task, startActivity
        // from a non-activity context throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLockManager.logError(TAG, "no activity for " + action);
        }
    }
}
