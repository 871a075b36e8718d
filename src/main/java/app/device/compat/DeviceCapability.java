/*
 * Abstract base for the API-level helpers. FeatureChecker constructs one, assigns context directly
 * and forwards calls to it, so every instance method here assumes context was set before first
 * use. The instance methods toggle launcher and other packages through AppLockManager and read
 * telephony support and user restrictions from system services. The static half needs no instance:
 * it compares Build.VERSION.SDK_INT with fixed release codes, matches device families against the
 * Build identifiers, and reads boolean system properties through ServiceFactory.getProperty.
 */
package app.device.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;

import com.honeywell.applock.filter.ServiceFactory;
import com.honeywell.applock.util.AppLockManager;

/**
 * Base of the per-API-level device helpers (LegacyDeviceHelper up to API 27, PieDeviceHelper from
 * API 28): tasks, USB function, system launcher and mobile data. FeatureChecker makes the helper
 * for the running device and sets its context. The static checks answer questions about the
 * running device for the whole app.
 */
public abstract class DeviceCapability {

    /**
     * Tag that isMobileDataBlocked passes to ErrorLogger when the restriction lookup throws; it is
     * protected, so subclasses can use it too.
     */
    protected static final String LOG_TAG = "DeviceCapability";

    /**
     * The application context, set by FeatureChecker.
     */
    protected Context context;

    /**
     * The AOSP launchers that older releases ship as the system home.
     */
    private static final String[] SYSTEM_LAUNCHERS = {
            "com.android.launcher",
            "com.android.launcher2",
            "com.android.launcher3"
    };

    /**
     * Set on devices whose EZ service takes the launcher from Settings.Global, like the
     * "ro.vendor.hon.gms" property that AppLockManager reads.
     */
    private static final String EZ_SERVICE_PROPERTY = "ro.vendor.hon.ezservice";

    /**
     * Routes logging through AppLockManager.logDebug at debug level.
     */
    protected void log(String tag, String msg) {
        AppLockManager.logDebug(tag, msg);
    }

    /**
     * Each API-level helper supplies its own task removal and USB switching; FeatureChecker
     * reaches them only through these abstract methods.
     */
    public abstract void removeTask(int taskId);

    public abstract void setUsbFunctionMtp();

    public abstract void setUsbFunctionDefault();

    /**
     * Switches the system launcher off (false) or back on (true). The base toggles every AOSP
     * launcher package that is installed.
     */
    public void setSystemLauncherStatus(boolean enable) {
        // The loop does not check whether a package is installed; every name goes to
        // setPackageEnabled, which builds a fresh AppLockManager for each call.
        for (String launcher : SYSTEM_LAUNCHERS) {
            setPackageEnabled(launcher, enable);
        }
    }

    /**
     * Whether the mobile-data settings item is worth offering: the device has telephony.
     */
    public boolean needMobileDataSettings() {
        // Reads context directly, so this throws NullPointerException if it runs before
        // FeatureChecker has assigned it.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Mobile networks may not be configured on this device (user restriction).
     */
    public boolean isMobileDataBlocked() {
        try {
            // A null service or any exception counts as not blocked, so the mobile-data switch
            // stays offered when the restriction cannot be read.
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return userManager != null
                    && userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
        } catch (Exception e) {
            ErrorLogger.logError(LOG_TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Enables or disables a whole package, as AppLockManager does for launchers.
     */
    public void setPackageEnabled(String packageName, boolean enable) {
        new AppLockManager(context).setApplicationStatus(packageName, enable);
    }

    public static boolean isAndroid11() {
        // Exact match on API 30 only, so releases after Android 11 return false, and so does
        // isSpecialDevice.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
    }

    /**
     * Android 12 and 12L.
     */
    public static boolean isAndroid12() {
        // True only for API 31 and 32; Android 13 and later return false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.S
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2;
    }

    /**
     * The device where com.google.android.videos is matched by package name alone (its launcher
     * activity name changes): Android 11, as AppLockManager.containsApp handles it.
     */
    public static boolean isSpecialDevice() {
        return isAndroid11();
    }

    /**
     * A boolean system property: "1", "y", "yes", "on", "true" are true, "0", "n", "no", "off",
     * "false" are false, anything else gives def.
     */
    public static boolean getBooleanProperty(String key, boolean def) {
        // An unset or unreadable property falls through to the default branch and returns def.
        // Trimming and lower-casing make " YES " return true, while "2" returns def.
        String value = ServiceFactory.getProperty(key, "").trim().toLowerCase();
        switch (value) {
            case "1":
            case "y":
            case "yes":
            case "on":
            case "true":
                return true;
            case "0":
            case "n":
            case "no":
            case "off":
            case "false":
                return false;
            default:
                return def;
        }
    }

    /**
     * Pinned shortcuts need Android O (API 26).
     */
    public static boolean supportsShortcuts() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isDeviceR67() {
        return isDeviceFamily("R67");
    }

    /**
     * The CK65 platform also carries the EDA52 models (QuickSettingsFragment tells them apart by
     * Build.MODEL).
     */
    public static boolean isDeviceCK65() {
        return isDeviceFamily("CK65") || isDeviceFamily("EDA52");
    }

    public static boolean isDeviceCT60() {
        return isDeviceFamily("CT60");
    }

    public static boolean isDeviceCT61() {
        return isDeviceFamily("CT61");
    }

    /**
     * A device whose EZ service takes the launcher from Settings.Global (ezservice_launcher_pkg),
     * Android 11 and later.
     */
    public static boolean isEzServiceDevice() {
        // The two EZ checks split at API 30, so on any device at most one of them is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasEzService();
    }

    /**
     * The same EZ service on a release before Android 11.
     */
    public static boolean isEzServiceLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && hasEzService();
    }

    /**
     * The EZ configuration tool knows the App Lock launcher on EZ service devices, so it need not
     * be stopped for users (AccessibilityMonitorService).
     */
    public static boolean isSupported() {
        // Because the two branches cover both sides of API 30, this reduces to hasEzService() at
        // every API level.
        return isEzServiceDevice() || isEzServiceLegacyDevice();
    }

    /**
     * The family name appears in Build.MODEL, Build.DEVICE or Build.PRODUCT.
     */
    private static boolean isDeviceFamily(String family) {
        // A device counts as the family when any one of the three Build identifiers contains the
        // name.
        return contains(Build.MODEL, family) || contains(Build.DEVICE, family)
                || contains(Build.PRODUCT, family);
    }

    private static boolean contains(String value, String family) {
        // Only the Build value is upper-cased, so family must be given in upper case. Matching is
        // by substring, so "CT60" also matches a model such as "CT60XP", while CT61 devices do not
        // match CT60.
        return value != null && value.toUpperCase().contains(family);
    }

    private static boolean hasEzService() {
        // The default is false, so a device without the property is treated as having no EZ
        // service.
        return getBooleanProperty(EZ_SERVICE_PROPERTY, false);
    }
}
