/*
 * Checks what start-up leaves in place: the admin and default users, a non-empty settings table,
 * the app's own accessibility service as the single enabled entry, and a login status of -1.
 */
package com.honeywell.applock;

import android.provider.Settings;

import com.honeywell.applock.util.AdminSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartUpTest extends AppTestBase {
    @Test
    public void startUpPreparesDatabaseAdminAndDefaultUser() {
        assertTrue(db().hasUser("admin"));
        assertTrue(db().hasUser(app.getString(R.string.defaultusername)));
        assertFalse(db().getAllSettings().isEmpty());
        assertEquals("com.honeywell.applock/.service.AccessibilityMonitorService",
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(-1, AdminSettings.getLoginStatus(app));
    }
}
