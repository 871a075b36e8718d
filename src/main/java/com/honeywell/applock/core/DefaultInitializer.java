/*
 * Supplies shared startup behaviour for initializers. validateAutoLoginUser checks the stored
 * auto-login name against the user database and, if it exists, makes it the current user.
 * runInitialWork holds back the caller's Callback until the database has finished its asynchronous
 * initialization. Password conversion and matching are left to subclasses.
 */
package com.honeywell.applock.core;

import android.content.Context;

import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

// Base initializer: checks the configured auto-login user and waits for the database
public abstract class DefaultInitializer implements Initializer {
    protected final static String TAG = DefaultInitializer.class.getSimpleName();

    @Override
    public boolean validateAutoLoginUser(Context context) {
        String autoLoginUser = AdminSettings.getAutoLoginUser(context);

        if ("None".equals(autoLoginUser)) {
            return false;
        }

        AppDatabase db = AppDatabase.getInstance(context);
        if (db.hasUser(autoLoginUser)) {
            AdminSettings.setCurrentUser(context, autoLoginUser);
            return true;
        } else {
            // An auto-login name that is no longer in the database is reset to the "None"
            // sentinel, so later checks return false at the first test.
            AdminSettings.setAutoLoginUser(context, "None");
        }

        return false;
    }

    @Override
    public void runInitialWork(Context context, final Callback callback) {
        AdminSettings.initDatabaseAsync(context, () -> {
            AppLockManager.logDebug(TAG, "MainWorker doSomeInitialWork async init DB completed.");
            callback.onComplete();
        });
    }

    @Override
    public String getHint() {
        return null;
    }

}
