/*
 * Tests a user's quick-settings screen in UserSettingActivity. A user is stored with chosen
 * setting names, and the screen opened with that NAME extra must list only the stored entries the
 * device supports. Each entry must open its own system settings action, and the enablenet switch
 * must toggle mobile data with a toast. telephonyDevice sets telephony and SIM state and rebuilds
 * the settings rows. Support is checked when the screen opens, so changing a feature and reopening
 * the screen shows the change.
 */
package com.honeywell.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.telephony.TelephonyManager;

import com.honeywell.applock.activity.UserSettingActivity;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.secure.AppLockSetup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a user's quick settings (UserSettingActivity hosting QuickSettingsFragment). */
public class QuickSettingsTest extends AppTestBase {

    /** A device with telephony (and a SIM when asked), its settings rows made as start-up makes them there. */
    private void telephonyDevice(boolean sim) {
        // The telephony feature and the SIM state are set before the settings rows are rebuilt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(
                sim ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        // All tb_settings rows are deleted first, so insertDefaultSettings does not add rows next
        // to those already there.
        db().getWritableDatabase().delete("tb_settings", null, null);
        db().insertDefaultSettings();
    }

    private void userWith(String name, List<String> settings) {
        // The password plays no part here; only the user row is needed.
        db().insertUser(name, new AppLockSetup().convertPassword("secret1"));
        for (String setting : settings) {
            // Each setting name is mapped to its id and linked to the user.
            db().insertUserSetting(db().getUserId(name), db().getSettingId(setting));
        }
    }

    private PreferenceFragmentCompat open(String name) {
        Intent intent = new Intent(app, UserSettingActivity.class).putExtra("NAME", name);
        // The NAME extra chooses whose stored settings the screen shows.
        UserSettingActivity activity = Robolectric.buildActivity(UserSettingActivity.class, intent).setup().get();
        // Idling lets the fragment add its preferences before it is fetched.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Only top-level keys are read, in their displayed order.
     */
    private static List<String> shownKeys(PreferenceFragmentCompat fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys.add(screen.getPreference(i).getKey());
        }
        return keys;
    }

    @Test
    public void eachAllowedSettingOpensItsScreenAndSwitchTogglesMobileData() {
        telephonyDevice(true);
        List<String> all = new ArrayList<>();
        // The user is given every setting name the database holds.
        for (SettingsBean bean : db().getAllSettings()) {
            all.add(bean.getName());
        }
        userWith("erin01", all);
        // The power-usage intent is given a resolving activity, so the battery entry has a screen
        // to open.
        Intent battery = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        ResolveInfo batteryScreen = new ResolveInfo();
        batteryScreen.activityInfo = new android.content.pm.ActivityInfo();
        batteryScreen.activityInfo.packageName = "com.android.settings";
        batteryScreen.activityInfo.name = "com.android.settings.Battery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(battery, batteryScreen);

        PreferenceFragmentCompat fragment = open("erin01");
        String[][] screens = {
                {"wifisetting", "android.settings.WIFI_SETTINGS"},
                {"bluetoothsetting", "android.settings.BLUETOOTH_SETTINGS"},
                {"mobilesetting", Settings.ACTION_DATA_ROAMING_SETTINGS},
                {"amountsetting", Settings.ACTION_DATA_USAGE_SETTINGS},
                {"soundsetting", "android.settings.SOUND_SETTINGS"},
                {"displaysetting", "android.settings.DISPLAY_SETTINGS"},
                {"storagesetting", Settings.ACTION_INTERNAL_STORAGE_SETTINGS},
                {"batterysetting", Intent.ACTION_POWER_USAGE_SUMMARY},
                {"keysetting", Settings.ACTION_HARD_KEYBOARD_SETTINGS},
                {"scansetting", Settings.ACTION_SETTINGS},
                {"datesetting", "android.settings.DATE_SETTINGS"},
        };
        // One more than the screens is expected: the enablenet switch.
        assertEquals(screens.length + 1, shownKeys(fragment).size());
        for (String[] screen : screens) {
            fragment.findPreference(screen[0]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            // The key is the failure message, so a failure names the entry; when nothing was
            // started, the action compares as null.
            assertEquals(screen[0], screen[1], started == null ? null : started.getAction());
        }

        SwitchPreferenceCompat net = (SwitchPreferenceCompat) fragment.findPreference("enablenet");
        boolean before = net.isChecked();
        net.performClick();
        ShadowLooper.idleMainLooper();
        // The click flips the switch, and the toast names the new state.
        assertEquals(!before, net.isChecked());
        assertEquals(app.getString(before ? R.string.preferences_net_off : R.string.preferences_net_on),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyStoredSettingsTheDeviceSupportsStay() {
        telephonyDevice(false);
        userWith("erin01", Arrays.asList("wifisetting", "mobilesetting", "enablenet"));
        // stored but without a SIM: no mobile-data switch
        assertEquals(Arrays.asList("wifisetting", "mobilesetting"), shownKeys(open("erin01")));

        // stored but without telephony: no mobile network entry
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // The screen is reopened because support is checked only when it opens.
        PreferenceFragmentCompat fragment = open("erin01");
        assertEquals(Arrays.asList("wifisetting"), shownKeys(fragment));
        // Bluetooth was never stored for this user, so it stays absent.
        assertNull(fragment.findPreference("bluetoothsetting"));

        userWith("frank1", new ArrayList<>());
        // A user with no stored settings gets an empty screen.
        assertEquals(new ArrayList<String>(), shownKeys(open("frank1")));
    }
}
