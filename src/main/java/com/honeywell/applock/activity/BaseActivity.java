/*
 * Base for the app's activities: onCreate shows the subclass layout and registers the activity
 * with ActivityStack, then makes the layout's toolbar the action bar; onDestroy unregisters it
 * before the platform teardown.
 */
package com.honeywell.applock.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.honeywell.applock.R;
import com.honeywell.applock.util.ActivityStack;

abstract public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    abstract protected int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A return of 0 means the subclass supplies no layout, so setContentView is skipped.
        if (0 != getLayoutId()) {
            setContentView(getLayoutId());
        }
        ActivityStack.addActivity(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
