/*
 * Runs on the IntentService worker thread and uses the "started_reason" extra to choose between
 * boot-time work and reapplying MDM-pushed data. Both paths call updateUserData to apply the JSON
 * configuration. They then call navigateAfterUpdate when data changed or the login status is -1,
 * and finally validate the auto-login user. The boot path also waits for application init, runs a
 * one-time default-user setup and starts AutoRunService. Results reach the UI only through
 * EventBus posts and AdminSettings.logout.
 */
package com.honeywell.applock.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.honeywell.applock.LauncherAppication;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.core.Initializer;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

import org.greenrobot.eventbus.EventBus;

/**
 * ApplyUpdateService that applies updated data when boot completed or notified by mdm.
 */
public class ApplyUpdateService extends IntentService {
    private static final String logTag = ApplyUpdateService.class.getSimpleName();

    public ApplyUpdateService() {
        super(ApplyUpdateService.class.getSimpleName());
        // Without redelivery, an intent lost because the process was killed is not handed to this
        // service again.
        setIntentRedelivery(false);
    }

    /**
     * With an account logged in: "admin" or a user no longer in the database leads to logout with
     * page 3, while a still-valid user only gets a refresh event. With no account: login status -1
     * leads to logout with page 1, and any other status leaves the UI as it is.
     */
    private void navigateAfterUpdate() {
        int loginStartPage;
        if (AdminSettings.hasLoginAccount(this)) {
            String currentName = AdminSettings.getCurrentUser(this);
            AppDatabase appDatabase = AppDatabase.getInstance(this);
            if ("admin".equals(currentName) || !appDatabase.hasUser(currentName)) {
                loginStartPage = 3;
                AppLockManager.logDebug(
                        logTag, "apply data success, goto login page.");
            } else {
                AppLockManager.logDebug(
                        logTag, "apply data success, notify data changed by eventbus.");
                EventBus.getDefault().post(new HomeLauncherActivity.RefreshEvent());
                return;
            }
        } else {
            if (-1 == AdminSettings.getLoginStatus(this)) {
                AppLockManager.logDebug(logTag, "apply data success, goto login page from launcher.");
                loginStartPage = 1;
            } else {
                AppLockManager.logDebug(logTag, "already in login page, do nothing.");
                return;
            }
        }
        AdminSettings.logout(this, loginStartPage);
    }

    private void importSettingsIfNeeded() {
        String appVersion = AppLockManager.getAppVersionName(this);
        // A version name containing any of these substrings skips the one-time setup and leaves
        // the flag unchanged.
        if (appVersion.contains("dp")
                || appVersion.contains("rt")
                || appVersion.contains("CSG")
                || appVersion.contains("sds")) {
            AppLockManager.logDebug(
                    logTag, "importSettingsWhenVersionUpdated,do nothing as version is :" + appVersion);
            return;
        }
        SharedPreferences sharedPreferences =
                getSharedPreferences("STATUS", MODE_PRIVATE);
        // Defaults to true, so the default user is set up on the first run; the flag is then
        // written false with commit, which blocks until it is stored, and later runs skip the
        // setup.
        boolean firstUpgradeV43 =
                sharedPreferences.getBoolean("first_upgrade_v4_3_secure", true);
        if (firstUpgradeV43) {
            new AppLockManager(this).setupDefaultUser();
            EventBus.getDefault().post(new LoginActivity.LoginSuccessEvent());
        }
        if (firstUpgradeV43) {
            sharedPreferences
                    .edit()
                    .putBoolean("first_upgrade_v4_3_secure", false)
                    .commit();
        }
    }

    private boolean updateUserData() {
        AppLockManager appLockManager = new AppLockManager(this);
        // A true result from applyJsonFile is the only signal that data changed; in that case both
        // the login screen and the settings screen are told to refresh.
        if (appLockManager.applyJsonFile()) {
            AppLockManager.logInfo(
                    logTag, "update user data from local xml file or cloud json file successfully.");
            EventBus.getDefault().post(new LoginActivity.LoginSuccessEvent());
            EventBus.getDefault().post(new com.honeywell.applock.settings.SettingsFragment.RefreshEvent());
            return true;
        } else {
            AppLockManager.logDebug(logTag, " no data to update from storage.");
            return false;
        }
    }

    private void onBootCompleted() {
        // Polls once per second with no upper limit until application init completes; an interrupt
        // is swallowed and the loop continues.
        while (!LauncherAppication.isInitCompleted()) {
            AppLockManager.logDebug(logTag, "whenBootCompleted. sleep 1 second.");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }

        Initializer appLockSetup = new AppLockSetup();
        // updateUserData runs before importSettingsIfNeeded, so any one-time default-user setup
        // comes after the imported data.
        boolean hasUpdate = updateUserData();
        importSettingsIfNeeded();

        if (hasUpdate
                || -1 == AdminSettings.getLoginStatus(this)) {
            navigateAfterUpdate();
        }

        appLockSetup.validateAutoLoginUser(this);
        // AutoRunService is started only from the boot path, after the auto-login user has been
        // validated.
        startService(new Intent(this, AutoRunService.class));
    }

    private void onMdmNotify() {
        // The "FILE_RECORD" preferences are emptied before updateUserData runs; the boot path
        // never clears them.
        getSharedPreferences("FILE_RECORD", MODE_PRIVATE).edit().clear().commit();
        if (updateUserData()
                || -1 == AdminSettings.getLoginStatus(this)) {
            navigateAfterUpdate();
        }

        new AppLockSetup().validateAutoLoginUser(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String startedReason = intent.getStringExtra("started_reason");
        // An unrecognised reason matches no case, and the intent is dropped silently.
        switch (startedReason) {
            case "boot_completed":
                onBootCompleted();
                break;
            case "mdm_notify":
                onMdmNotify();
                break;
        }
    }
}
