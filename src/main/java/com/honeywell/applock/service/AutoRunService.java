/*
 * Runs once per start on a worker thread and reads the saved login state from the "LOGIN_STATUS"
 * preferences. It restores several device features when neither a login succeeded nor app lock is
 * enabled. It opens AutoStartActivity for a logged-in user other than "admin" who has at least one
 * auto-run entry.
 */
package com.honeywell.applock.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.honeywell.applock.activity.AutoStartActivity;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

public class AutoRunService extends IntentService {
    public AutoRunService() {
        super(AutoRunService.class.getSimpleName());
        setIntentRedelivery(false);
    }

    private void applyAutoStartSettings(boolean isLoginSuccess) {
        AppLockManager appLockManager = new AppLockManager(this);

        // Example: not logged in and app lock disabled gives false, so USB, app details and voice
        // input are all re-enabled; if either condition is true, they are left untouched.
        boolean isAutoStartEnabled = isLoginSuccess || AdminSettings.isAppLockEnabled(getApplicationContext());
        if (!isAutoStartEnabled) {
            appLockManager.setUsbFunctionAllowed(true);
            appLockManager.setInstalledAppDetailsEnabled(true);
            appLockManager.enableGoogleVoiceInput(true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppDatabase appDatabase = AppDatabase.getInstance(this);

        SharedPreferences sp =
                this.getSharedPreferences("LOGIN_STATUS", MODE_PRIVATE);
        if (sp == null) {
            applyAutoStartSettings(false);
            return;
        }
        boolean isLoginSuccess = sp.getBoolean("LOGIN_SUCCESSFUL", false);
        applyAutoStartSettings(isLoginSuccess);
        String name = sp.getString("NAME", "");


        if (isLoginSuccess) {
            if (!"admin".equals(name) && appDatabase.countUserAutorun(name) > 0) {
                Intent startIntent = new Intent(getApplicationContext(), AutoStartActivity.class);
                // NEW_TASK is required because the activity is started from a service context
                // rather than from an activity.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
            }
        }
    }
}
