/*
 * Robolectric tests for the admin settings screen. They open AdminSettingActivity, find its
 * PreferenceFragmentCompat in R.id.content, click preferences and dialog buttons, and check the
 * stored settings, started activities, toasts and the exported file. The helpers idle the main
 * looper before reading the fragment or the latest dialog, and again after a button press, so that
 * posted transactions, dialog shows and toasts have run before any assert. The second test follows
 * the App Lock switch through its enable and disable dialogs and the admin-only rule that applies
 * while locked.
 */
package com.honeywell.applock;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.honeywell.applock.activity.AdminSettingActivity;
import com.honeywell.applock.activity.ManageUserActivity;
import com.honeywell.applock.activity.ScanActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppLockManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: AdminSettingActivity hosting SettingsFragment, and the App Lock switch's dialogs. */
public class AdminSettingsTest extends AppTestBase {

    /**
     * Idling first lets the fragment transaction committed during setup run, so the fragment can
     * be found by its container id.
     */
    private static PreferenceFragmentCompat fragmentOf(AdminSettingActivity activity) {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * ShadowDialog gives the dialog shown most recently; idling first lets a show posted by the
     * preceding click take place.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets the button listener's posted work, such as toasts or finishing,
     * complete before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adminOptionsAreStoredAndEntriesOpenTheirScreens() throws Exception {
        // A second user gives the auto-login list and the exported JSON a name besides admin.
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        AdminSettingActivity activity = Robolectric.buildActivity(AdminSettingActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragmentOf(activity);

        // In a fresh app the lock switch starts unchecked.
        assertFalse(((SwitchPreferenceCompat) fragment.findPreference("applock_switch")).isChecked());

        // check boxes
        fragment.findPreference("enable_logout_verify").performClick();
        // Each click toggles a check box preference, and the asserts read the stored result back
        // through AdminSettings.
        fragment.findPreference("enable_mtp").performClick();
        assertTrue(AdminSettings.isLogoutVerifyEnabled(app));
        assertTrue(AdminSettings.isMtpEnabled(app));

        // auto-login list: the users but admin, then None
        ListPreference autoLogin = (ListPreference) fragment.findPreference("key_auto_login");
        List<CharSequence> entries = Arrays.asList(autoLogin.getEntries());
        assertTrue(entries.contains("bobby1"));
        assertFalse(entries.contains("admin"));
        assertEquals(app.getString(R.string.none), entries.get(entries.size() - 1));
        // With no auto-login user stored, the value is "None", while the last entry shows the
        // localized R.string.none text.
        assertEquals("None", autoLogin.getValue());
        // callChangeListener runs the fragment's listener as a selection would; it returns true,
        // stores the user and sets the summary to the name.
        assertTrue(autoLogin.callChangeListener("bobby1"));
        assertEquals("bobby1", AdminSettings.getAutoLoginUser(app));
        assertEquals("bobby1", autoLogin.getSummary());

        // entries that open other screens
        fragment.findPreference("manage_users").performClick();
        // getNextStartedActivity takes the started intents in order, so each check sees the intent
        // from the click just before it.
        assertEquals(ManageUserActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        fragment.findPreference("scandeploy").performClick();
        assertEquals(ScanActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // about text
        fragment.findPreference("editabout").performClick();
        AlertDialog about = latestDialog();
        ((EditText) about.findViewById(R.id.edit_area)).setText("Depot 7");
        press(about, DialogInterface.BUTTON_POSITIVE);
        // The positive button saves the edited text, and a new AppLockManager reads it back, which
        // shows it was persisted.
        assertEquals("Depot 7", new AppLockManager(app).readAbout());
        assertEquals(app.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());

        // export configuration, confirmed, runs on a worker thread
        File exported = new File(AppLockManager.storageDir, "AppLock.json");
        exported.delete();
        fragment.findPreference("export_configuration").performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Polls up to 200 times at 20 ms each, about 4 seconds, for the worker thread to create
        // the file.
        for (int i = 0; i < 200 && !exported.isFile(); i++) {
            Thread.sleep(20);
        }
        // The file can exist before it is fully written and before the toast is posted, so the
        // test waits a little longer and then idles the looper to run the posted toast.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertTrue(exported.length() > 0);
        // The file holds encrypted text; AppLockSetup.decryptText turns it back into JSON that
        // names the user.
        String json = new AppLockSetup().decryptText(new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
        assertTrue(json.contains("bobby1"));
        assertEquals(app.getString(R.string.json_stored, AppLockManager.storageDir), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLockSwitchCancelRevertsItAndLockedScreenIsAdminOnly() {
        AdminSettingActivity activity = Robolectric.buildActivity(AdminSettingActivity.class).setup().get();
        SwitchPreferenceCompat lock = (SwitchPreferenceCompat) fragmentOf(activity).findPreference("applock_switch");

        // Clicking the switch does not toggle it right away; it first shows the enable prompt.
        lock.performClick();
        AlertDialog enable = latestDialog();
        assertEquals(app.getString(R.string.prompt_enable),
                ((TextView) enable.findViewById(android.R.id.message)).getText().toString());
        // Cancelling leaves the switch unchecked, and the login status stays -1, the value that
        // goes with the lock being off in these checks.
        press(enable, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(lock.isChecked());
        assertEquals(-1, AdminSettings.getLoginStatus(app));
        assertFalse(activity.isFinishing());

        // while locked, the screen is for admin only, and cancelling the switch-off keeps the lock
        AdminSettings.setLockState(app, 0);
        AdminSettings.setCurrentUser(app, "bobby1");
        assertTrue(Robolectric.buildActivity(AdminSettingActivity.class).setup().get().isFinishing());
        AdminSettings.setCurrentUser(app, "admin");
        AdminSettingActivity adminScreen = Robolectric.buildActivity(AdminSettingActivity.class).setup().get();
        assertFalse(adminScreen.isFinishing());
        lock = (SwitchPreferenceCompat) fragmentOf(adminScreen).findPreference("applock_switch");
        // A new screen shows the stored lock state, so the switch starts checked.
        assertTrue(lock.isChecked());
        lock.performClick();
        // Cancelling the disable dialog keeps the switch checked and the status at 0.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lock.isChecked());
        assertEquals(0, AdminSettings.getLoginStatus(app));

        // switched off, then on again on the same screen: the enable dialog comes back
        lock.performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, AdminSettings.getLoginStatus(app));
        lock.performClick();
        AlertDialog again = latestDialog();
        assertEquals(app.getString(R.string.prompt_enable),
                ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, AdminSettings.getLoginStatus(app));
        // Confirming the enable sets status 0 and finishes the settings screen.
        assertTrue(adminScreen.isFinishing());
    }
}
