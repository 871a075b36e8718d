/*
 * A home-screen activity that shows the apps and Chrome shortcuts whitelisted for the signed-in
 * user in a grid. It launches them on tap and offers per-item popup menus on long press. The
 * action menu handles logout, preferences and an about dialog. On resume, or when a RefreshEvent
 * arrives, it re-reads the user, applies or clears that user's policies and USB mode when the user
 * has changed, and reloads the list on a background thread. Package add, remove and replace
 * broadcasts queue tasks on a single-thread executor that update the database and reload the list.
 * In every path, the adapter is handed the new displayList on the UI thread.
 */
package com.honeywell.applock.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.device.compat.DeviceCapability;
import app.ui.dialog.DialogUtils;

import com.honeywell.applock.LauncherAppication;
import com.honeywell.applock.R;
import com.honeywell.applock.adapter.AppSelectAdapter;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.ShortcutBean;
import com.honeywell.applock.filter.shortcut.ShortcutHelper;
import com.honeywell.applock.filter.shortcut.ShortcutInfoCompat;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.secure.SecurityStub;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.ActivityStack;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;
import com.honeywell.applock.service.AccessibilityMonitorService;
import com.honeywell.applock.view.BottomPanelView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeLauncherActivity extends BaseActivity {

    private static final String TAG = HomeLauncherActivity.class.getSimpleName();
    /**
     * Re-read from AdminSettings on every options-menu selection, so a changed setting takes
     * effect without restarting the activity.
     */
    private boolean logoutVerifyEnabled;
    /**
     * Read in onCreate and again on each options-menu selection; updateMtpConnection reads this
     * cached value, not the live setting.
     */
    private boolean isMtpEnabled;
    /**
     * Whitelisted apps for the current user as stored in the database, replaced wholesale on each
     * loadAppList call.
     */
    private List<AppDataBean> appList;
    /**
     * What the grid shows: display apps plus any matching shortcuts. It is null until the first
     * load finishes, so the adapter starts with a null list.
     */
    private List<AppDataBean> displayList;
    private AppSelectAdapter appAdapter;
    private AppLockManager lockManager;
    private AppDatabase appDatabase;
    private PackageManager packageManager;
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so verifyPassword, which takes no arguments, can read what the logout dialog
     * captured.
     */
    private String inputPassword;
    private Context context;
    private GridView appsGrid;
    private View loadingView;
    private TextView emptyText;
    /**
     * Re-read from AdminSettings in onResume; the string "admin" selects the administrator paths
     * throughout.
     */
    private String currentUser;
    /**
     * Starts empty, so the first loadCurrentUser call for any named user always runs the
     * user-switch setup.
     */
    private String lastUser = "";
    /**
     * Single-thread executor created in onCreate before the package receiver is registered,
     * because onReceive uses it right away.
     */
    private ExecutorService executor;
    /**
     * Written only on the executor thread by forPackage and read by the package tasks running on
     * that same thread.
     */
    private String changedPackageName;
    private BottomPanelView bottomPanel;
    /**
     * Set after a successful logout password check. From then on, onResume stops after the
     * recovery handling and skips reloading the user.
     */
    private boolean passwordVerified = false;
    /**
     * Written from a background thread by updateWhitelistEmpty and read by onPrepareOptionsMenu to
     * hide Preferences.
     */
    private boolean isWhitelistEmpty = false;

    /**
     * Returns true to consume the long press, so the grid's ordinary item click does not also
     * fire. showPopupMenu itself decides whether a menu appears.
     */
    private boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id ) {

        showPopupMenu( view, position, "admin".equals( currentUser ) );

        return true;
    };

    /**
     * Lambda wrapper so the long-click handler can live in a named method.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener =
            (parent, view, position, id ) -> handleItemLongClick(parent, view, position, id);

    private final AppInstallReceiver installReceiver = new AppInstallReceiver();

    /**
     * Registered in onCreate for package added, removed and replaced. Every task goes through the
     * single-thread executor, so they run one at a time in arrival order. Each task is queued
     * with its broadcast's package name, which it sets as changedPackageName when it runs.
     */
    public class AppInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // The logged package is the field's current value, which is whatever the last queued
            // task set, not this broadcast's package.
            AppLockManager.logInfo(TAG, "[AppInstallReceiver][onReceive] package:" + changedPackageName + " ,action = " + intent.getAction());
            // Package broadcasts carry a package: URI whose scheme-specific part is the bare
            // package name. A missing URI or action throws NullPointerException here.
            String packageName = Objects.requireNonNull(intent.getData()).getSchemeSpecificPart();
            if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_PACKAGE_REMOVED)) {
                executor.execute(forPackage(packageName, packageRemovedTask));
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                executor.execute(forPackage(packageName, packageAddedTask));
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                executor.execute(forPackage(packageName, packageReplacedTask));
            }

            // Refreshes the panel right away, before the queued task has finished updating the
            // list.
            if (bottomPanel != null) {
                bottomPanel.refresh();
            }

        }
    }

    /**
     * Wraps the task so that it sets the package name on the executor thread right before it
     * runs; a later broadcast cannot change the name that a queued task reads.
     */
    private Runnable forPackage(String packageName, Runnable task) {
        return () -> {
            changedPackageName = packageName;
            task.run();
        };
    }

    /**
     * Must run on the UI thread, because it touches views and the adapter. It flips between the
     * loading view and the empty text by list size, then hands the adapter the current list.
     */
    private void notifyAppDataChanged() {
        assert displayList != null;
        if (displayList.size() == 0) {
            loadingView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        assert appAdapter != null;
        appAdapter.setAppList(displayList);
        AppLockManager.logInfo(TAG, "[notifyAppDataChanged] notify data success");
        appAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the list for the given user name on the AsyncTask background thread, then posts the
     * refresh on the main thread. The WeakReference keeps the task from holding the activity
     * alive; if the activity is gone, both steps do nothing.
     */
    private static class LoadAppTask extends AsyncTask<String, Integer, String> {

        private final WeakReference<HomeLauncherActivity> activityRef;

        private LoadAppTask(HomeLauncherActivity activityReference) {
            activityRef = new WeakReference<>(activityReference);
        }

        @Override
        protected String doInBackground(String... params) {
            String userName = params[0];
            AppLockManager.logInfo(TAG, "LoadAppTask <doInBackground> username = " + userName);
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                // Blocks this background thread through the database and shortcut queries; the
                // result is passed back only through the activity's fields.
                activity.loadAppList(userName);
            }

            // The result string is unused; onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            HomeLauncherActivity activity = activityRef.get();
            if (activity != null) {
                // onPostExecute already runs on the main thread, where runOnUiThread runs the
                // refresh at once.
                activity.notifyDataChangedOnUi();
            }
        }
    }

    /**
     * Empty marker event. Posting it to the default EventBus makes a started activity reload the
     * user on the main thread.
     */
    public static class RefreshEvent {
    }

    /**
     * Type 1 marks a shortcut entry, which is started through LauncherApps; any other type is
     * started as a launcher activity from its stored package and class. Any exception, such as a
     * missing activity or a failed cast, is logged and the tap is ignored.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                AppDataBean app = (AppDataBean) parent.getItemAtPosition(position);
                if (1 == app.getType()) {
                    ShortcutBean shortcutBean = (ShortcutBean) app;
                    LauncherApps launcherApps = (LauncherApps) getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
                    // The on-screen bounds of the tapped cell are passed as the source rectangle
                    // for the launch.
                    launcherApps.startShortcut(shortcutBean.getShortcutInfoCompat().getShortcutInfo(),
                            getViewBounds(view),
                            null);
                } else {
                    String packageName = app.getPackageName();
                    String className = app.getClassName();
                    ComponentName componentName = new ComponentName(packageName, className);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(componentName);
                    // NEW_TASK with RESET_TASK_IF_NEEDED starts the app in its own task, as a
                    // launcher does, rather than stacking it on this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                }
            } catch (Exception e) {
                AppLockManager.logError(TAG, e.getMessage());
            }
        }
    };

    /**
     * Converts the view's on-screen position and size to a Rect. For example, a view at (100, 200)
     * that is 80 wide and 120 tall gives Rect(100, 200, 180, 320).
     */
    public Rect getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        return new Rect(left, top, right, bottom);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void onBackPressed() {
        // Don't allow to go back
    }

    /**
     * Sets five grid columns in landscape and four otherwise. It then finishes this instance and
     * restarts the launcher, so the new layout is built from scratch.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLockManager.logInfo(TAG, "onConfigurationChanged");
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            appsGrid.setNumColumns(5);
        } else {
            appsGrid.setNumColumns(4);
        }
        bottomPanel.refresh();
        finish();
        AdminSettings.restartLauncher( LauncherAppication.getAppContext() );
    }

    /**
     * Setup order matters: the views and adapter come first; the executor must exist before
     * registerPackageReceiver; the admin password prompt comes last. Loading the list is left to
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLockManager.logInfo(TAG, "onCreate");
        ActivityStack.addActivity( this );
        context = this;
        lockManager = new AppLockManager( this );
        appDatabase = AppDatabase.getInstance(this);
        packageManager = getPackageManager();
        currentUser = AdminSettings.getCurrentUser( this );
        AccessibilityMonitorService.setCurrentAccount( this, currentUser );
        isMtpEnabled = AdminSettings.isMtpEnabled( context );
        appsGrid = findViewById(R.id.apps_list);
        View emptyView = findViewById(android.R.id.empty);
        emptyText = emptyView.findViewById(R.id.tv_no_data);
        loadingView = emptyView.findViewById(R.id.ll_loading);
        loadingView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // displayList is still null here; the first LoadAppTask supplies the real list.
        appAdapter = new AppSelectAdapter( context,true, displayList );
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            appsGrid.setNumColumns(5);
        } else {
            appsGrid.setNumColumns(4);
        }
        appsGrid.setAdapter( appAdapter );
        appsGrid.setEmptyView(emptyView);
        appsGrid.setOnItemClickListener(itemClickListener);
        appsGrid.setOnItemLongClickListener( itemLongClickListener );
        bottomPanel = findViewById(R.id.bottom_panel);
        // Only sends anything on KitKat; see sendNotificationBroadcast.
        sendNotificationBroadcast();

        executor = Executors.newSingleThreadExecutor();
        registerPackageReceiver();

        boolean isDevEdition = false;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            // A version name containing any of these three substrings skips the change-password
            // prompt below.
            if(pInfo.versionName.contains("bcc") || pInfo.versionName.contains("edge") || pInfo.versionName.contains("ODM")){
                isDevEdition = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLockManager.logError(TAG, e.getMessage());
        }
        if(!isDevEdition) {
            // Prompt the admin to change the password while it has not been changed yet
            if (currentUser.equals("admin") && !lockManager.isAdminPasswordChanged()) {
                final Handler handler = new Handler(Looper.getMainLooper());
                // Posted one second later on the main looper instead of shown at once.
                handler.postDelayed(this::showChangePasswordDialog, 1000);
            }
        }
    }

    /**
     * The positive button opens ChangePasswordActivity for the admin account.
     */
    private void showChangePasswordDialog() {
        DialogUtils.showAlertDialog(this,
                R.string.change_password_label,
                R.string.admin_password_change_info,
                (dialog, which) -> openChangePassword(dialog, which));
    }

    private void openChangePassword(DialogInterface dialog, int which) {
        Intent intent = new Intent(HomeLauncherActivity.this,
                ChangePasswordActivity.class);
        intent.putExtra("NAME", "admin");
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * installReceiver is always registered in onCreate, but usbReceiver is registered only for a
     * non-admin user with MTP on API 25 and up. Unregistering a receiver that was never registered
     * throws, and the catch logs it. installReceiver comes first so it is removed either way.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(installReceiver);
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            AppLockManager.logError(TAG, e.getMessage());
        }
        // Lets a queued package task finish without starting new work.
        executor.shutdown();

        super.onDestroy();
    }

    /**
     * Delivered only between onStart and onStop, while the activity is registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        loadCurrentUser();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        logoutVerifyEnabled = AdminSettings.isLogoutVerifyEnabled(context);
        isMtpEnabled = AdminSettings.isMtpEnabled(context);

        final LayoutInflater inflater = LayoutInflater.from(context);
        int id = item.getItemId();

        // Every branch, including ids it does not handle, returns true and so marks the item as
        // consumed.
        if (id == R.id.action_logout) {

            View contentView = inflater.inflate(R.layout.logout_verify, null);
            EditText passwordView = contentView.findViewById(R.id.txt_password);
            // With logout verify enabled, logout needs the password typed into the dialog; otherwise
            // a plain confirmation is enough. Both paths end in AdminSettings.logout with mode 2.
            if (logoutVerifyEnabled) {
                DialogUtils.showViewOkCancelDialog( this,
                        contentView,
                        (dialog, which) -> verifyLogoutPassword(passwordView, dialog, which),
                        null );
            } else {
                DialogUtils.showTwoButtonDialog( this,
                        R.string.logout_title,
                        R.string.comfirm_log_out,
                        (dialog, which) -> onLogoutConfirmed(dialog, which),
                        null );
            }

            return true;
        } else if (id == R.id.action_preferences) {

            Intent prefsIntent;
            assert currentUser != null;
            // Admin gets AdminSettingActivity with no extra; any other user gets
            // UserSettingActivity with their name under "NAME".
            if (currentUser.equals("admin")) {
                prefsIntent = new Intent();
                prefsIntent.setClass(HomeLauncherActivity.this, AdminSettingActivity.class);
            } else {
                prefsIntent = new Intent();
                prefsIntent.putExtra("NAME", currentUser);
                prefsIntent.setClass(context,
                        UserSettingActivity.class);
            }
            // NEW_TASK with CLEAR_TASK replaces the whole task, this activity included, with the
            // settings screen.
            prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(prefsIntent);
            return true;
        } else if (id == R.id.action_show_about) {

            View aboutView = inflater.inflate(R.layout.about_dialog, null);
            TextView updateInfo = aboutView.findViewById(R.id.update_info);
            TextView clientInfo = aboutView.findViewById(R.id.client_info);
            TextView aboutTitle = aboutView.findViewById(R.id.about_title);
            View divider = aboutView.findViewById(R.id.divider);
            updateInfo.setText(getString(R.string.about_info));

            aboutTitle.setText(getString(R.string.about_title) + AppLockManager.getAppVersionName(context));

            // The client section is shown only in kiosk mode and only when readAbout returns
            // non-empty text; otherwise it stays in its layout default state.
            if (lockManager.isKioskMode()) {
                String clientInfoStr = lockManager.readAbout();
                if (!TextUtils.isEmpty(clientInfoStr)) {
                    clientInfo.setVisibility(View.VISIBLE);
                    clientInfo.setText(clientInfoStr);
                    divider.setVisibility(View.VISIBLE);
                }
            }

            DialogUtils.showViewDialog(this,
                    R.string.about_title_info,
                    aboutView,
                    null);
        }

        return true;
    }

    /**
     * An empty entry only shows a toast. Otherwise a progress dialog is shown and the check runs
     * synchronously on this thread, so verifyPassword always dismisses that dialog.
     */
    private void verifyLogoutPassword(EditText passwordView, DialogInterface dialog, int which) {

        inputPassword = passwordView.getText().toString();
        if (inputPassword.equals("")) {
            ToastUtil.show(getString(R.string.password_null));
        } else {
            progressDialog = ProgressDialog.show(context, "Waiting...", "Checking...");
            verifyPassword();
        }
    }

    /**
     * Same logout mode as the password path in verifyPassword.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
       AdminSettings.logout( context, 2 );
    }


    /**
     * Runs off the main thread, either from LoadAppTask or from the executor. It replaces appList
     * and displayList wholesale, the latter only once it is complete; the grid's clicks read the
     * adapter's list, which changes only on the main thread. Shortcuts are appended only when
     * their source package is among the displayed apps, and the break keeps them from being
     * appended twice.
     */
    private void loadAppList(String userName) {
        appList = appDatabase.getWhitelistAppsForUser(userName);
        lockManager.updateAppList(appList);
        // load Display data
        List<AppDataBean> apps = lockManager.getDisplayApps(appList);
        //load shortcut data
        for (AppDataBean appDataBean : apps) {
            // Chrome is the only package whose pinned shortcuts are merged into the list.
            if (appDataBean.getPackageName().equals("com.android.chrome")) {
                loadShortcutList(appDatabase, apps, userName, context);
                break;
            }
        }
        displayList = apps;
    }

    /**
     * Appends the user's stored shortcuts that Chrome still has pinned to the given list, in
     * place. Any stored shortcut that is no longer pinned is deleted from the database. For
     * example, stored ids a and b with only a pinned: a new bean for a is appended, and b is
     * deleted for this user.
     */
    public static void loadShortcutList(
            AppDatabase appDatabase,
            List<AppDataBean> displayList,
            String userName,
            Context context) {
        // Without shortcut support the list is returned untouched and nothing is deleted.
        if (!DeviceCapability.supportsShortcuts()) {
            return;
        }
        List<ShortcutBean> userShortcutList = appDatabase.getShortcutsForUser(userName);
        List<ShortcutInfoCompat> pinnedShortcuts = ShortcutHelper
                .getInstance(context)
                .getPinnedShortcuts("com.android.chrome",
                        UserHandle.getUserHandleForUid(
                                ShortcutActivity.getUid(context)));
        AppLockManager.logInfo(TAG, "loadShortcutList size:" + pinnedShortcuts.size());
        for (ShortcutBean shortcutDataBean : userShortcutList) {
            boolean isIdExist = false;
            for (ShortcutInfoCompat pinnedShortcut : pinnedShortcuts) {
                if (shortcutDataBean.getShortcutId().equals(pinnedShortcut.getShortcutInfo().getId())) {
                    // The bean is built from the live pinned info, but the owner flag and user id
                    // come from the stored row, since showPopupMenu reads the owner flag.
                    ShortcutBean bean = new ShortcutBean(pinnedShortcut);
                    bean.setShortcutOwner(shortcutDataBean.isShortcutOwner());
                    bean.setUserId(shortcutDataBean.getUserID());
                    displayList.add(bean);
                    isIdExist = true;
                    AppLockManager.logInfo(TAG, "loadShortcutList size:" + pinnedShortcuts.size() + ", pinnedShortcuts:" + pinnedShortcut);
                    // Ids are matched one to one, so the inner search stops at the first match.
                    break;
                }
            }
            if (!isIdExist) {
                AppLockManager.logError(TAG, "loadShortcutList---shortcut id:" + shortcutDataBean.getShortcutId() + " is invalid and deleted");
                appDatabase.deleteShortcut(shortcutDataBean.getShortcutId(), userName);
            }
        }
    }


    /**
     * The password is accepted if either the stored user password matches or SecurityStub accepts
     * it. On success, logout runs before passwordVerified is set, and the progress dialog is
     * dismissed on both paths.
     */
    private void verifyPassword() {
        if(!new AppLockSetup().matchesPassword(inputPassword, appDatabase.getUserPassword(currentUser)) &&
                !SecurityStub.checkAccess(this, "", inputPassword) ) {
            ToastUtil.show(getString(R.string.pwd_not_correct));
            progressDialog.dismiss();
        } else {
            ToastUtil.show(getString(R.string.verify_success));
            AdminSettings.logout(this, 2);
            progressDialog.dismiss();
            passwordVerified = true;
        }
    }

    /**
     * The recovery extras are read from the intent that launched the activity. A crash file path
     * is handed to the lock manager only when is_recovery is true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLockManager.logInfo(TAG, "onResume");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean isRecovery = extras.getBoolean("is_recovery");
            if (isRecovery) {
                ToastUtil.show(getString(R.string.restore_success_msg));
                String crashFilePath = extras.getString( "crash_file_path" );
                if( crashFilePath != null ) {
                    lockManager.handleCrashFile(crashFilePath);
                }
            }
        }

        if (passwordVerified) {
            return;
        }
        // Re-read on every resume, since the signed-in user can change while the activity is in
        // the background.
        currentUser = AdminSettings.getCurrentUser( context );
        // Starts the whitelist check before the title and user setup; its result only affects the
        // menu the next time it is prepared.
        refreshWhitelistAsync();
        setTitle(currentUser);
        // An empty user name takes the logout path with mode 4 and closes the activity instead of
        // loading a list.
        if (currentUser.equals(""))
        {
            // No user is registered. Exit the application
            AdminSettings.logout( this, 4);
            finish();
        } else {
            loadCurrentUser();
        }
        if (bottomPanel != null) {
            bottomPanel.refresh();
        }
    }

    /**
     * Runs only on API 19. The admin and any other user get different broadcast actions.
     */
    private void sendNotificationBroadcast() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            if ("admin".equals(currentUser)) {
                intent.setAction("APP_NORMAL_NOTIFICATION");
            } else {
                intent.setAction("ACTION_APPLOCK_NOTIFICATION");
            }
            sendBroadcast(intent);
        }
    }

    /**
     * The user-switch setup runs only when currentUser differs from lastUser. The list reload at
     * the end runs on every call, so a RefreshEvent reloads the list even for the same user.
     */
    private void loadCurrentUser() {
        if (!currentUser.equals(lastUser)) {
            // Must run before lastUser is updated; it reads currentUser to choose between the
            // admin and user USB paths.
            updateMtpConnection();
            lastUser = currentUser;
            if (!lastUser.equals("admin")) {
                lockManager.applyUserPolicy();
                lockManager.applyUserRestrictions();
                // Non-admin users get the policy and restrictions applied and pending alerts and
                // toasts dismissed. Admin gets them cleared.
                DialogUtils.dismissAlertAndToast(this, -1);
            } else {
                lockManager.clearUserPolicy();
                lockManager.clearUserRestrictions();
            }
            // Refreshes settings twice, once with true and once with false.
            AdminSettings.refreshSettings(this, true);
            AdminSettings.refreshSettings(this, false);
        }
        new LoadAppTask(HomeLauncherActivity.this).execute(currentUser);
    }

    /**
     * Safe to call from any thread; the executor tasks and LoadAppTask both use it to reach the UI
     * thread.
     */
    private void notifyDataChangedOnUi() {
        runOnUiThread(HomeLauncherActivity.this::notifyAppDataChanged);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so the activity is registered once per visible period and gets no
        // events while stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Package name to the user ids that had it, saved by packageRemovedTask and cleared by
     * packageReplacedTask. Both run on the executor thread, so the map needs no lock. During an
     * app update Android sends removed, then added, then replaced for the package.
     */
    private final Map<String, List<Integer>> backupUserMap = new HashMap<>();
    private final Runnable packageReplacedTask = new Runnable() {

        @Override
        public void run() {
            AppLockManager.logInfo(TAG, "do something after package replaced.");
            // When a backup exists, it looks up the users and app id for the package, logs the id,
            // and empties the whole map.
            if (!backupUserMap.isEmpty()) {
                List<Integer> backupUserList = backupUserMap.get(changedPackageName);
                int appId = appDatabase.getAppIdByPackageName(changedPackageName);
                AppLockManager.logInfo(TAG, "restore white list, appId = " + appId + ",packageName = " + changedPackageName);
                backupUserMap.clear();
            }
            // The list is reloaded whether or not a backup existed.
            loadAppList(currentUser);
            notifyDataChangedOnUi();
        }
    };

    /**
     * Builds an app record from the package's label and launcher activity. A package with no
     * launch intent throws at requireNonNull; the catch logs it and nothing is stored or reloaded.
     */
    private final Runnable packageAddedTask = new Runnable() {
        @Override
        public void run() {
            try {
                AppLockManager.logInfo(TAG, "install apk.");
                AppDataBean appDataBean = new AppDataBean();
                String appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(changedPackageName, PackageManager.GET_META_DATA)).toString();
                Intent intent = packageManager.getLaunchIntentForPackage(changedPackageName);
                String className = Objects.requireNonNull(Objects.requireNonNull(intent).getComponent()).getClassName();
                appDataBean.setAppName( appLabel );
                appDataBean.setClassName( className );
                appDataBean.setPackageName( changedPackageName );
                List<AppDataBean> appList = new ArrayList<>();
                appList.add(appDataBean);
                int appId = appDatabase.getAppIdByPackageName(changedPackageName);
                // if the database already has the application's data, update it
                if (-1 == appId ) {
                    appDatabase.insertAppInfos( appList );
                    AppLockManager.logInfo(TAG, "add package into app list success.");
                } else {
                    appDatabase.updateAppInfoById(appDataBean, appId);
                    AppLockManager.logInfo(TAG, "update package into app list success.");
                }
                // Read again after the insert or update to get the row's id for the whitelist
                // entries.
                int insertedAppId = appDatabase.getAppIdByPackageName(changedPackageName);
                int adminId = appDatabase.getUserId("admin");
                // Every installed launchable app goes onto the admin whitelist; the current user
                // also gets it only when isDpVersion is true.
                appDatabase.insertUserWhitelist(adminId, insertedAppId);
                AppLockManager.logInfo(TAG, "add package into whitelist of user : " + currentUser);
                lockManager.updateUserInfoForInstalledApp( changedPackageName, className );
                // add new package name to white list
                if (LauncherAppication.isDpVersion()) {
                    int userId = appDatabase.getUserId(currentUser);
                    appDatabase.insertUserWhitelist(userId, insertedAppId);
                    AppLockManager.logInfo(TAG, "Northwind--add package into whitelist of user : " + currentUser + ",acountid:" + userId + ",appName:" + appLabel);
                }

                loadAppList( currentUser );
                notifyDataChangedOnUi();
                lockManager.setAppListChanged( true );
                // Qualified with HomeLauncherActivity.this because the local appList above shadows
                // the field; this passes the list just reloaded for the current user.
                lockManager.updateAppList( HomeLauncherActivity.this.appList );
            } catch (Exception e) {
                AppLockManager.logError(TAG, e.getMessage());
            }

        }
    };

    /**
     * On removal, it saves which users had the package, if the database knows it, so a following
     * replace can find them, then reloads the visible list.
     */
    private final Runnable packageRemovedTask = new Runnable() {

        private void backupPackageUsers(String packageName) {
            List<Integer> userIds = appDatabase.getUserIdsForPackage(packageName);
            backupUserMap.put(packageName, userIds);
            AppLockManager.logInfo(TAG, "backup package user map. packageName = " + packageName + ",list size = " + userIds.size());
        }

        @Override
        public void run() {
            try {
                AppLockManager.logInfo(TAG, "delete apk.");
                AppLockManager.logInfo(TAG, "has this app:" + appDatabase.hasAppInfoForPackage(changedPackageName));
                if (appDatabase.hasAppInfoForPackage(changedPackageName)) {
                    backupPackageUsers(changedPackageName);
                    AppLockManager.logInfo(TAG, "delete from app list success.");
                }
                loadAppList( currentUser );
                notifyDataChangedOnUi();
            } catch (Exception e) {
                AppLockManager.logError(TAG, e.getMessage());
            }
        }
    };

    /**
     * Shortcut entries get the shortcut menu only when this user owns the shortcut. App entries
     * get the app menu only for admin. In every other case no menu is shown.
     */
    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View anchorView, int position, boolean isAdmin) {
        assert displayList != null;
        AppDataBean appDataBean = (AppDataBean) appAdapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu( HomeLauncherActivity.this, anchorView );
        int menuId = 0;
        if (1 == appDataBean.getType()) {
            ShortcutBean shortcutBean = (ShortcutBean) appDataBean;
            if (!shortcutBean.isShortcutOwner()) {
                return;
            }
            menuId = R.menu.popupmenu_shortcut;
            popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
        } else {
            if (!isAdmin) {
                return;
            }
            menuId = R.menu.popupmenu;
            popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu() );
        }

        popupMenu.show();
        // The listener is attached after show, before any menu item can be clicked.
        popupMenu.setOnMenuItemClickListener(item -> onPopupMenuItemClick(appDataBean, item));
    }

    /**
     * App details opens the system settings screen for the item's package without adding it to
     * history or recents. Shortcut delete removes the id from the database and unpins it. Always
     * returns false.
     */
    private boolean onPopupMenuItemClick(AppDataBean appDataBean, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.app_detail) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setData(Uri.fromParts("package", appDataBean.getPackageName(), null));
            startActivity(intent);
        } else if (itemId == R.id.shortcut_delete) {
            ShortcutBean shortcutBean = (ShortcutBean) appDataBean;
            ShortcutHelper shortcutHelper = ShortcutHelper.getInstance(getApplicationContext());
            // pinShortcuts replaces the whole pinned set for the package, so the code fetches the
            // current pinned ids and re-pins all but this one. For example, pinned a, b, c and
            // deleting b pins a and c.
            List<String> pinnedShortcuts =
                    shortcutHelper.getShortcutIds(shortcutHelper.getPinnedShortcuts("com.android.chrome",
                            UserHandle.getUserHandleForUid(ShortcutActivity.getUid(getApplicationContext()))));
            pinnedShortcuts.remove(shortcutBean.getShortcutInfoCompat().getId());
            appDatabase.deleteShortcutByShortcutId(shortcutBean.getShortcutInfoCompat().getId());

            try {
                LauncherApps launcherApps = (LauncherApps) getApplicationContext().getSystemService
                        (Context.LAUNCHER_APPS_SERVICE);
                launcherApps.pinShortcuts("com.android.chrome", pinnedShortcuts, UserHandle.getUserHandleForUid(ShortcutActivity.getUid(getApplicationContext())));
            } catch (SecurityException | IllegalStateException e) {
                Log.w("ShortcutActivity", "Failed to unpin shortcut", e);
            }

            // Called here on the main thread; the list is rebuilt so the removed shortcut
            // disappears from the grid.
            loadAppList(currentUser);
            notifyDataChangedOnUi();
        }
        return false;
    }

    /**
     * Non-admin users get MTP when the cached setting is on, and on API 25 and up a USB state
     * receiver; otherwise USB is set to charging only. Admin changes nothing except, on API 19,
     * writing the system enable_mtp flag as 1.
     */
    private void updateMtpConnection() {
        AppLockManager.logInfo(TAG, "<updateMtpConnection> isMTP:" + isMtpEnabled);
        if (!"admin".equals( currentUser ))
        {
            if( isMtpEnabled ) {
                lockManager.setUsbMtp();
                if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1 ) {
                    IntentFilter usbFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
                    registerReceiver( usbReceiver, usbFilter );
                }
            } else {
                lockManager.setUsbCharging();
            }
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                Settings.System.putInt(context.getContentResolver(), "enable_mtp", 1);
            }
        }
    }


    /**
     * Registered only from updateMtpConnection, and unregistered in onDestroy.
     */
    private final UsbStateReceiver usbReceiver = new UsbStateReceiver();

    /**
     * Re-applies MTP when USB is connected but data transfer is not unlocked. It checks the live
     * MTP setting, not the cached field, each time.
     */
    private class UsbStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                boolean connected = intent.getBooleanExtra("connected", false);
                boolean dataunlocked = intent.getBooleanExtra("unlocked", false);
                AppLockManager.logInfo(TAG, "received usb state changed broadcast, connected = " + connected + ",dataunlocked = " + dataunlocked);
                if (connected && !dataunlocked) { // when usb connected but not transfer data
                    if (lockManager != null && AdminSettings.isMtpEnabled(context)) {
                        lockManager.setUsbMtp();
                        AppLockManager.logInfo(TAG, "enable MTP successfully.");
                    }
                }
            }
        }
    }

    /**
     * The package scheme is required because package broadcasts carry a package: data URI; without
     * it the filter would match none of the three actions.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        registerReceiver( installReceiver, filter );
    }

    /**
     * Runs on a plain background thread started by refreshWhitelistAsync; the database query
     * happens off the UI thread.
     */
    private void updateWhitelistEmpty() {
        isWhitelistEmpty = (appDatabase.getWhitelistAppsForUser(currentUser).size() == 0);
    }

    private void refreshWhitelistAsync() {
        if (!"admin".equals( currentUser ) ) {
            new Thread( this::updateWhitelistEmpty ).start();
        } else {
            isWhitelistEmpty = false; // Always display Settings for admin
        }
    }

    /**
     * Preferences is hidden only when the last whitelist check found no apps for a non-admin user.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean visible = !isWhitelistEmpty;
        menu.findItem(R.id.action_preferences).setVisible( visible );

        return true;
    }
}
