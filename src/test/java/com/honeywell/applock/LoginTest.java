/*
 * Exercises LoginActivity under Robolectric. A right password for a user or for admin shows a
 * success dialog, then stores the current user, sets status 0, enables HomeLauncherActivity,
 * disables the login page, starts the launcher and finishes. Empty fields only show a toast. Three
 * wrong passwords in a row pause all logins for sixty seconds, and the second test drives that
 * timing with Robolectric's clock. The chosen layout depends on the device model set before the
 * activity is built.
 */
package com.honeywell.applock;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the login page (LoginActivity). */
public class LoginTest extends AppTestBase {
    /**
     * The activity under test, rebuilt for each case.
     */
    private LoginActivity login;

    @Before
    public void addUser() {
        // Only this user is inserted; the admin case logs in with admin123 and so relies on an
        // admin account already being present.
        db().insertUser("alice", new AppLockSetup().convertPassword("alice123"));
    }

    /**
     * Idling after the click lets the resulting toast or dialog appear before the checks.
     */
    private void tryLogin(String name, String password) {
        ((EditText) login.findViewById(R.id.edt_username)).setText(name);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rightPasswordOfUserAndAdminOpensTheirHomeLauncher() {
        // With this model the activity uses activity_login; the second test sets no model and gets
        // activity_login_lowerversion.
        ShadowBuild.setModel("EDA51");
        String[][] cases = {{"alice", "alice123"}, {"admin", "admin123"}};
        // The messages match the cases by index.
        int[] messages = {R.string.login_user_succefully, R.string.login_admin_succefully};
        for (int i = 0; i < cases.length; i++) {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertEquals(R.layout.activity_login, login.getLayoutId());
            tryLogin(cases[i][0], cases[i][1]);

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(messages[i]),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            assertEquals(cases[i][0], AdminSettings.getCurrentUser(app));
            assertTrue(AdminSettings.hasLoginAccount(app));
            assertEquals(0, AdminSettings.getLoginStatus(app));
            PackageManager pm = app.getPackageManager();
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, HomeLauncherActivity.class)));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, LoginActivity.class)));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(HomeLauncherActivity.class.getName(), started.getComponent().getClassName());
            // The login page finishes itself once the launcher is started.
            assertTrue(login.isFinishing());
        }
    }

    @Test
    @Config(instrumentedPackages = "com.honeywell.applock.activity")
    public void emptyFieldsToastAndThreeWrongPasswordsPauseLoginsForSixtySeconds() {
        // instrumented, LoginActivity reads Robolectric's clock; a device's wall clock is far past 60 s
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(R.layout.activity_login_lowerversion, login.getLayoutId());
        tryLogin("", "alice123");
        assertEquals(app.getString(R.string.empty_username_password), ShadowToast.getTextOfLatestToast());
        tryLogin("alice", "");
        assertEquals(app.getString(R.string.empty_username_password), ShadowToast.getTextOfLatestToast());

        tryLogin("alice", "wrong1");
        // The number of attempts left counts down, 2 after the first failure, and each failure
        // clears the password field.
        assertEquals(app.getString(R.string.login_failed, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
        tryLogin("alice", "wrong2");
        assertEquals(app.getString(R.string.login_failed, 1), ShadowToast.getTextOfLatestToast());
        // The third failure counts although the name changed to admin, so the count is not kept
        // per name; it starts the 60 s pause.
        tryLogin("admin", "wrong3");
        assertEquals(app.getString(R.string.wait_hint, 60), ShadowToast.getTextOfLatestToast());

        // during the pause even the right password is refused, with the seconds left
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        tryLogin("alice", "alice123");
        // 20 s into the pause, the hint shows 60 - 20 = 40 seconds left.
        assertEquals(app.getString(R.string.wait_hint, 40), ShadowToast.getTextOfLatestToast());
        // No dialog appeared, so the right password did not log in.
        assertNull(ShadowDialog.getLatestDialog());

        // 20 + 41 = 61 s after the pause began, one second past its end, so the login goes
        // through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        tryLogin("alice", "alice123");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_user_succefully),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
