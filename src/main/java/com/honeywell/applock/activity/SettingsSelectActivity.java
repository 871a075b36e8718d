/*
 * Lets an administrator choose which settings a user gets; the user is named by the NAME intent
 * extra. onCreate loads every setting from AppDatabase, drops those the device cannot support, and
 * ticks the ones already stored for that user before handing the list to SettingsAdapter. The
 * options menu toggles every box at once, the finish button saves the list on a background thread
 * and closes, and back asks for confirmation first.
 */
package com.honeywell.applock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.device.compat.FeatureChecker;
import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.adapter.SettingsAdapter;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.util.AppDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsSelectActivity extends BaseActivity {
    /**
     * After onCreate this holds the filtered list, the same object given to the adapter and the
     * one countChecked, toggleSelectAll and saveSettings work on.
     */
    private List<SettingsBean> settings;
    private SettingsAdapter adapter;
    private String userName;
    private AppDatabase appDatabase;
    /**
     * True when the menu item currently offers select none.
     */
    private boolean allSelected = false;

    private int countChecked() {
        int count = 0;
        for (SettingsBean setting : settings)
            if (setting.isChecked())
                count++;
        return count;
    }

    private void saveSettings() {
        appDatabase.updateUserSettings(userName, settings);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings_select;
    }

    /**
     * Calls the superclass directly because this class's onBackPressed only opens the dialog;
     * calling it instead would show the dialog again rather than leave.
     */
    private void onBackConfirmed(DialogInterface dialog, int which) {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        DialogUtils.showOkCancelDialog(this, R.string.config_incomplete_warn, (dialog, which) -> onBackConfirmed(dialog, which), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName = getIntent().getStringExtra("NAME");
        appDatabase = AppDatabase.getInstance(this);
        List<SettingsBean> enabledSettings = appDatabase.getSettingsForUser(userName);
        settings = appDatabase.getAllSettings();
        FeatureChecker featureChecker = FeatureChecker.getInstance(this);
        // Removing from a CopyOnWriteArrayList while iterating it is allowed because the loop
        // walks a snapshot; a plain ArrayList would throw ConcurrentModificationException.
        CopyOnWriteArrayList<SettingsBean> settingList = new CopyOnWriteArrayList<SettingsBean>(settings);
        for (SettingsBean setting : settingList) {// hide entries the device does not support
            if (setting.getName().equals("enablenet")) {
                if (!featureChecker.hasNetworkFeature()) {
                    settingList.remove(setting);
                }
            } else if (setting.getName().equals("mobilesetting")) {
                if (!featureChecker.hasMobileFeature()) {
                    settingList.remove(setting);
                }
            }
        }
        // From here on only supported settings remain, so hidden ones are neither shown nor passed
        // to updateUserSettings.
        settings = settingList;
        // Each setting is cleared and then ticked if its name appears among the user's stored
        // settings, so the starting state follows the database rather than any flags
        // getAllSettings returned.
        for (SettingsBean setting : settingList) {
            setting.setChecked(false);
            for (SettingsBean enabledSetting : enabledSettings) {
                if (enabledSetting.getName().equals(setting.getName())) {
                    setting.setChecked(true);
                }
            }
        }
        adapter = new SettingsAdapter(this, settings);
        ListView list = findViewById(R.id.listview);
        Button finish = (Button) findViewById(R.id.settings_finish);

        list.setAdapter(adapter);

        finish.setOnClickListener(v -> onFinishClicked(finish, v));
    }

    private void onFinishClicked(Button finish, View v) {
        // Disabled first so a second tap cannot start another save; the activity finishes without
        // waiting for the background save.
        finish.setClickable(false);
        new Thread(() -> saveSettings()).start();
        SettingsSelectActivity.this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main, menu);

        MenuItem item = menu.findItem(R.id.menu_select);
        if (item != null) {
            // Half the list, by integer division, decides the label: with 5 settings the threshold
            // is 2, so 1 ticked offers select all while 2 ticked offers select none.
            if (countChecked() < settings.size() / 2) {
                item.setTitle(getString(R.string.action_select_all));
                allSelected = false;
            } else {
                item.setTitle(getString(R.string.action_select_none));
                allSelected = true;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void toggleSelectAll(MenuItem item) {
        // Flips the mode, applies it to every setting, then notifies the adapter so the boxes
        // redraw.
        allSelected = !allSelected;
        for (SettingsBean setting : settings)
            setting.setChecked(allSelected);
        item.setTitle(getString(allSelected ? R.string.action_select_none : R.string.action_select_all));
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select:
                toggleSelectAll(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
