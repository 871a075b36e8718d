/*
 * Runs secure-mode startup on top of DefaultInitializer. Once the database is ready, a first boot
 * deletes every non-admin user and that user's barcode cache, resets settings and applies the
 * bundled AppLock.json asset. After that, configuration is reapplied from JSON on every run, and a
 * default user is set up once, guarded by a second flag. Both flags live in the "STATUS"
 * preferences, each is written false only after its work has run, and the caller's Callback fires
 * last. The class also wraps the password and AES helpers and exposes storage and credential
 * lookups.
 */
package com.honeywell.applock.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.LauncherAppication;
import com.honeywell.applock.R;
import com.honeywell.applock.core.DefaultInitializer;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AesCrypto;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.PasswordCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppLockSetup extends DefaultInitializer {
    @Override
    public void runInitialWork(Context context, Callback callback) {
        // The wrapped callback runs only after the base class reports that the database is ready,
        // so the user deletions below act on an initialized database.
        super.runInitialWork(context, new Callback() {
            @Override
            public void onComplete() {
                // If this is first boot, erase configuration
                SharedPreferences preferences = context.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
                // The flag defaults to true, so a missing entry counts as a first boot; it is
                // written false further down once the erase has run.
                boolean firstBoot = preferences.getBoolean("first_boot_secure", true);
                AppLockManager appLockManager = new AppLockManager(context);
                if (firstBoot) {
                    AppDatabase db = AppDatabase.getInstance(context);
                    for (String username : db.getUserNames()) {
                        // Only the "admin" account survives the erase; every other user loses both
                        // its database row and its barcode cache.
                        if (!username.equals("admin")) {
                            db.deleteUser(username);
                            appLockManager.deleteBarcodeCache(username);
                        }
                    }

                    // resetSettings runs before applyJsonStr, so the asset's configuration is
                    // applied after the reset rather than being undone by it.
                    AdminSettings.resetSettings(context);

                    StringBuilder text = new StringBuilder();
                    AssetManager assetManager = context.getAssets();
                    InputStream is = null;
                    BufferedReader br = null;

                    try {
                        is = assetManager.open("AppLock.json");
                        br = new BufferedReader(new InputStreamReader(is));

                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are rejoined with a newline each, so applyJsonStr receives the
                            // whole file text, including a trailing newline.
                            text.append(line);
                            text.append("\n");
                        }

                        br.close();
                        is.close();

                        appLockManager.applyJsonStr(text.toString());

                    } catch (Exception e) {
                        // A failure while opening, reading or applying the asset is only logged;
                        // the erase, the dialog and the first-boot flag update still go ahead.
                        AppLockManager.logError(TAG, e.getMessage());
                    } finally {
                        // These closes cover the exception path; on success the streams were
                        // already closed above, and closing them again here is harmless.
                        try {
                            if (br != null) {
                                br.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            AppLockManager.logError(TAG, "doSomeInitialWork " + e.getMessage());
                        }
                    }
                    DialogUtils.showOkDialog(LauncherAppication.getCurrentActivity(), R.string.secure_erased_info, null);
                }

                if (firstBoot) {
                    // commit writes synchronously, so the flag is stored before the JSON reapply
                    // and the callback run.
                    preferences.edit().putBoolean("first_boot_secure", false).commit();
                }

                // Always overwrite from JSON, not only on first boot
                appLockManager.applyJsonFile();

                // First run after the v4.3 upgrade
                boolean firstUpgradeV43 = preferences.getBoolean("first_upgrade_v4_3_secure", true);

                // The flag also defaults to true, so a fresh install runs setupDefaultUser as well
                // as the first-boot erase; afterwards the flag stays false.
                if (firstUpgradeV43) {
                    appLockManager.setupDefaultUser();
                }

                if (firstUpgradeV43) {
                    preferences.edit().putBoolean("first_upgrade_v4_3_secure", false).commit();
                }

                // The caller is told only after every step above, including both preference
                // writes, has finished.
                callback.onComplete();
            }
        });
    }

    @Override
    public String convertPassword(String text) {
        return PasswordCrypto.convert(text);
    }

    @Override
    public boolean matchesPassword(String userPassword, String dbPassword) {
        return PasswordCrypto.matches(userPassword, dbPassword);
    }

    /**
     * encryptText and decryptText use the same fixed key, so text encrypted by one is read back by
     * the other.
     */
    public String encryptText(String text) {
        return AesCrypto.encrypt(text, "KEY_PLACEHOLDER_");
    }

    public String decryptText(String text) {
        return AesCrypto.decrypt(text, "KEY_PLACEHOLDER_");
    }

    /**
     * The folder for exports and QR codes: honeywell/applock on the external storage, or null when
     * there is none (AppLockManager then falls back to its fixed paths).
     */
    public String getStorageDir() {
        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage == null) {
            return null;
        }
        return new File(externalStorage, "honeywell/applock").getAbsolutePath();
    }

    public String getAdminPassword(Context context) {
        // Both default passwords come from string resources, not from stored settings, so changing
        // them means changing the resources.
        return context.getString(R.string.security_adminpasswd);
    }

    public String getDefaultUserPassword(Context context) {
        return context.getString(R.string.security_defaultuserpasswd);
    }
}
