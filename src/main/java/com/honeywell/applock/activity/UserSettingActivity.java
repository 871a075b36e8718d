/*
 * Hosts the quick settings fragment in the content container. Each time the activity resumes it
 * sends a broadcast with the action "ACTION_APP_VISIBLE".
 */
package com.honeywell.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.honeywell.applock.R;
import com.honeywell.applock.settings.QuickSettingsFragment;
import com.honeywell.applock.util.ActivityStack;

public class UserSettingActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this);
        // setup fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container, so only one settings fragment
        // is shown there.
        transaction.replace(R.id.content, new QuickSettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // broadcast that the app is visible
        Intent intent = new Intent();
        intent.setAction("ACTION_APP_VISIBLE");
        sendBroadcast(intent);
    }
}
