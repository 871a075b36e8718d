/*
 * Walks App Lock through one whole session: switched on, the home key pressed with nobody logged
 * in, a user logging in and out, then admin logging in and switching the lock off. After each step
 * it checks which of LoginActivity and HomeLauncherActivity is enabled, which activities answer
 * the home intent, the login status, and the NAME and LOGIN_SUCCESSFUL values. Two fake home
 * activities are registered first, so the test can see other launchers being turned off and back
 * on. The steps share app state and must run in this order.
 */
package com.honeywell.applock;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.honeywell.applock.activity.AdminSettingActivity;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.service.AutoRunService;
import com.honeywell.applock.util.AdminSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7's lock-state rule (issue 6): App Lock switched on, a user and admin logging in and out,
 * the lock switched off; after each step the home activities' enabled states and the
 * "LOGIN_STATUS" preferences are as described.
 */
public class LockStateTest extends AppTestBase {
    /**
     * Short aliases for the PackageManager component states.
     */
    private static final int ENABLED = COMPONENT_ENABLED_STATE_ENABLED;
    private static final int DISABLED = COMPONENT_ENABLED_STATE_DISABLED;
    /**
     * Its name sorts before OTHER_LAUNCHER, which fixes the order expected from homes().
     */
    private static final String SYSTEM_LAUNCHER = "com.android.launcher3.Launcher";
    private static final String OTHER_LAUNCHER = "com.example.home.Home";

    /**
     * The filter carries MAIN, HOME and DEFAULT, so a home-intent query resolves this activity.
     */
    private void installHome(String packageName, String className) {
        installApp(packageName, className, "Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, className), filter);
    }

    /**
     * Missing preference values read as "" and false, so a cleared session matches an empty name
     * and false.
     */
    private void assertLoginStatus(int lockState, String name, boolean loggedIn) {
        SharedPreferences prefs = app.getSharedPreferences("LOGIN_STATUS", 0);
        assertEquals(lockState, AdminSettings.getLoginStatus(app));
        assertEquals(name, prefs.getString("NAME", ""));
        assertEquals(loggedIn, prefs.getBoolean("LOGIN_SUCCESSFUL", false));
    }

    /** The enabled settings of LoginActivity and HomeLauncherActivity. */
    private void assertHome(int login, int home) {
        PackageManager pm = app.getPackageManager();
        assertEquals(login, pm.getComponentEnabledSetting(new ComponentName(app, LoginActivity.class)));
        assertEquals(home, pm.getComponentEnabledSetting(new ComponentName(app, HomeLauncherActivity.class)));
    }

    /** The activities that the home key may start. */
    private List<String> homes() {
        // The names are sorted so the comparison does not depend on the order of resolution.
        List<String> names = new ArrayList<>();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(home, 0)) {
            names.add(info.activityInfo.name);
        }
        Collections.sort(names);
        return names;
    }

    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Idling before the click lets the dialog show, and idling after it runs any work the click
     * posts.
     */
    private static void confirm() {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call clicks the same applock_switch preference and confirms it, so the first call turns
     * the lock on and the second turns it off.
     */
    private void switchAppLock() {
        AdminSettingActivity settings = Robolectric.buildActivity(AdminSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference("applock_switch").performClick();
        confirm();
    }

    /**
     * The activity is built with the given intent, so a login can continue from the intent the
     * home key produced.
     */
    private void login(Intent intent, String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText(name);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        confirm();
        assertTrue(login.isFinishing());
    }

    @Test
    public void lockOnLoginLogoutAndOffLeaveHomeAndStateAsDescribed() {
        installHome("com.android.launcher3", SYSTEM_LAUNCHER);
        installHome("com.example.home", OTHER_LAUNCHER);
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        // Admin's password is replaced, so the later admin login must use admin999.
        db().updateUserPassword("admin", new AppLockSetup().convertPassword("admin999"));

        // switched on: the home launcher is the only home; the system and other launchers are off
        switchAppLock();
        // Switching on leaves status 0 with no name and no login.
        assertLoginStatus(0, "", false);
        assertHome(DISABLED, ENABLED);
        // Only this app's home launcher answers the home intent now.
        assertEquals(Collections.singletonList(HomeLauncherActivity.class.getName()), homes());

        // the home key with nobody logged in leads to the login page (state 4)
        Robolectric.buildActivity(HomeLauncherActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertLoginStatus(4, "", false);
        assertHome(ENABLED, DISABLED);
        // This intent is kept and reused to start LoginActivity for the user's login.
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // a user logs in
        shadowOf(app).clearNextStartedActivities();
        login(toLogin, "bobby1", "secret1");
        assertLoginStatus(0, "bobby1", true);
        assertHome(DISABLED, ENABLED);
        assertEquals(HomeLauncherActivity.class.getName(), nextStarted());
        // A user's login also starts AutoRunService.
        assertEquals(AutoRunService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // and logs out from the home launcher's menu (state 2)
        HomeLauncherActivity home = Robolectric.buildActivity(HomeLauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Starts already queued are dropped, so nextStarted returns the activity the logout opens.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_logout));
        confirm();
        assertLoginStatus(2, "", false);
        assertHome(ENABLED, DISABLED);
        assertEquals(LoginActivity.class.getName(), nextStarted());

        // admin logs in and switches the lock off: the other launchers are back, both home
        // activities are off and the system home is started
        login(new Intent(app, LoginActivity.class), "admin", "admin999");
        assertLoginStatus(0, "admin", true);
        shadowOf(app).clearNextStartedActivities();
        switchAppLock();
        // Switching off sets status -1 and clears the name and login flag.
        assertLoginStatus(-1, "", false);
        assertHome(DISABLED, DISABLED);
        // The stored "launchers" string set is removed.
        assertNull(app.getSharedPreferences("LOGIN_STATUS", 0).getStringSet("launchers", null));
        // Both registered launchers answer the home intent again.
        assertEquals(Arrays.asList(SYSTEM_LAUNCHER, OTHER_LAUNCHER), homes());
        Intent systemHome = shadowOf(app).getNextStartedActivity();
        assertTrue(systemHome.hasCategory(Intent.CATEGORY_HOME));
        // The started home intent has CATEGORY_HOME and does not name this app's package.
        assertFalse(app.getPackageName().equals(systemHome.getPackage()));
    }
}
