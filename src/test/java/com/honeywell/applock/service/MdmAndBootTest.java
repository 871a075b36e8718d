/*
 * Drives the app's broadcast entry points, boot completion and MDM commands. It checks their
 * effects on AdminSettings, enabled components, started activities and services, and replies to
 * the MDM agent. mdm sends a broadcast whose action is ACTION plus the command, with a messageId
 * built from the command and an optional userName. It then idles the main looper so the receiver
 * has run. A service started by a receiver is only recorded by Robolectric, not run.
 * runStartedUpdateService therefore pops the next started service, checks its class and reason,
 * and calls onHandleIntent itself; it must come right after the trigger that started it.
 */
package com.honeywell.applock.service;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.honeywell.applock.AppTestBase;
import com.honeywell.applock.R;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppLockManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (BootCompleteReceiver → ApplyUpdateService) and 13 (MdmCmdReceiver commands). */
public class MdmAndBootTest extends AppTestBase {
    private static final String ACTION = "com.honeywell.applock.action.";
    private static final String AGENT = "com.honeywell.tools.litemdmagent";

    private void mdm(String command, String userName) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(ACTION + command).setPackage(app.getPackageName());
        // For example, the LOCK_USER command carries "m-LOCK_USER", which the reply must echo
        // back.
        intent.putExtra("messageId", "m-" + command);
        intent.putExtra("userName", userName);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The broadcast sent back to the MDM agent with that action, the latest one. */
    private Intent reply(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks newest first because one test may record several replies with one action. The
        // second LOCK_USER must be read from the later, successful reply, not the earlier refusal.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                // A reply with the right action but sent to another package fails the test here
                // rather than being skipped.
                assertEquals(AGENT, sent.get(i).getPackage());
                return sent.get(i);
            }
        }
        return null;
    }

    /** Runs the update service that the last step started, as Android would. */
    private void runStartedUpdateService(String reason) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ApplyUpdateService.class.getName(), intent.getComponent().getClassName());
        // The reason tells the triggers apart: "mdm_notify" after CONFIG_UPDATED, "boot_completed"
        // after boot.
        assertEquals(reason, intent.getStringExtra("started_reason"));
        Robolectric.buildIntentService(ApplyUpdateService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private int enabledSetting(Class<?> activity) {
        // Gives the explicitly set state, so comparing it with ENABLED proves that the code
        // switched the component on.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, activity));
    }

    @Test
    public void fetchConfigRepliesWithTheExportedConfiguration() {
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        mdm("FETCH_CONFIG", null);

        Bundle result = reply(ACTION + "CONFIG_UPLOADED").getBundleExtra("resultData");
        assertEquals("m-FETCH_CONFIG", result.getString("messageId"));
        // The config is sent encrypted. Finding both quoted names after decrypting shows that both
        // the new user and admin were exported.
        String json = new AppLockSetup().decryptText(result.getString("configJson"));
        assertTrue(json.contains("\"bobby1\""));
        assertTrue(json.contains("\"admin\""));
        // The fetch also leaves the manager in kiosk mode.
        assertTrue(new AppLockManager(app).isKioskMode());
    }

    @Test
    public void logoutAndLockUserMoveToLoginPageAndLogTheNamedUserIn() {
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        // The test starts from admin logged in, lock state 0, so LOGOUT has something to undo.
        AdminSettings.setLockState(app, 0);
        AdminSettings.setCurrentUser(app, "admin");

        mdm("LOGOUT", null);
        // LOGOUT leaves status 2, the same value the other tests pass to logout for the logged-out
        // state.
        assertEquals(2, AdminSettings.getLoginStatus(app));
        assertFalse(AdminSettings.hasLoginAccount(app));
        assertEquals("", AdminSettings.getCurrentUser(app));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(LoginActivity.class));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // an unknown user is refused
        mdm("LOCK_USER", "nobody9");
        // The default true makes a missing result extra fail the assertion, as well as a false
        // one.
        assertFalse(reply(ACTION + "LOCK_USER_RESULT").getBooleanExtra("result", true));
        assertEquals(app.getString(R.string.invalid_username), ShadowToast.getTextOfLatestToast());
        // A refused name is not kept as pending.
        assertEquals("", AdminSettings.getPendingUsername(app));

        // a known user is logged in when the login page resumes
        shadowOf(app).clearNextStartedActivities();
        mdm("LOCK_USER", "bobby1");
        Intent result = reply(ACTION + "LOCK_USER_RESULT");
        // Here the default is false, so only an explicit true passes.
        assertTrue(result.getBooleanExtra("result", false));
        assertEquals("m-LOCK_USER", result.getStringExtra("messageId"));
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        // Cleared again so that the check of the home launcher sees only what LoginActivity itself
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // setup() takes the activity through resume, where the pending name becomes the current
        // user and is then cleared.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals("bobby1", AdminSettings.getCurrentUser(app));
        assertTrue(AdminSettings.hasLoginAccount(app));
        assertEquals(0, AdminSettings.getLoginStatus(app));
        assertEquals("", AdminSettings.getPendingUsername(app));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(HomeLauncherActivity.class));
        assertEquals(HomeLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void configUpdatedRunsTheUpdateServiceAndUninstallSwitchesTheLockOff() {
        // CONFIG_UPDATED with the lock off: the update moves from the launcher to the login page
        app.getSharedPreferences("FILE_RECORD", 0).edit().putString("DIGEST_LOCKAPPJSON", "x").commit();
        mdm("CONFIG_UPDATED", null);
        runStartedUpdateService("mdm_notify");
        assertFalse(app.getSharedPreferences("FILE_RECORD", 0).contains("DIGEST_LOCKAPPJSON"));
        // After the update the status is 1. This differs from 0 (logged in), 2 (logged out) and
        // the -1 that uninstalling leaves below.
        assertEquals(1, AdminSettings.getLoginStatus(app));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(LoginActivity.class));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // UNINSTALL_FROM_SERVER: lock off, then the system is asked to remove this package
        shadowOf(app).clearNextStartedActivities();
        mdm("UNINSTALL_FROM_SERVER", null);
        assertEquals(-1, AdminSettings.getLoginStatus(app));
        Intent delete = shadowOf(app).getNextStartedActivity(); // the latest first
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), delete.getData());
        // The earlier of the two starts was a home intent, sent before the delete request.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bootLogsTheAutoLoginUserInOnTheHomeLauncherAndStartsAutoRun() {
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        db().insertUserWhitelist(db().getUserId("bobby1"), knownApp("com.example.mail", "com.example.mail.Main", "Mail"));
        // Boot starts from the logged-out state, lock state 2.
        AdminSettings.logout(app, 2);

        // an auto-login user that no longer exists is dropped
        AdminSettings.setAutoLoginUser(app, "ghost1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        runStartedUpdateService("boot_completed");
        // The name is replaced with "None" rather than cleared, and nobody is logged in.
        assertEquals("None", AdminSettings.getAutoLoginUser(app));
        assertFalse(AdminSettings.hasLoginAccount(app));
        // AutoRunService is still started with nobody logged in; AutoRunTest shows it starts
        // nothing then.
        assertEquals(AutoRunService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // an existing one is logged in on the home launcher, and auto-run follows once
        AdminSettings.setAutoLoginUser(app, "bobby1");
        // Drops any starts left from the first boot, so the next read belongs to this boot.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        runStartedUpdateService("boot_completed");
        assertEquals("bobby1", AdminSettings.getCurrentUser(app));
        assertTrue(AdminSettings.hasLoginAccount(app));
        assertEquals(0, AdminSettings.getLoginStatus(app));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Resolving a home intent proves that the system now picks HomeLauncherActivity as home,
        // not just that it was started.
        assertEquals(HomeLauncherActivity.class.getName(),
                app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeLauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AutoRunService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second null read proves that auto-run was started exactly once for this boot.
        assertNull(shadowOf(app).getNextStartedService());
        HomeLauncherActivity launcher = Robolectric.buildActivity(HomeLauncherActivity.class, started).setup().get();
        // The grid fills after the activity is set up, so the test polls until labels appear. It
        // then expects only the one whitelisted app, labelled "Mail".
        waitUntil(() -> !gridLabels(launcher).isEmpty());
        assertEquals(List.of("Mail"), gridLabels(launcher));
    }
}
