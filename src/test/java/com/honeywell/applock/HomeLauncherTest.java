/*
 * Drives HomeLauncherActivity under Robolectric for a logged-in account. The grid must show only
 * whitelisted apps and start a tapped app in a new task. Logout must ask for confirmation, or for
 * the password when logout verification is on. Admin must get a password-change prompt and the
 * admin menus. Package broadcasts must keep the grid and whitelists right, and MDM device values
 * must fill the bottom panel and its Code 128 image. Each test stores the current user in
 * AdminSettings before building the activity, and then waits for the grid to settle before it
 * asserts.
 */
package com.honeywell.applock;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.honeywell.applock.activity.AdminSettingActivity;
import com.honeywell.applock.activity.ChangePasswordActivity;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.activity.UserSettingActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the home launcher (HomeLauncherActivity) of a logged-in user. */
public class HomeLauncherTest extends AppTestBase {
    /**
     * The activity from the latest startLauncher call; each call replaces it.
     */
    private HomeLauncherActivity home;
    /**
     * The value knownApp returned for the mail app, passed to insertUserWhitelist as that app's
     * id.
     */
    private int mail;

    @Before
    public void aliceWithMailWhitelisted() {
        mail = knownApp("com.example.mail", "com.example.mail.Main", "Mail");
        // The password is stored through AppLockSetup.convertPassword, and the tests later type
        // the plain text.
        db().insertUser("alice", new AppLockSetup().convertPassword("alice123"));
        db().insertUserWhitelist(db().getUserId("alice"), mail);
    }

    private void startLauncher(String user) {
        // The current user is set before the activity is built, so the activity that starts next
        // belongs to that user.
        AdminSettings.setCurrentUser(app, user);
        home = Robolectric.buildActivity(HomeLauncherActivity.class).setup().get();
        // Either the no-data view becomes visible (nothing to show) or the grid gets any label;
        // either one ends the wait.
        waitUntil(() -> home.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE
                || !gridLabels(home).isEmpty());
    }

    private AlertDialog latestDialog() {
        // Idling first lets a dialog posted by the preceding click actually appear before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String startedClass() {
        // Each call takes one intent off the queue of started activities, so repeated calls see
        // successive starts.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void userSeesOnlyWhitelistedAppsAndTapStartsOne() {
        knownApp("com.example.maps", "com.example.maps.Main", "Maps");
        startLauncher("alice");
        // Maps is known but not whitelisted for this user, so only Mail appears.
        assertEquals(Arrays.asList("Mail"), gridLabels(home));
        assertEquals("alice", home.getTitle().toString());

        // Starts already queued by the launch are dropped, so the next intent read comes from the
        // tap.
        shadowOf(app).clearNextStartedActivities();
        GridView grid = home.findViewById(R.id.apps_list);
        // The tap is simulated with a freshly made view for position 0 and id 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", started.getComponent().getPackageName());
        // FLAG_ACTIVITY_NEW_TASK must be set, so the app opens in its own task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void logoutAsksConfirmationOrThePasswordWhenVerifyIsOn() {
        startLauncher("alice");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.comfirm_log_out), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming clears the current user to an empty name, sets login status 2 and opens
        // LoginActivity.
        assertEquals("", AdminSettings.getCurrentUser(app));
        assertEquals(2, AdminSettings.getLoginStatus(app));
        assertEquals(LoginActivity.class.getName(), startedClass());

        // A fresh launcher is needed because the first logout left the session at the login page.
        AdminSettings.setLogoutVerifyEnabled(app, true);
        startLauncher("alice");
        // The wrong password comes first; after it the user is still logged in, so the same menu
        // can be used again for the right one.
        for (String typed : new String[]{"wrong123", "alice123"}) {
            shadowOf(home).clickMenuItem(R.id.action_logout);
            AlertDialog verify = latestDialog();
            ((EditText) verify.findViewById(R.id.txt_password)).setText(typed);
            verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (typed.equals("wrong123")) {
                assertEquals(app.getString(R.string.pwd_not_correct), ShadowToast.getTextOfLatestToast());
                assertEquals("alice", AdminSettings.getCurrentUser(app));
            }
        }
        // After the loop, the latest toast is the success message from the right password.
        assertEquals(app.getString(R.string.verify_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", AdminSettings.getCurrentUser(app));
        assertEquals(2, AdminSettings.getLoginStatus(app));
    }

    @Test
    public void adminIsAskedToChangeDefaultPasswordAndMenuOpensSettingsAndAbout() {
        startLauncher("admin");
        // The clock is moved a second before the lookup, so a prompt posted with a delay has time
        // to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog prompt = latestDialog();
        assertEquals(app.getString(R.string.admin_password_change_info), message(prompt));
        shadowOf(app).clearNextStartedActivities();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent change = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // The NAME extra tells ChangePasswordActivity whose password to change.
        assertEquals("admin", change.getStringExtra("NAME"));

        shadowOf(home).clickMenuItem(R.id.action_preferences);
        assertEquals(AdminSettingActivity.class.getName(), startedClass());

        shadowOf(home).clickMenuItem(R.id.action_show_about);
        AlertDialog about = latestDialog();
        // The about title is the title string followed by the version "1.0".
        assertEquals(app.getString(R.string.about_title) + "1.0",
                ((TextView) about.findViewById(R.id.about_title)).getText().toString());

        // a user gets no password prompt, and the user's own quick settings
        startLauncher("alice");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds on, the latest dialog is still the earlier about dialog, which proves this
        // account got no prompt.
        assertSame(about, latestDialog());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.action_preferences);
        Intent prefs = shadowOf(app).getNextStartedActivity();
        assertEquals(UserSettingActivity.class.getName(), prefs.getComponent().getClassName());
        assertEquals("alice", prefs.getStringExtra("NAME"));
    }

    @Test
    public void packageBroadcastsKeepGridAndWhitelistsRight() throws Exception {
        startLauncher("alice");
        assertEquals(Arrays.asList("Mail"), gridLabels(home));

        // removed: gone from the grid, but alice keeps its whitelist entry for a reinstall
        shadowOf(app.getPackageManager()).removePackage("com.example.mail");
        // The broadcast carries a package: URI, as a system package broadcast does.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        waitUntil(() -> gridLabels(home).isEmpty());
        // The whitelist row survives the removal, so a reinstall shows the app again.
        assertEquals(1, db().getWhitelistAppsForUser("alice").size());

        installApp("com.example.mail", "com.example.mail.Main", "Mail");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mail")));
        waitUntil(() -> gridLabels(home).equals(Arrays.asList("Mail")));

        // a new app goes on admin's whitelist only
        installApp("com.example.maps", "com.example.maps.Main", "Maps");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        // Admin's whitelist grows to two (mail and maps), while this user's stays at one and the
        // grid is unchanged.
        waitUntil(() -> db().getWhitelistAppsForUser("admin").size() == 2);
        assertEquals(1, db().getWhitelistAppsForUser("alice").size());
        assertEquals(Arrays.asList("Mail"), gridLabels(home));

        // two installs queued behind a busy task are each taken in
        Field executorField = HomeLauncherActivity.class.getDeclaredField("executor");
        executorField.setAccessible(true);
        // A task blocked on this latch occupies the executor, so the work from both installs has
        // to queue behind it.
        CountDownLatch busy = new CountDownLatch(1);
        ((ExecutorService) executorField.get(home)).execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed.
                Thread.currentThread().interrupt();
            }
        });
        for (String name : new String[]{"notes", "clock"}) {
            installApp("com.example." + name, "com.example." + name + ".Main", name);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example." + name)));
        }
        // Idling runs both receivers, so both installs are queued before the blocking task is
        // released.
        ShadowLooper.idleMainLooper();
        busy.countDown();
        // Four entries means mail, maps, notes and clock, so neither queued install was lost.
        waitUntil(() -> db().getWhitelistAppsForUser("admin").size() == 4);
    }

    @Test
    public void bottomPanelShowsMdmDeviceInfoAndCode128OfTheDeviceName() throws Exception {
        startLauncher("alice");
        // With no MDM values stored, the panel stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.bottom_panel).getVisibility());

        // The device values come from the Settings.System keys "mdmDeviceName" and
        // "mdmDeviceHolder".
        Settings.System.putString(app.getContentResolver(), "mdmDeviceName", "DEV-0042");
        Settings.System.putString(app.getContentResolver(), "mdmDeviceHolder", "Bob");
        // The launcher is rebuilt because the panel is filled when the activity starts.
        startLauncher("alice");
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_panel).getVisibility());
        assertEquals(app.getString(R.string.device_owner, "Bob"),
                ((TextView) home.findViewById(R.id.device_owner)).getText().toString());
        assertEquals(app.getString(R.string.device_alias, "DEV-0042"),
                ((TextView) home.findViewById(R.id.device_alias)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.dn_code)).getDrawable()).getBitmap();
        // The ARGB pixels are copied row by row, with a stride equal to the width.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing turns the pixels into luminance, binarizes them and decodes a one-dimensional Code
        // 128 symbol back into text.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("DEV-0042", new Code128Reader().decode(image).getText());
    }
}
