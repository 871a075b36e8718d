/*
 * Shows a screen of shortcuts into system settings pages, trimmed to the entries stored for one
 * user. onCreatePreferences loads the XML, creates AppLockManager and AppDatabase, reads the user
 * name from the activity intent and then calls initPreferences. initPreferences enables the stored
 * entries, removes the rest, and keeps or removes a mobile-data switch. Clicks on the remaining
 * entries open settings pages by intent action or through FeatureChecker; on some devices the
 * mobile entry first probes subscriptions by reflection into the Settings app. Switch changes
 * reach onPreferenceChange, which writes mobile data through AppLockManager.
 */
package com.honeywell.applock.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;

import app.device.compat.DeviceCapability;
import app.device.compat.FeatureChecker;

import com.honeywell.applock.R;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class QuickSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private static final String TAG = QuickSettingsFragment.class.getSimpleName();
    /**
     * User name taken from the activity's "NAME" extra; initPreferences looks up that user's
     * stored settings with it.
     */
    private String targetName;
    /**
     * Set to null once the switch is removed from the screen, after which onPreferenceChange
     * refuses every change.
     */
    private SwitchPreferenceCompat netSwitch;

    /**
     * Position in this array fixes the slot in screenPrefs; slot 2 is "mobilesetting", which
     * initPreferences handles directly as screenPrefs[2].
     */
    private final String[] prefKeys =  new String[]{
        "wifisetting",
        "bluetoothsetting",
        "mobilesetting",
        "amountsetting",
        "soundsetting",
        "displaysetting",
        "storagesetting",
        "batterysetting",
        "keysetting",
        "scansetting",
        "datesetting"
    };

    /**
     * Filled from the XML by initPreferences; an entry becomes null once its preference is removed
     * from the screen.
     */
    private final PreferenceScreen[] screenPrefs = new PreferenceScreen[prefKeys.length];

    /**
     * Enables the entry whose key matches, while null or unknown keys change nothing. It is called
     * only from initPreferences before any removal, while every slot still holds a preference.
     */
    private void enablePrefByKey(String key) {
        if (key == null) {
            return;
        }
        int pos = -1;
        for (int i = 0; i < prefKeys.length; i++) {
            if (key.equals(prefKeys[i])) {
                pos = i;
            }
        }
        if (pos != -1) {
            screenPrefs[pos].setEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        Context context = getActivity();

        // Handled keys return true, and any other key is passed to the superclass.
        switch (key) {
            case "wifisetting":
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            case "bluetoothsetting":
                startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                break;
            case "mobilesetting":
                // R67 devices, and CK65 devices whose model contains "EDA52", probe subscriptions
                // and open the Settings mobile network screen for one; when the probe finds none,
                // nothing opens. Other devices defer to FeatureChecker.
                if (DeviceCapability.isDeviceR67()) {
                    isSubscriptionAvailableS(true);
                    break;
                } else if (DeviceCapability.isDeviceCK65() && Build.MODEL.contains("EDA52")) {
                    isSubscriptionAvailableR52(true);
                    break;
                } else {
                    FeatureChecker.getInstance(context).openMobileSettings();
                    break;
                }

            case "amountsetting":
                FeatureChecker.getInstance(context).openAmountSettings();
                break;
            case "soundsetting":
                startActivity(new Intent("android.settings.SOUND_SETTINGS"));
                break;
            case "displaysetting":
                startActivity(new Intent("android.settings.DISPLAY_SETTINGS"));
                break;
            case "storagesetting":
                FeatureChecker.getInstance(context).openStorageSettings();
                break;
            case "batterysetting":
                final Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                // The battery page starts only when some activity resolves for the action, so a
                // device without one ignores the click instead of failing in startActivity.
                if (Objects.requireNonNull(getActivity()).getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                }
                break;
            case "keysetting":
                FeatureChecker.getInstance(context).openKeySettings();
                break;
            case "scansetting":
                FeatureChecker.getInstance(context).openScanSettings();
                break;
            case "datesetting":
                startActivity(new Intent("android.settings.DATE_SETTINGS"));
                break;
            default:
                return super.onPreferenceTreeClick(preference);
        }

        return true;
    }

    /**
     * Created in onCreatePreferences; it supplies the mobile data state and takes the switch's
     * changes.
     */
    private AppLockManager appLockManager;

    /**
     * Source of the per-user settings read in initPreferences.
     */
    private AppDatabase appDatabase;

    /**
     * appLockManager, appDatabase and targetName are all read by initPreferences, so they must
     * be set before it runs.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.user_preference);

        appLockManager = new AppLockManager(getActivity());

        appDatabase = AppDatabase.getInstance(Objects.requireNonNull(getActivity()));

        // When the extra is absent, targetName is null and is passed as is to getSettingsForUser.
        targetName = getActivity().getIntent().getStringExtra("NAME");

        initPreferences();
    }

    /**
     * True when a UICC card in slot index 1 reports this ICC ID; any other slot, or no match,
     * gives false.
     */
    private boolean isSlotOneIccId(String iccId) {
        TelephonyManager telephonyManager = getContext().getSystemService(TelephonyManager.class);
        List<UiccCardInfo> uiccCardInfos = telephonyManager.getUiccCardsInfo();
        for (UiccCardInfo uiccCardInfo : uiccCardInfos) {
            if (uiccCardInfo.getSlotIndex() == 1 && uiccCardInfo.getIccId().equals(iccId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads SubscriptionUtil from the Settings app's code through a package context and calls its
     * static getAvailableSubscriptions. It returns false when the list is null or empty, when a
     * single subscription looks like a placeholder, or when any step throws. Otherwise it returns
     * true, after opening the mobile network screen if launchNetworkSetting is set.
     */
    public boolean isSubscriptionAvailableR52(boolean launchNetworkSetting) {

        try {
            Class clazz = Class.forName("com.android.settings.network.SubscriptionUtil", true,
                    getActivity().createPackageContext("com.android.settings", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader());

            Method getAvailableSubscriptions = clazz.getMethod("getAvailableSubscriptions", Context.class);
            if (getAvailableSubscriptions != null) {
                // A null receiver is passed because the method is called as a static one.
                List<SubscriptionInfo> subs = (List<SubscriptionInfo>) getAvailableSubscriptions.invoke(null, getActivity().getApplicationContext());
                if (subs != null && !subs.isEmpty()) {
                    AppLockManager.logDebug(TAG, "dev---isSubscriptionAvailableR52--subs size:" + subs.size());
                    SubscriptionManager subscriptionManager = getContext().getSystemService(SubscriptionManager.class);

                    boolean isPlaceholder;
                    if (subs.size() == 1) {
                        SubscriptionInfo subscriptionInfo = subs.get(0);
                        int subId = subscriptionInfo.getSubscriptionId();

                        AppLockManager.logDebug(TAG, "dev----subId:" + subId + ","+
                                "index:" + subscriptionManager.getSlotIndex(subId) + ","+
                                "Mcc:" + subscriptionInfo.getMcc() + ", Mnc:"+
                                subscriptionInfo.getMnc());

                        // A lone subscription counts as a placeholder only when it sits in slot
                        // index 1 and reports MCC 1 and MNC 1; the same MCC and MNC in slot 0
                        // pass.
                        isPlaceholder = subscriptionManager.getSlotIndex(subId) == 1 &&
                                (subscriptionInfo.getMcc() == 1 && subscriptionInfo.getMnc() == 1);
                        if (isPlaceholder) {
                            return false;
                        }
                    }

                    if (launchNetworkSetting) {
                        final Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.network.telephony.MobileNetworkActivity"));
                        // The screen opens for the first subscription in the list, passed as
                        // Settings.EXTRA_SUB_ID.
                        int nSubID = subs.get(0).getSubscriptionId();
                        AppLockManager.logDebug(TAG, "isSubscriptionAvailableR52---nSubID:" + nSubID);
                        intent.putExtra(Settings.EXTRA_SUB_ID, nSubID);
                        startActivity(intent);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            AppLockManager.logError(TAG, "isSubscriptionAvailableR52---invoke error:" + e);
        }

        return false;
    }

    /**
     * Builds a MobileNetworkSummaryStatus from the Settings app's code, refreshes it with update,
     * then reads its list of SubscriptionAnnotation wrappers and unwraps SubscriptionInfo with
     * getSubInfo. It returns true for a non-empty list unless a lone entry is a placeholder, and
     * false on an empty list or any exception.
     */
    public boolean isSubscriptionAvailableS(boolean launchNetworkSetting) {

        try {
            Context context = getActivity().createPackageContext("com.android.settings", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Class clazz = Class.forName("com.android.settings.network.MobileNetworkSummaryStatus", true, context.getClassLoader());
            Object summaryStatus = clazz.newInstance();

            Method getSubscriptionList = clazz.getMethod("getSubscriptionList");
            Method update = clazz.getMethod("update", Context.class, Consumer.class);

            if (getSubscriptionList != null && update != null) {
                // update receives the application context and a null Consumer, and the list is
                // read from the same instance afterward.
                update.invoke(summaryStatus, getActivity().getApplicationContext(), null);
                List<Object> subs = (List<Object>) getSubscriptionList.invoke(summaryStatus);
                if (subs != null && !subs.isEmpty()) {
                    Class subClazz = Class.forName("com.android.settings.network.helper.SubscriptionAnnotation",
                            true, context.getClassLoader());
                    if (clazz != null) {
                        Method getSubInfo = subClazz.getMethod("getSubInfo");
                        AppLockManager.logDebug(TAG, "isSubscriptionAvailableS--1--subs.size:" + subs.size());
                        if (getSubInfo != null) {
                            boolean isPlaceholder;
                            if (subs.size() == 1) {
                                SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getSubInfo.invoke(subs.get(0));

                                int mcc = subscriptionInfo.getMcc();
                                int mnc = subscriptionInfo.getMnc();

                                // Placeholder means MCC and MNC both 0 or both 1, and it rejects
                                // only when the card with that ICC ID is in slot index 1; e.g. MCC
                                // 0 and MNC 0 on a slot-1 card returns false, while MCC 0 with MNC
                                // 5 is kept.
                                isPlaceholder = (mcc == 0 && mnc == 0) || (mcc == 1 && mnc == 1);

                                AppLockManager.logDebug(TAG, "dev----subId:" + subscriptionInfo.getSubscriptionId() +","+
                                        "Mcc:" + subscriptionInfo.getMcc() + ", Mnc:"+
                                        subscriptionInfo.getMnc());

                                if (isSlotOneIccId(subscriptionInfo.getIccId()) && isPlaceholder) {
                                    return false;
                                }
                            }
                            if (launchNetworkSetting) {
                                final Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setComponent(new ComponentName("com.android.settings",
                                        "com.android.settings.network.telephony.MobileNetworkActivity"));

                                // Unlike the R52 probe, this opens the last subscription in the
                                // list, not the first.
                                SubscriptionInfo subscriptionInfo = (SubscriptionInfo) getSubInfo.invoke(subs.get(subs.size() - 1));
                                int nSubID = subscriptionInfo.getSubscriptionId();
                                AppLockManager.logDebug(TAG, "isSubscriptionAvailableS---nSubID:" + nSubID);
                                intent.putExtra(Settings.EXTRA_SUB_ID, nSubID);
                                startActivity(intent);
                            }
                        }
                    }
                    return true;
                }
            }

        } catch (Exception e) {
            AppLockManager.logError(TAG, "isSubscriptionAvailableS---invoke error:" + e);
        }

        return false;
    }

    /**
     * Order matters. Every item first gets setEnabled(false), the names stored for targetName then get
     * setEnabled(true), and only after that are items removed by their isEnabled() result.
     */
    private void initPreferences() {

        // user_preference must define "enablenet" as a SwitchPreferenceCompat, or this cast fails.
        netSwitch = (SwitchPreferenceCompat) findPreference("enablenet");
        netSwitch.setEnabled(false);

        for (int i = 0; i < prefKeys.length; i++) {
            // Each key in prefKeys must exist in the XML as a PreferenceScreen, or setEnabled is
            // called on null.
            screenPrefs[i] = (PreferenceScreen) findPreference(prefKeys[i]);
            screenPrefs[i].setEnabled(false);
        }

        // A stored "enablenet" name enables the switch. Every other name goes through
        // enablePrefByKey, so unknown names are ignored and repeats change nothing.
        for (SettingsBean item : appDatabase.getSettingsForUser(targetName)) {
            if ("enablenet".equals(item.getName())) {
                netSwitch.setEnabled(true);
            } else {
                enablePrefByKey(item.getName());
            }
        }

        FeatureChecker featureChecker = FeatureChecker.getInstance(getActivity());

        // The switch stays only when SIM is supported and the user has it stored.
        if (!featureChecker.isSimSupported() || !netSwitch.isEnabled()) {
            getPreferenceScreen().removePreference(netSwitch);
            netSwitch = null;
        }

        // Without telephony the mobile entry is removed even when the user has it stored.
        if (screenPrefs[2] != null && !featureChecker.isTelephonySupported()) {
            getPreferenceScreen().removePreference(screenPrefs[2]);
            screenPrefs[2] = null;
        }

        // Whatever is still disabled after the stored names were applied is removed, and its slot
        // is cleared.
        for (int i = 0; i < screenPrefs.length; i++) {
            if (screenPrefs[i] != null && !screenPrefs[i].isEnabled()) {
                getPreferenceScreen().removePreference(screenPrefs[i]);
                screenPrefs[i] = null;
            }
        }

        // The switch first shows whether mobile data is on, and only then is this fragment
        // attached as its change listener.
        if (netSwitch != null) {
            boolean enabled = appLockManager.isMobileDataEnabled();

            if (enabled) {
                netSwitch.setChecked(true);
            } else {
                netSwitch.setChecked(false);
            }

            netSwitch.setOnPreferenceChangeListener(this);
        }

        // the mobile item stays only while a usable subscription is present
        if (screenPrefs[2] != null && (DeviceCapability.isDeviceCT60() || DeviceCapability.isDeviceR67() ||
                DeviceCapability.isDeviceCT61() || DeviceCapability.isDeviceCK65())) {
            // These checks run after the removal pass, so a failed probe leaves the mobile entry
            // on screen but disabled rather than removing it.
            boolean isLaunched;

            // In airplane mode the probe is skipped and the item gets setEnabled(false). A successful
            // probe returns early and leaves the item as it is.
            if (DeviceCapability.isDeviceR67()) {
                boolean airplaneModeOn = Settings.Global.getInt(
                        getActivity().getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON,
                        0) != 0;

                if (!airplaneModeOn) {
                    isLaunched = isSubscriptionAvailableS(false);
                    if (isLaunched) {
                        return;
                    } else {
                        screenPrefs[2].setEnabled(false);
                    }
                } else {
                    screenPrefs[2].setEnabled(false);
                }
            } else if (DeviceCapability.isDeviceCK65() && Build.MODEL.contains("EDA52")) {
                    boolean airplaneModeOn = Settings.Global.getInt(
                            getActivity().getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON,
                            0) != 0;

                    if (!airplaneModeOn) {
                        isLaunched = isSubscriptionAvailableR52(false);
                        if (isLaunched) {
                            return;
                        } else {
                            screenPrefs[2].setEnabled(false);
                        }
                    } else {
                        screenPrefs[2].setEnabled(false);
                    }

            } else {
                // Other listed devices disable the entry when the active subscription count is 0;
                // a SecurityException is logged and leaves the entry enabled.
                SubscriptionManager subscriptionManager = getContext().
                        getSystemService(SubscriptionManager.class);

                try {
                    subscriptionManager.getActiveSubscriptionInfoList();
                    int count = subscriptionManager.getActiveSubscriptionInfoCount();
                    if (count == 0) {
                        screenPrefs[2].setEnabled(false);
                    }
                } catch (SecurityException e) {
                    AppLockManager.logError(TAG, "SecurityException:" + e);
                }
            }
        }
    }

    /**
     * Only the mobile-data switch is handled. A changed value is written through appLockManager and
     * announced with a toast, and true accepts the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (netSwitch == null) {
            return false;
        }

        Boolean currentValue = netSwitch.isChecked();
        Boolean updatedValue = (Boolean) newValue;

        // Only a real change is written and announced, but the same value is still accepted with
        // true.
        if (preference == netSwitch) {
            if (currentValue != updatedValue) {
                netSwitch.setChecked(updatedValue);
                Objects.requireNonNull(appLockManager).setMobileData(updatedValue);
                int msg = updatedValue ? R.string.preferences_net_on : R.string.preferences_net_off;
                ToastUtil.show(getString(msg));
            }
            return true;
        }

        return false;
    }
}
