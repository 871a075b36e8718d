/*
 * Lets a user pick the apps and shortcuts in their whitelist from a grid of installed apps. Apps
 * whose class name contains any blacklist entry are hidden, and the user's current whitelist and
 * shortcuts start as the selection. Finish checks the shortcut/browser rule and rewrites the
 * user's whitelist and non-owner shortcuts in the database. It then moves on to
 * AutoRunConfigActivity. Back asks for confirmation before the screen closes.
 */
package com.honeywell.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.adapter.AppSelectAdapter;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.ShortcutBean;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

import java.util.ArrayList;
import java.util.List;

public class WhitelistSelectActivity extends BaseActivity {

    private static final String TAG = WhitelistSelectActivity.class
            .getSimpleName();
    private GridView gridView;
    private  AppLockManager appLockManager;
    /**
     * The same list object the adapter gets as its selection, so validation and saving read
     * whatever the grid has changed in it.
     */
    private List<AppDataBean> apps;
    private AppDatabase appDatabase;
    private String userName;
    /**
     * Stays -1 until onCreate reads the id from appDatabase.
     */
    private int userId = -1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_app_select;
    }

    /**
     * Validate selection result, shortcut and chrome browser must be selected at the same time
     * @return True, if this function pass; False, otherwise
     */
    public boolean validateSelection() {
        boolean chromeChecked = false;
        boolean ownerShortcutChecked = false;
        String browserPkgName = "com.android.chrome";
        for (AppDataBean bean : apps) {
            if (1 == bean.getType()) {
                ShortcutBean shortcut = (ShortcutBean) bean;
                if (!shortcut.isShortcutOwner()
                    || (shortcut.isShortcutOwner() && userId != shortcut.getUserID())) {
                    ownerShortcutChecked = true;
                }
            } else {
                String pkgName = bean.getPackageName();
                if (pkgName.equals(browserPkgName)) {
                    chromeChecked = true;
                }
            }
        }
        return !ownerShortcutChecked || chromeChecked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLockManager = new AppLockManager(this);
        gridView = (GridView) findViewById(R.id.apps_grid);
        Configuration configuration = getResources().getConfiguration();
        // set gridView column number
        boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == configuration.orientation;
        // Landscape gets 5 columns and portrait 4; onConfigurationChanged uses the same numbers on
        // rotation.
        gridView.setNumColumns(isLandscape ? 5 : 4);

        Button finish = (Button) findViewById(R.id.app_finish);

        List<AppDataBean> appList;
        appDatabase = AppDatabase.getInstance(this);
        appList = appDatabase.getAllAppInfos();

        userName = getIntent().getStringExtra("NAME");
        userId = appDatabase.getUserId(userName);

        // remove blacklist apps
        String[] blackList = getResources().getStringArray(R.array.blacklist);
        for (String s : blackList) {
            AppLockManager.logDebug(TAG, s);
        }
        List<AppDataBean> blackApps = new ArrayList<>();
        // Matching is by substring, so an entry removes every app whose class name contains it. An
        // app matched by several entries is added more than once, which removeAll tolerates.
        for (int i = 0; i < appList.size(); i++) {
            for (String item : blackList) {
                if (appList.get(i).getClassName().contains(item)) {
                    blackApps.add(appList.get(i));
                }
            }
        }
        appList.removeAll(blackApps);
        appList = appLockManager.sortUserAppsFirst(appList);
        List<AppDataBean> selectList = appDatabase.getWhitelistAppsForUser(userName);
        List<ShortcutBean> items = appDatabase.getShortcutsForUser(userName);
        // Shortcuts join the app whitelist in one selection list; getType() == 1 tells them apart
        // later.
        selectList.addAll(items);
        HomeLauncherActivity.loadShortcutList(appDatabase, appList,
                "admin", this);
        AppSelectAdapter adapter = new AppSelectAdapter(this, false,
                selectList);
        adapter.setAppList(appList);
        gridView.setAdapter(adapter);
        apps = selectList;
        finish.setOnClickListener(view -> onFinishClicked(finish, view));
    }

    private void onFinishClicked(Button finish, View view) {
        if (!validateSelection()) {
            DialogUtils.showOkDialog(this, R.string.shortcut_selected_warning, null);
            return;
        }
        // Disabled before the database writes so a second tap cannot start another save.
        finish.setClickable(false);
        if (apps != null) {
            // The old whitelist and non-owner shortcuts are deleted first, then rebuilt from the
            // selection. An empty selection leaves the user with none.
            appDatabase.deleteWhitelistForUser(userName);
            appDatabase.deleteShortcutsByOwner(userName, false);
            // Looked up again here rather than using the field; the whitelist rows are keyed by
            // this id.
            int userId = appDatabase.getUserId(userName);
            for (int i = 0; i < apps.size(); i++) {
                if (1 == apps.get(i).getType()) {
                    // handle shortcut
                    appDatabase.insertShortcut(apps.get(i).getClassName(), userName, false);
                } else {
                    // Each selected app is resolved to its database id by package and class before
                    // it is linked to the user.
                    int appId = appDatabase.getAppIdByPackageAndClass(apps.get(i).getPackageName(), apps.get(i).getClassName());
                    appDatabase.insertUserWhitelist(userId, appId);
                }
            }
        }
        Intent intent = new Intent(WhitelistSelectActivity.this, AutoRunConfigActivity.class);
        intent.putExtra("NAME", userName);
        startActivity(intent);
        // Closing this screen keeps it out of the back stack once the user moves on to autorun
        // setup.
        finish();
    }

    private void onBackConfirmed(DialogInterface dialog, int which) {
        // Calls the superclass directly; calling this class's onBackPressed would show the dialog
        // again instead of closing.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        DialogUtils.showOkCancelDialog(this, R.string.config_incomplete_warn,
            (dialog, which) -> onBackConfirmed(dialog, which), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLockManager.logDebug(TAG, "onConfigurationChanged");
        int columnNum = 4;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnNum = 5;
        }
        gridView.setNumColumns(columnNum);
    }
}
