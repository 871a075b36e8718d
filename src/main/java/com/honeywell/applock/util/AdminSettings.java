/*
 * Static state machine for the lock, backed by one private SharedPreferences file. Writes use
 * commit(), so each change is on disk before the next step runs. Login, logout and disable each
 * write their preference fields first, then switch which home activities are enabled through
 * AppLockManager, then start the next screen. The lock-state integer decides whether
 * setCurrentUser moves on to the home launcher. Admin options are plain preference flags;
 * refreshSettings notifies WhiteListAppProvider observers, and initDatabaseAsync seeds AppDatabase
 * on a background thread.
 */
package com.honeywell.applock.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.device.compat.FeatureChecker;

import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.core.Initializer;
import com.honeywell.applock.service.AutoRunService;

/**
 * The lock itself: lock and login state and the admin options, kept in the "LOGIN_STATUS"
 * preferences (which AutoStartActivity and AutoRunService read too), and the moves between the
 * system launcher, the login page and the home launcher.
 * Lock state: -1 App Lock off (system launcher is home), 0 home launcher is home, 1-4 login page
 * shown (1 from launcher after an update, 2 logout or MDM, 3 user gone after an update, 4 no user).
 */
public class AdminSettings {
    private static final String TAG = AdminSettings.class.getSimpleName();

    private static final String PREFS_NAME = "LOGIN_STATUS";
    private static final String KEY_NAME = "NAME";
    private static final String KEY_LOGIN_SUCCESSFUL = "LOGIN_SUCCESSFUL";
    private static final String KEY_LOCK_STATE = "LOCK_STATE";
    private static final String KEY_AUTO_LOGIN_USER = "AUTO_LOGIN_USER";
    private static final String KEY_LOGOUT_VERIFY = "LOGOUT_VERIFY";
    private static final String KEY_MTP_ENABLED = "MTP_ENABLED";
    private static final String KEY_PENDING_USER = "PENDING_USER";

    private static final String PROVIDER_URI =
            "content://com.honeywell.applock.provider.WhiteListAppProvider/whitelist";

    private AdminSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- login state ----

    /**
     * The current user, "" when nobody is current.
     */
    public static String getCurrentUser(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }

    /**
     * Records the user as logged in (auto-login); while the login page is home (lock state 1-4)
     * the home launcher takes its place, otherwise the screens are left as they are.
     */
    public static void setCurrentUser(Context context, String name) {
        // Read before the write below, so the decision uses the old state. For example, state 2
        // after a logout moves on to the home launcher, while state 0 or -1 leaves the screens
        // untouched.
        boolean loginPageHome = getLoginStatus(context) > 0;
        // Only the user and the login flag are written here; the lock state changes only inside
        // showHomeLauncher.
        prefs(context).edit()
                .putString(KEY_NAME, name)
                .putBoolean(KEY_LOGIN_SUCCESSFUL, true)
                .commit();
        AppLockManager.logDebug(TAG, "setCurrentUser " + name);
        if (loginPageHome) {
            showHomeLauncher(context);
        }
    }

    /**
     * Lock state 0: the home launcher made home and started, the login page disabled.
     */
    private static void showHomeLauncher(Context context) {
        // State 0 is committed before the components are switched and HomeLauncherActivity is
        // started.
        prefs(context).edit().putInt(KEY_LOCK_STATE, 0).commit();
        AppLockManager manager = new AppLockManager(context);
        // The home launcher is enabled before the login page is disabled, so at no point between
        // the two calls are both home activities off.
        manager.setHomeLauncherEnabled(true);
        manager.setLoginActivityEnabled(false);
        restartLauncher(context);
    }

    public static boolean hasLoginAccount(Context context) {
        return prefs(context).getBoolean(KEY_LOGIN_SUCCESSFUL, false);
    }

    public static int getLoginStatus(Context context) {
        // The default -1 means a fresh install reads as App Lock off.
        return prefs(context).getInt(KEY_LOCK_STATE, -1);
    }

    public static boolean isAppLockEnabled(Context context) {
        // Any stored state from 0 to 4 counts as enabled.
        return getLoginStatus(context) != -1;
    }

    /**
     * Writes the lock state. State 0 from the App Lock switch turns the lock on: third-party
     * launchers saved and disabled, placeholder launchers and the system launcher off, the home
     * launcher made home.
     */
    public static void setLockState(Context context, int state) {
        prefs(context).edit().putInt(KEY_LOCK_STATE, state).commit();
        AppLockManager.logDebug(TAG, "setLockState " + state);
        // States other than 0 only record the value; for example, setLockState(context, 3)
        // switches no components.
        if (state != 0) {
            return;
        }
        AppLockManager manager = new AppLockManager(context);
        // The launchers are saved before they are disabled, so the saved set exists first.
        // disableAppLock later runs the reverse pair: enableAll3rdLaunchers(true), then
        // save3rdLaunchers(false).
        manager.save3rdLaunchers(true);
        manager.enableAll3rdLaunchers(false);
        manager.disablePlaceholderLaunchers();
        // The system launcher is switched off through the API-level helper; the base
        // implementation toggles the three launcher packages it lists.
        FeatureChecker.getInstance(context).getDeviceCapability().setSystemLauncherStatus(false);
        manager.setLoginActivityEnabled(false);
        manager.setHomeLauncherEnabled(true);
    }

    // ---- admin options ----

    /**
     * The user logged in at boot, "None" when unset.
     */
    public static String getAutoLoginUser(Context context) {
        return prefs(context).getString(KEY_AUTO_LOGIN_USER, "None");
    }

    public static void setAutoLoginUser(Context context, String name) {
        // Null or empty names are stored as "None", so readers compare with that single value.
        if (name == null || name.isEmpty()) {
            name = "None";
        }
        prefs(context).edit().putString(KEY_AUTO_LOGIN_USER, name).commit();
    }

    /**
     * Whether logging out asks for the user's password.
     */
    public static boolean isLogoutVerifyEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LOGOUT_VERIFY, false);
    }

    public static void setLogoutVerifyEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_LOGOUT_VERIFY, enabled).commit();
    }

    /**
     * Whether users get USB file transfer (MTP) rather than charging only.
     */
    public static boolean isMtpEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MTP_ENABLED, false);
    }

    public static void setMtpEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MTP_ENABLED, enabled).commit();
    }

    /**
     * Puts the admin options back to their defaults: no auto-login user, no logout verification,
     * no MTP.
     */
    public static void resetSettings(Context context) {
        // Only the three option keys are removed; login, lock state and pending user stay. Readers
        // then see their defaults: "None", false and false.
        prefs(context).edit()
                .remove(KEY_AUTO_LOGIN_USER)
                .remove(KEY_LOGOUT_VERIFY)
                .remove(KEY_MTP_ENABLED)
                .commit();
    }

    /**
     * A password is 6 to 64 characters without whitespace.
     */
    public static boolean isPasswordValid(String password) {
        // Length counts UTF-16 units. For example, "abc12" (5) is rejected, "abc123" passes, and
        // "abc 123" fails on the space.
        if (password == null || password.length() < 6 || password.length() > 64) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            if (Character.isWhitespace(password.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // ---- pending user (MDM LOCK_USER) ----

    public static void lockUser(Context context, String name) {
        // The name is only stored here; applyUsernameLock and disableAppLock remove it.
        prefs(context).edit().putString(KEY_PENDING_USER, name).commit();
        AppLockManager.logDebug(TAG, "lockUser " + name);
    }

    public static String getPendingUsername(Context context) {
        return prefs(context).getString(KEY_PENDING_USER, "");
    }

    // ---- moves ----

    /**
     * Logs the user in: home launcher made home, started with the user's auto-run apps, and the
     * login screen closed.
     */
    public static void applyUsernameLock(Activity activity, String name) {
        // The pending user is cleared in the same commit as the login, so a pending MDM name does
        // not outlive a successful login.
        prefs(activity).edit()
                .putString(KEY_NAME, name)
                .putBoolean(KEY_LOGIN_SUCCESSFUL, true)
                .remove(KEY_PENDING_USER)
                .commit();
        AppLockManager.logInfo(TAG, "applyUsernameLock " + name);

        // showHomeLauncher already sets state 0 and starts HomeLauncherActivity in a cleared task.
        // The auto-run service start and finishing the calling activity follow after it.
        showHomeLauncher(activity);
        activity.startService(new Intent(activity, AutoRunService.class));
        activity.finish();
    }

    /**
     * Logs the current user out and shows the login page; mode is the lock state (1-4) that
     * says why.
     */
    public static void logout(Context context, int mode) {
        // mode is stored as given, without a range check, and the user fields are cleared in the
        // same commit.
        prefs(context).edit()
                .putString(KEY_NAME, "")
                .putBoolean(KEY_LOGIN_SUCCESSFUL, false)
                .putInt(KEY_LOCK_STATE, mode)
                .commit();
        AppLockManager.logInfo(TAG, "logout mode = " + mode);

        AppLockManager manager = new AppLockManager(context);
        // The login page is enabled before the home launcher is disabled, so one home activity
        // stays enabled throughout.
        manager.setLoginActivityEnabled(true);
        manager.setHomeLauncherEnabled(false);
        manager.clearRecentTasks();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the login task before LoginActivity starts, so back
        // cannot return past the login page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Turns the App Lock off: nobody logged in, both home activities disabled, the saved
     * launchers, placeholders and system launcher back on, restrictions lifted, system home shown.
     */
    public static void disableAppLock(Context context) {
        // State -1 is committed first, so isAppLockEnabled already returns false before any
        // component changes.
        prefs(context).edit()
                .putString(KEY_NAME, "")
                .putBoolean(KEY_LOGIN_SUCCESSFUL, false)
                .putInt(KEY_LOCK_STATE, -1)
                .remove(KEY_PENDING_USER)
                .commit();
        AppLockManager.logInfo(TAG, "disableAppLock");

        AppLockManager manager = new AppLockManager(context);
        // Both home activities go off before the saved launchers, placeholders and system launcher
        // come back, which is the reverse of setLockState(0).
        manager.setHomeLauncherEnabled(false);
        manager.setLoginActivityEnabled(false);
        manager.enableAll3rdLaunchers(true);
        manager.save3rdLaunchers(false);
        manager.enablePlaceholderLaunchers();
        FeatureChecker.getInstance(context).getDeviceCapability().setSystemLauncherStatus(true);
        manager.clearUserRestrictions();
        manager.resetCameraGesture();

        // An implicit HOME intent lets whichever home activity is now enabled, or the chooser,
        // take over; a missing handler is only logged.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(home);
        } catch (ActivityNotFoundException e) {
            AppLockManager.logError(TAG, e.getMessage());
        }
    }

    /**
     * MDM uninstall: the lock is switched off, then the system is asked to remove this package.
     */
    public static void uninstall(Context context) {
        // disableAppLock runs to completion first, so the device is left unlocked even if the
        // uninstall is cancelled.
        disableAppLock(context);
        Intent intent = new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLockManager.logError(TAG, e.getMessage());
        }
    }

    public static void restartLauncher(Context context) {
        Intent intent = new Intent(context, HomeLauncherActivity.class);
        // CLEAR_TASK gives the home launcher a fresh task even when it is already running.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Tells the readers of WhiteListAppProvider that the current account's settings (true) or
     * whitelist (false) changed: settings on ".../whitelist/settings", whitelist on ".../whitelist".
     */
    public static void refreshSettings(Context context, boolean settings) {
        // settings=true notifies ".../whitelist/settings" and false notifies ".../whitelist". An
        // observer registered on the whitelist URI with notifyForDescendants also receives the
        // settings change.
        Uri uri = Uri.parse(PROVIDER_URI);
        if (settings) {
            uri = Uri.withAppendedPath(uri, "settings");
        }
        AppLockManager.logDebug(TAG, "refreshSettings " + uri + ", account = " + getCurrentUser(context));
        context.getContentResolver().notifyChange(uri, null);
    }

    // ---- database ----

    /**
     * On a worker thread: default settings rows, the installed launcher apps, the admin account
     * if missing; then the callback.
     */
    public static void initDatabaseAsync(final Context context, final Initializer.Callback callback) {
        // Each call starts its own thread, and the callback runs on that worker thread, not the
        // main thread.
        Thread thread = new Thread(() -> {
            try {
                AppDatabase db = AppDatabase.getInstance(context);
                db.insertDefaultSettings();
                new AppLockManager(context).updateAppListInDb();
                // The admin is inserted only when missing, so repeated runs leave an existing
                // admin and its whitelist alone.
                if (!db.hasUser("admin")) {
                    insertAdmin(context);
                }
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, and the callback still runs after a failure, so
                // onComplete does not mean the seeding succeeded.
                AppLockManager.logError(TAG, "initDatabaseAsync " + e.getMessage());
            }
            if (callback != null) {
                callback.onComplete();
            }
        });
        thread.start();
    }

    /**
     * The admin account, with every known app on its whitelist.
     */
    public static void insertAdmin(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        // The user row comes first, then its whitelist is built from every app info already
        // stored, so the apps written by updateAppListInDb in initDatabaseAsync are included.
        db.ensureAdminUser();
        db.insertAdminWhitelist(db.getAllAppInfos());
    }
}
