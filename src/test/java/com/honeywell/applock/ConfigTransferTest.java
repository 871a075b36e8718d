/*
 * Tests that AppLockManager's exported configuration, applied with applyJsonStr, rebuilds the
 * users, the admin password and the admin settings as they were, and that an import which fails to
 * parse leaves the users alone. The second test shows that entries for an app missing at import
 * time are left out, and that updateUserInfoFromJsonStr adds them once the app is installed again.
 */
package com.honeywell.applock;

import android.content.ComponentName;

import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppLockManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: configuration export and import. */
public class ConfigTransferTest extends ConfigTestBase {

    @Test
    public void exportedConfigImportsBackToTheSameUsers() throws Exception {
        installSixApps();
        createUser("bob", "bob123", new int[]{1, 2, 3}, new int[]{1, 3}, "wifisetting", "keysetting");
        createUser("carl", "carl99", new int[]{4}, new int[]{}, "datesetting");
        AdminSettings.setMtpEnabled(app, true);
        AdminSettings.setLogoutVerifyEnabled(app, true);
        AdminSettings.setAutoLoginUser(app, "bob");
        String bob = describe("bob");
        String carl = describe("carl");
        // The states are captured before any change so that the import can be shown to restore
        // each one exactly.
        String admin = db().getUserPassword("admin");

        AppLockManager manager = new AppLockManager(app);
        String exported = manager.exportConfig(false);
        assertFalse(exported.contains("bob"));

        // The database and settings are then changed in every way the import must undo: users
        // removed, admin password changed, admin settings reset and an extra user added.
        db().deleteUser("bob");
        db().deleteUser("carl");
        db().updateUserPassword("admin", "other");
        AdminSettings.resetSettings(app);
        createUser("eve", "eve123", new int[]{5}, new int[]{});

        // applyJsonStr returns true for this complete import; the toast is posted, so idling runs
        // it before it is read.
        assertTrue(manager.applyJsonStr(exported));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.import_from_json_success), ShadowToast.getTextOfLatestToast());
        assertEquals(bob, describe("bob"));
        assertEquals(carl, describe("carl"));
        // The import replaces the set of users, so eve, who is absent from the export, is gone.
        assertFalse(db().hasUser("eve"));
        assertEquals(admin, db().getUserPassword("admin"));
        assertTrue(AdminSettings.isMtpEnabled(app));
        assertTrue(AdminSettings.isLogoutVerifyEnabled(app));
        assertEquals("bob", AdminSettings.getAutoLoginUser(app));

        // a file that decrypts but does not parse leaves the users as they are
        String broken = new AppLockSetup().encryptText("[{\"userName\":\"zed\",\"password\":\"x\"}]");
        try {
            // The import throws rather than returning false, and the catch block shows bob and
            // carl were not deleted before the failure.
            manager.applyJsonStr(broken);
            fail("parse error expected");
        } catch (Exception expected) {
            assertEquals(bob, describe("bob"));
            assertEquals(carl, describe("carl"));
        }
    }

    @Test
    public void appInstalledAfterImportPicksUpItsEntries() throws Exception {
        installSixApps();
        // A seventh app, besides the six, that bob lists and that can be removed on its own.
        installApp("com.example.late", "com.example.late.Main", "Late");
        new AppLockManager(app).updateAppListInDb();
        createUser("bob", "bob123", new int[]{1}, new int[]{}, "wifisetting");
        int late = db().getAppIdByClassName("com.example.late.Main");
        int bobId = db().getUserId("bob");
        db().insertUserWhitelist(bobId, late);
        db().insertUserAutorun(bobId, late);
        AppLockManager manager = new AppLockManager(app);
        String exported = manager.exportConfig(false);

        // the app is uninstalled when the configuration arrives: the import is not complete
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.late", "com.example.late.Main"));
        shadowOf(app.getPackageManager()).removePackage("com.example.late");
        manager.updateAppListInDb();
        assertFalse(db().hasAppInfoForPackage("com.example.late"));
        // false marks the import as incomplete: bob keeps only app1, because the late app has no
        // row to link to.
        assertFalse(manager.applyJsonStr(exported));
        assertEquals(Collections.singletonList(cls(1)), classes(db().getWhitelistAppsForUser("bob")));

        // installed again (HomeLauncherActivity's package-added task: tb_list row, then this call)
        installApp("com.example.late", "com.example.late.Main", "Late");
        manager.updateAppListInDb();
        // The reinstalled app's id is looked up again by package and passed in, since its row was
        // deleted and added again.
        int again = db().getAppIdByPackageName("com.example.late");
        // Applies the exported entries for this package and class to the new id, adding the app to
        // both bob's whitelist and his auto-run list.
        assertTrue(manager.updateUserInfoFromJsonStr(exported, "com.example.late", "com.example.late.Main", again));
        assertEquals(Arrays.asList(cls(1), "com.example.late.Main"), classes(db().getWhitelistAppsForUser("bob")));
        assertEquals(Collections.singletonList("com.example.late.Main"), classes(db().getAutorunAppsForUser("bob")));
    }
}
