/*
 * Builds the admin preference screen from R.xml.admin_preference and wires each control to
 * AdminSettings. The App Lock switch asks for confirmation before enabling or disabling, the two
 * checkboxes write logout verification and MTP straight through, and the auto-login list is
 * rebuilt from the user database on each resume. onCreate looks up the preferences and reads the
 * stored state. onPreferenceChange routes by preference identity and onPreferenceClick by key,
 * while the dialog callbacks do the actual work. A RefreshEvent on the EventBus re-reads the two
 * checkbox settings on the main thread; registration spans onCreate to onDestroy.
 */
package com.honeywell.applock.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.core.DefaultInitializer;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private SwitchPreferenceCompat appLockSwitch = null;
    private CheckBoxPreference logoutVerifyPref = null;
    private CheckBoxPreference mtpPref = null;
    private ListPreference autoLoginPref = null;
    /**
     * Read from AdminSettings in onCreate and cleared only by onDisableConfirmed; confirming the
     * enable finishes the activity instead of updating this field.
     */
    private boolean appLockEnabled;
    private AppLockManager appLockManager;

    private void startBackgroundTask() {

        Thread thread = new Thread() {
            @Override
            public void run() {
            }
        };
        thread.start();
    }

    /**
     * Maps the stored "None" sentinel to the localized label; any real user name is shown
     * unchanged.
     */
    private String displayValue(String userName) {
        return "None".equals(userName) ? getString(R.string.none) : userName;
    }

    private void exportConfigFile() {
        appLockManager.exportConfig(true);
    }

    /**
     * Used by the delayed check in onCreate, so the scan-deploy entry is still removed if the
     * one-dimensional state becomes true within the first second.
     */
    private void removeScanDeployIfOneDimensional(PreferenceCategory otherActionsPrefCategory, PreferenceScreen barcodePreference) {
        if (appLockManager.isOneDimensional()) {
            otherActionsPrefCategory.removePreference(barcodePreference);
        }
    }

    /**
     * Writes lock state 0, then validates the stored auto-login user so that it becomes the
     * current user if it still exists, and finally closes the hosting activity.
     */
    private void onEnableConfirmed(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        AdminSettings.setLockState(activity, 0);
        DefaultInitializer defaultInitializer = new AppLockSetup();
        defaultInitializer.validateAutoLoginUser(getActivity());
        appLockSwitch.setChecked(true);
        getActivity().finish();
    }

    /**
     * Cancelling returns the switch to off, undoing the change the user made before the dialog
     * appeared.
     */
    private void onEnableCancelled(DialogInterface dialog, int which) {
        appLockSwitch.setChecked(false);
    }

    /**
     * Clears appLockEnabled so that switching on again shows the enable dialog, and broadcasts
     * APP_NORMAL_NOTIFICATION before AdminSettings.disableAppLock runs.
     */
    private void onDisableConfirmed(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        appLockSwitch.setChecked(false);
        appLockEnabled = false;
        Intent intent = new Intent();
        intent.setAction("APP_NORMAL_NOTIFICATION");
        activity.sendBroadcast(intent);
        AdminSettings.disableAppLock(activity);
    }

    /**
     * Cancelling returns the switch to on, because the stored App Lock state was not changed.
     */
    private void onDisableCancelled(DialogInterface dialog, int which) {
        appLockSwitch.setChecked(true);
    }

    /**
     * The export runs on a new thread, off the main thread where the dialog callback is delivered.
     */
    private void exportConfiguration(DialogInterface dialog, int which) {
        Thread thread = new Thread(() -> {
            exportConfigFile();
        });
        thread.start();
    }

    /**
     * Any existing about file is deleted first, so writeAbout starts from no file; a toast then
     * reports the save.
     */
    private void saveAboutText(EditText edit, DialogInterface dialog, int which) {
        if (appLockManager.hasAboutFile()) {
            appLockManager.deleteAboutFile();
        }
        appLockManager.writeAbout(edit.getText().toString());
        ToastUtil.show(getString(R.string.save_successful));
    }

    /**
     * Returning true lets the ListPreference keep the chosen value; the summary shows it through
     * displayValue, and AdminSettings stores the raw name or "None".
     */
    private boolean onAutoLoginChanged(Activity activity, Preference preference, Object val) {
        String userName = val.toString();
        preference.setSummary(displayValue(userName));
        AdminSettings.setAutoLoginUser(activity, userName);
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setEnabled(false);
        // Only the App Lock switch and the two checkboxes register this fragment as change
        // listener, and all three deliver Boolean values; the auto-login list has its own
        // listener.
        Boolean boolVal = (Boolean) newValue;

        if (preference == appLockSwitch) {
            // A dialog appears only when the new value differs from appLockEnabled, which is read
            // in onCreate and cleared when switching off is confirmed.
            if (boolVal && !appLockEnabled) {
                DialogUtils.showTwoButtonDialog(getActivity(), R.string.title_enable,
                        R.string.prompt_enable,
                        (dialog, which) -> onEnableConfirmed(dialog, which)
                        , (dialog, which) -> onEnableCancelled(dialog, which));
            } else if (!boolVal && appLockEnabled) {
                DialogUtils.showTwoButtonDialog(getActivity(), R.string.title_disable,
                        R.string.prompt_disable,
                        (dialog, which) -> onDisableConfirmed(dialog, which),
                        (dialog, which) -> onDisableCancelled(dialog, which));
            }
        } else if (preference == logoutVerifyPref) {
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            AdminSettings.setLogoutVerifyEnabled(activity, boolVal);
        } else if (preference == mtpPref) {
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            AdminSettings.setMtpEnabled(activity, boolVal);
        }
        preference.setEnabled(true);
        // Returning true lets the switch show the new position at once; the dialog callbacks later
        // confirm it or set it back.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat calls onCreatePreferences during super.onCreate, so the
        // findPreference lookups below find the inflated hierarchy.
        super.onCreate(savedInstanceState);
        AppLockManager.logDebug(TAG, "onCreate");


        FragmentActivity activity = getActivity();
        appLockManager = new AppLockManager(activity);

        Objects.requireNonNull(activity);
        boolean logoutVerify = AdminSettings.isLogoutVerifyEnabled(activity);
        boolean mtp = AdminSettings.isMtpEnabled(activity);

        // Registered here and unregistered in onDestroy, so RefreshEvent is received for the whole
        // life of the fragment.
        EventBus.getDefault().register(this);

        logoutVerifyPref = (CheckBoxPreference) findPreference("enable_logout_verify");
        logoutVerifyPref.setOnPreferenceChangeListener(this);
        logoutVerifyPref.setChecked(logoutVerify);

        mtpPref = (CheckBoxPreference) findPreference("enable_mtp");
        mtpPref.setOnPreferenceChangeListener(this);
        mtpPref.setChecked(mtp);

        PreferenceScreen exportPreference = (PreferenceScreen) findPreference("export_configuration");
        exportPreference.setOnPreferenceClickListener(this);

        final PreferenceCategory otherActionsPrefCategory = (PreferenceCategory) findPreference("category_other_actions");
        final PreferenceScreen barcodePreference = (PreferenceScreen) findPreference("scandeploy");
        // If the manager already reports one-dimensional, scan-deploy is removed at once;
        // otherwise it is checked once more after 1000 ms on the main looper.
        if (appLockManager.isOneDimensional()) {
            otherActionsPrefCategory.removePreference(barcodePreference);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                removeScanDeployIfOneDimensional(otherActionsPrefCategory, barcodePreference);
            }, 1000);
        }

        PreferenceScreen editAboutPref = (PreferenceScreen) findPreference("editabout");
        editAboutPref.setOnPreferenceClickListener(this);

        appLockSwitch = (SwitchPreferenceCompat) findPreference("applock_switch");
        appLockSwitch.setOnPreferenceChangeListener(this);

        // The switch handler compares against this value; onDisableConfirmed keeps it in step.
        appLockEnabled = AdminSettings.isAppLockEnabled(getActivity());
        appLockSwitch.setChecked(appLockEnabled);

        // Only looked up here; its entries, value, summary and listener are set in onResume.
        autoLoginPref = (ListPreference) findPreference("key_auto_login");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The clicked preference is made unselectable while its action starts and made selectable
        // again before returning, even for keys that match no case.
        preference.setSelectable(false);

        String key = preference.getKey();

        switch (key) {
            case "export_configuration":
                DialogUtils.showTwoButtonDialog(getActivity(), android.R.string.dialog_alert_title,
                        R.string.export_confirm_warning,
                        (dialog, which) -> exportConfiguration(dialog, which), null);
                break;

            case "update":
                startBackgroundTask();
                break;

            case "editabout":
                FragmentActivity activity = getActivity();
                Objects.requireNonNull(activity);
                LayoutInflater inflater = (LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                View view = inflater
                        .inflate(R.layout.edit_about_layout, null);

                final EditText edit = (EditText) view.findViewById(R.id.edit_area);

                Objects.requireNonNull(appLockManager);
                String text = appLockManager.readAbout();
                edit.setText(text);
                // The cursor is placed after the loaded text, so typing appends to it.
                edit.setSelection(text.length());

                DialogUtils.showViewTwoButtonDialog(getActivity(), R.string.edit_about_title, view,
                        (dialog, which) -> saveAboutText(edit, dialog, which), null);
                break;
        }

        preference.setSelectable(true);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        boolean logoutVerify = AdminSettings.isLogoutVerifyEnabled(activity);
        boolean mtp = AdminSettings.isMtpEnabled(getActivity());
        Objects.requireNonNull(logoutVerifyPref);
        logoutVerifyPref.setChecked(logoutVerify);
        Objects.requireNonNull(mtpPref);
        mtpPref.setChecked(mtp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (Up) button closes the activity, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            activity.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        AppLockManager.logDebug(TAG, "onResume");
        Activity activity = getActivity();

        AppDatabase db = AppDatabase.getInstance(activity);
        List<String> users = db.getUserNames();

        // remove admin so it doesn't show up
        users.remove("admin");
        int sizeUsers = users.size();

        // +1 to allow for none
        String[] entries = users.toArray(new String[sizeUsers + 1]);

        // add none
        entries[sizeUsers] = "None";
        // values keeps the "None" sentinel that AdminSettings stores, while entries shows the
        // localized label, so the two arrays differ only in their last slot.
        String[] values = entries.clone();

        entries[sizeUsers] = getString(R.string.none);
        autoLoginPref.setEntries(entries);
        autoLoginPref.setEntryValues(values);

        String userName = AdminSettings.getAutoLoginUser(activity);
        // A stored auto-login user that is missing from the database is reset to "None" both in
        // settings and in the list, the same rule validateAutoLoginUser applies.
        if (!db.hasUser(userName)) {
            AdminSettings.setAutoLoginUser(activity, "None");
            userName = "None";
        }
        autoLoginPref.setValue(userName);

        autoLoginPref.setSummary(displayValue(autoLoginPref.getValue()));
        // A new listener is set on each resume, replacing the previous one, and it captures the
        // activity of this resume.
        autoLoginPref.setOnPreferenceChangeListener((preference, val) ->
        {
            return onAutoLoginChanged(activity, preference, val);
        });

        if (appLockManager != null) {
            // A non-admin user may not stay here while App Lock is enabled
            Objects.requireNonNull(activity);
            if (AdminSettings.isAppLockEnabled(activity)
                    && !"admin".equals(AdminSettings.getCurrentUser(activity))) {
                activity.finish();
            }
        }


        super.onResume();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the admin preference hierarchy, which the findPreference calls in onCreate
        // depend on.
        addPreferencesFromResource(R.xml.admin_preference);
    }

    /**
     * Carries no data; posting one only makes onMessageEvent re-read the logout-verify and MTP
     * settings.
     */
    public static class RefreshEvent {

    }
}
