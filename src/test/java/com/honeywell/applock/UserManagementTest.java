/*
 * Tests ManageUserActivity's account list, registration followed by the three-step setup wizard,
 * RegisterActivity's input rules, and how AutoRunConfigActivity limits auto-run to whitelisted
 * apps. A new account moves from RegisterActivity through WhitelistSelectActivity,
 * AutoRunConfigActivity and SettingsSelectActivity; each passes the user in the NAME extra, and
 * each finish button saves its choices before the next screen starts. submit fills the three
 * fields, presses confirm and idles the looper so the result dialog is shown. clickRow and the
 * settings loop find a row through its bean and tick its checkbox. The settings save completes
 * after the finish click returns, so that test polls the database.
 */
package com.honeywell.applock;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.honeywell.applock.activity.AutoRunConfigActivity;
import com.honeywell.applock.activity.ManageUserActivity;
import com.honeywell.applock.activity.RegisterActivity;
import com.honeywell.applock.activity.SettingsSelectActivity;
import com.honeywell.applock.activity.UserConfigActivity;
import com.honeywell.applock.activity.WhitelistSelectActivity;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.PasswordCrypto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (manage users) and 6 (create a user with its wizard), and RegisterActivity's rules. */
public class UserManagementTest extends AppTestBase {

    @Test
    public void manageUsersListsAccountsAndOpensCreateAndConfig() {
        db().insertUser("alice1", new AppLockSetup().convertPassword("secret1"));
        // The controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<ManageUserActivity> controller = Robolectric.buildActivity(ManageUserActivity.class).setup();
        ManageUserActivity activity = controller.get();
        // Idling lets the account list fill before it is read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.account_list);
        List<String> shown = new ArrayList<>();
        // Names come from built row views, so the test checks what is displayed and not only the
        // adapter's data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.account_name)).getText().toString());
        }
        assertTrue(shown.contains("admin"));
        assertTrue(shown.contains("alice1"));
        int position = shown.indexOf("alice1");

        // Clicking an account opens its configuration screen with CONFIG_NAME set.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent config = shadowOf(app).getNextStartedActivity();
        assertEquals(UserConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals("alice1", config.getStringExtra("CONFIG_NAME"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's create action opens RegisterActivity.
        toolbar.getMenu().performIdentifierAction(R.id.action_create, 0);
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // an account added meanwhile shows when the list is back on screen
        db().insertUser("bobby2", new AppLockSetup().convertPassword("secret2"));
        // Pausing and then resuming makes the list reload, so the count grows by exactly one.
        controller.pause().resume();
        assertEquals(shown.size() + 1, list.getAdapter().getCount());
    }

    @Test
    @Config(shadows = PinnedShortcutsLauncherApps.class)
    public void registerCreatesUserThenWizardStoresWhitelistAutorunAndSettings() throws Exception {
        // This app gives the whitelist and auto-run grids a row to tick.
        knownApp("com.example.scan", "com.example.scan.MainActivity", "ScanDemo");

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, "alice1", "secret1", "secret1");
        AlertDialog done = latestDialog();
        assertEquals(app.getString(R.string.add_account_success), message(done));
        assertTrue(db().hasUser("alice1"));
        String stored = db().getUserPassword("alice1");
        // The password is not stored as typed but as PasswordCrypto.convert of it.
        assertNotEquals("secret1", stored);
        assertEquals(PasswordCrypto.convert("secret1"), stored);
        // Confirming the success dialog starts the whitelist screen for the new user and finishes
        // registration.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WhitelistSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice1", next.getStringExtra("NAME"));
        assertTrue(register.isFinishing());

        WhitelistSelectActivity whitelist = Robolectric.buildActivity(WhitelistSelectActivity.class, next).setup().get();
        GridView grid = whitelist.findViewById(R.id.apps_grid);
        // Ticks only this app, so finish must save exactly one whitelist entry.
        clickRow(grid, R.id.app_status, "com.example.scan.MainActivity");
        whitelist.findViewById(R.id.app_finish).performClick();
        assertEquals(Collections.singletonList("com.example.scan.MainActivity"),
                classNames(db().getWhitelistAppsForUser("alice1")));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoRunConfigActivity.class.getName(), next.getComponent().getClassName());

        AutoRunConfigActivity autorun = Robolectric.buildActivity(AutoRunConfigActivity.class, next).setup().get();
        // Auto-run offers the app just whitelisted, the rule checked in
        // autorunKeepsOnlyWhitelistedApps.
        clickRow(autorun.findViewById(R.id.auto_grid), R.id.auto_status, "com.example.scan.MainActivity");
        autorun.findViewById(R.id.auto_finish).performClick();
        assertEquals(Collections.singletonList("com.example.scan.MainActivity"),
                classNames(db().getAutorunAppsForUser("alice1")));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsSelectActivity.class.getName(), next.getComponent().getClassName());

        SettingsSelectActivity settings = Robolectric.buildActivity(SettingsSelectActivity.class, next).setup().get();
        ListView settingList = settings.findViewById(R.id.listview);
        // The wifisetting row is found by the bean's name rather than a fixed position.
        for (int i = 0; i < settingList.getAdapter().getCount(); i++) {
            if ("wifisetting".equals(((SettingsBean) settingList.getAdapter().getItem(i)).getName())) {
                ((CheckBox) settingList.getAdapter().getView(i, null, settingList).findViewById(R.id.checkbox)).performClick();
            }
        }
        settings.findViewById(R.id.settings_finish).performClick();
        assertTrue(settings.isFinishing());
        // Polls for up to 5 seconds, because the setting is written after the finish click
        // returns.
        long end = System.currentTimeMillis() + 5000;
        while (db().getSettingsForUser("alice1").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<SettingsBean> saved = db().getSettingsForUser("alice1");
        assertEquals(1, saved.size());
        assertEquals("wifisetting", saved.get(0).getName());
    }

    @Test
    public void registerWarnsOnEachRuleAndRefusesAnExistingName() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The count before the bad submissions; none of them may add an account.
        int users = db().getUserNames().size();
        // Each row is name, password, repeat and the expected message; 'abcd' and 'bad_name' fail
        // the name rule, '12345' and 'sec ret1' the password rule, and a password equal to the
        // name is refused.
        String[][] cases = {
                {"", "secret1", "secret1", app.getString(R.string.user_name_null)},
                {"abcd", "secret1", "secret1", app.getString(R.string.invalid_username_warning)},
                {"bad_name", "secret1", "secret1", app.getString(R.string.invalid_username_warning)},
                {"alice1", "", "", app.getString(R.string.password_null)},
                // the format warning comes before the repeat check
                {"alice1", "12345", "54321", app.getString(R.string.invalid_password)},
                {"alice1", "sec ret1", "sec ret1", app.getString(R.string.invalid_password)},
                {"alice1", "secret1", "secret2", app.getString(R.string.repeat_psd_hint)},
                {"alice1", "alice1", "alice1", app.getString(R.string.warn_same_username_psd)},
        };
        for (String[] c : cases) {
            submit(register, c[0], c[1], c[2]);
            // The name and password in the assertion message identify the failing row.
            assertEquals(c[0] + "/" + c[1], c[3], message(latestDialog()));
        }
        assertEquals(users, db().getUserNames().size());

        String adminPassword = db().getUserPassword("admin");
        // An existing name is refused with user_exists, and admin's password is left as it was.
        submit(register, "admin", "secret1", "secret1");
        assertEquals(app.getString(R.string.user_exists), message(latestDialog()));
        assertEquals(adminPassword, db().getUserPassword("admin"));
        // Dismissing the warning starts nothing and keeps the screen open for another try.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    @Test
    public void autorunKeepsOnlyWhitelistedApps() {
        knownApp("com.example.a", "com.example.a.Main", "AppA");
        knownApp("com.example.b", "com.example.b.Main", "AppB");
        db().insertUser("gina01", new AppLockSetup().convertPassword("secret1"));
        int user = db().getUserId("gina01");
        int a = db().getAppIdByPackageAndClass("com.example.a", "com.example.a.Main");
        // Auto-run rows for both apps exist while neither app is whitelisted.
        db().insertUserAutorun(user, a);
        db().insertUserAutorun(user, db().getAppIdByPackageAndClass("com.example.b", "com.example.b.Main"));
        Intent intent = new Intent(app, AutoRunConfigActivity.class).putExtra("NAME", "gina01");

        // nothing whitelisted: told to whitelist first, no auto-run entry left
        AutoRunConfigActivity empty = Robolectric.buildActivity(AutoRunConfigActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.first_whitelist), message(latestDialog()));
        // Opening with nothing whitelisted hides finish and removes the stale auto-run rows.
        assertEquals(View.GONE, empty.findViewById(R.id.auto_finish).getVisibility());
        assertTrue(db().getAutorunAppsForUser("gina01").isEmpty());

        // Now only app a is whitelisted, and both auto-run rows are added again.
        db().insertUserWhitelist(user, a);
        db().insertUserAutorun(user, a);
        db().insertUserAutorun(user, db().getAppIdByPackageAndClass("com.example.b", "com.example.b.Main"));
        AutoRunConfigActivity offered = Robolectric.buildActivity(AutoRunConfigActivity.class, intent).setup().get();
        // Only the whitelisted app is offered, and opening the screen removes b's auto-run row
        // again.
        assertEquals(1, ((GridView) offered.findViewById(R.id.auto_grid)).getAdapter().getCount());
        assertEquals(Collections.singletonList("com.example.a.Main"), classNames(db().getAutorunAppsForUser("gina01")));
    }

    /**
     * old_pwd takes the user name here, new_pwd the password and comfirm_pwd the repeat.
     */
    private static void submit(RegisterActivity activity, String name, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.old_pwd)).setText(name);
        ((EditText) activity.findViewById(R.id.new_pwd)).setText(password);
        ((EditText) activity.findViewById(R.id.comfirm_pwd)).setText(repeat);
        activity.findViewById(R.id.confirm_btn).performClick();
        // Idling lets the warning or success dialog appear before latestDialog reads it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicking the checkbox of a built row lets the adapter record the tick; the test fails when
     * the class is not offered at all.
     */
    private static void clickRow(GridView grid, int checkBoxId, String className) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (className.equals(((AppDataBean) grid.getAdapter().getItem(i)).getClassName())) {
                ((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(checkBoxId)).performClick();
                return;
            }
        }
        throw new AssertionError(className + " not offered");
    }

    /**
     * Reduces the beans to class names so lists compare by value.
     */
    private static List<String> classNames(List<AppDataBean> apps) {
        List<String> names = new ArrayList<>();
        for (AppDataBean bean : apps) {
            names.add(bean.getClassName());
        }
        return names;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // Reads the message text of an AlertDialog from the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
