/*
 * Activity shell: BaseActivity inflates the layout named by getLayoutId, and onCreate then places
 * a SettingsFragment into R.id.content.
 */
package com.honeywell.applock.activity;

import android.os.Bundle;

import com.honeywell.applock.R;
import com.honeywell.applock.settings.SettingsFragment;

/**
 * The launcher entry: admin settings screen hosting SettingsFragment (App Lock switch and the
 * admin options).
 */
public class AdminSettingActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs on every create, including recreation after a configuration change, so replace
        // swaps a fresh SettingsFragment in for any fragment the manager restored.
        super.onCreate(savedInstanceState);
        // setup fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new SettingsFragment())
                .commit();
    }
}
