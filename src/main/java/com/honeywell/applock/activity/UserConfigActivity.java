/*
 * Shows the actions available for one user configuration and carries them out. The user name
 * arrives in the intent, and its permission list is built differently for the admin account.
 * Whitelist, autorun, settings and password items open other activities with the name as an extra.
 * The delete item removes the user's pinned shortcuts, database records and cached files. The
 * barcode item packs the user's data into a compressed Base64 QR code, which can be exported on a
 * background thread.
 */
package com.honeywell.applock.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.adapter.PermissionAdapter;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.PermissionBean;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.bean.ShortcutBean;
import com.honeywell.applock.filter.shortcut.ShortcutHelper;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.CacheManager;
import com.honeywell.applock.util.ToastUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class UserConfigActivity extends BaseActivity {
    private static final String TAG = UserConfigActivity.class.getSimpleName();
    /**
     * Read from the "CONFIG_NAME" extra in onCreate; every database lookup and cache key here uses
     * it.
     */
    private String userName;
    private PermissionAdapter adapter;
    private AppDatabase appDatabase;

    /**
     * For admin the payload is just the marker and password; otherwise it is
     * "name,password;whitelist*autorun#settings", each group joined by "|". For example, user bob
     * with password p, whitelist [A,B], no autorun apps and settings [S] gives "bob,p;A|B*null#S".
     * With an empty whitelist the app part is "null*null", and autorun apps are left out.
     */
    private Bitmap buildBarcodeBitmap() {
        AppLockManager appLockManager = new AppLockManager(this);
        String password = appDatabase.findUserPassword(userName);
        String content;
        if ("admin".equals(userName)) {
            // Admin
            content = "#adminpassword#" + password;
        } else {
            // Normal user
            content = userName + "," + password + ";";
            List<AppDataBean> apps = appDatabase.getWhitelistAppsForUser(userName);
            List<AppDataBean> autoApps = appDatabase.getAutorunAppsForUser(userName);
            List<SettingsBean> settings = appDatabase.getSettingsForUser(userName);
            AppLockManager.logDebug(TAG, "whitelist:" + apps.size());
            if (apps.size() == 0) {
                content += "null*null|";
            } else {
                for (int i = 0; i < apps.size(); i++) {
                    content = content + apps.get(i).getClassName();
                    content += "|";
                }
                // Drops the trailing "|" left by the whitelist loop before the "*" separator.
                content = content.substring(0, content.length() - 1);
                content += "*";
                if (autoApps.size() != 0) {
                    for (int i = 0; i < autoApps.size(); i++) {
                        content = content + autoApps.get(i).getClassName();
                        content += "|";
                    }
                } else {
                    content = content + "null" + "|";
                }
            }
            // Drops the trailing "|" after the autorun names, or after the "null" placeholder in
            // either branch.
            content = content.substring(0, content.length() - 1);
            content += "#";

            if (settings.size() != 0) {
                for (int i = 0; i < settings.size(); i++) {
                    content = content + settings.get(i).getName();
                    content += "|";
                }
                content = content.substring(0, content.length() - 1);
            } else {
                content += "null";
            }

        }
        String encodedStr = null;
        try {
            // On IOException encodedStr stays null and is still passed to createQrCode below.
            encodedStr = AppLockManager.compressToBase64(content);
            AppLockManager.logDebug(TAG, "compressed str ==>" + encodedStr
                    + ",length = " + encodedStr.length());
        } catch (IOException e) {
            AppLockManager.logError(TAG, e.getMessage());
        }
        // The QR code is always rendered at 400 by 400 pixels.
        int width = 400;
        int height = 400;
        return appLockManager.createQrCode(encodedStr, width, height);
    }

    /**
     * Returns false if any step throws; steps already done are not undone, so a failure can leave
     * the user partly removed.
     */
    private boolean deleteConfig() {
        boolean result = true;
        try {
            // Shortcuts are looked up by owner in appDatabase, so this runs before the user's
            // records are deleted.
            deleteShortcuts(userName);
            appDatabase.deleteUser(userName);
            // remove cache files belong to username
            CacheManager cacheManager = new CacheManager(this, "barcode_cache");
            cacheManager.removeCache(userName);
        } catch (Exception e) {
            AppLockManager.logError(TAG, e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Writes the image off the UI thread; the same bitmap object shown in the dialog is handed to
     * the new thread.
     */
    private void saveBarcodeAsync(final Bitmap bitmap) {
        new Thread(() -> saveBarcode(bitmap)).start();
    }

    private void saveBarcode(Bitmap bitmap) {
        AppLockManager appLockManager = new AppLockManager(this);
        appLockManager.saveQrCode(bitmap, userName);
    }

    /**
     * Before Android O it only logs and returns. Otherwise it takes the ids currently pinned for
     * the browser package. It drops the ids of shortcuts that configName owns and pins the rest.
     * Pinning replaces the whole pinned set, so the dropped shortcuts become unpinned.
     */
    public void deleteShortcuts(String configName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "deleteShortcutsForUser--Shortcut feature is not supported when android version less than"+
                Build.VERSION_CODES.O);
            return;
        }
        // remove pinned shortcuts owned by specified user
        List<ShortcutBean> items = appDatabase.getShortcutsByOwner(configName, true);
        ShortcutHelper shortcutHelper = ShortcutHelper.getInstance(getApplicationContext());
        String browserPkgName = "com.android.chrome";
        List<String> ids = shortcutHelper.getShortcutIds(shortcutHelper.getPinnedShortcuts(browserPkgName,
                UserHandle.getUserHandleForUid(ShortcutActivity.getUid(getApplicationContext()))));
        for (ShortcutBean bean : items) {
            if (bean.isShortcutOwner()) {
                // The id is removed only when the record marks this user as the shortcut's owner.
                ids.remove(bean.getShortcutId());
            }
        }

        // pin the remaining shortcuts
        try {
            LauncherApps launcherApps = (LauncherApps) getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcherApps.pinShortcuts(browserPkgName, ids, UserHandle.getUserHandleForUid(ShortcutActivity.getUid(getApplicationContext())));
        } catch (SecurityException | IllegalStateException e) {
            Log.e(TAG, "deleteShortcutsForUser--Failed to unpin shortcut", e);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        int resId;
        if (deleteConfig()) {
            // On success the screen is left first, since the deleted user's configuration has
            // nothing left to show; the toast is shown either way.
            onBackPressed();
            resId = R.string.delete_successfully;
        } else {
            resId = R.string.delete_failed;
        }
        ToastUtil.show(getString(resId));
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header rows, so the adapter index is position minus the header count.
        // With one header, position 3 is adapter item 2.
        int count = ((ListView) parent).getHeaderViewsCount();
        if (position < count) {
            return;
        }
        if (adapter != null) {
            Object item = adapter.getItem(position - count);
            if (item instanceof PermissionBean) {
                PermissionBean bean = (PermissionBean) item;
                Intent intent;
                // Types 4 (delete) and 6 (barcode) open dialogs and return at once. The default
                // case also returns, so an intent is built only for types 1, 2, 3 and 5.
                switch (bean.getPermissionType()) {
                    case 1:
                        intent = new Intent(this, WhitelistSelectActivity.class);
                        break;
                    case 2:
                        intent = new Intent(this, AutoRunConfigActivity.class);
                        break;
                    case 3:
                        intent = new Intent(this, SettingsSelectActivity.class);
                        break;
                    case 4:
                        DialogUtils.showTwoButtonDialog(this, R.string.delete_warning,
                            R.string.permanently_removed,
                            (dialog, which) -> onDeleteConfirmed(dialog, which), null);
                        return;
                    case 5:
                        intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                        break;
                    case 6:
                        showBarcodeDialog();
                        return;
                    default:
                        return;
                }
                // WhitelistSelectActivity reads this "NAME" extra to load the user's data.
                intent.putExtra("NAME", userName);
                startActivity(intent);
            }
        }
    }

    private void onBarcodeExportConfirmed(final Bitmap bitmap, final DialogInterface dialog, final int which) {
        // Fails here, on the UI thread, with a NullPointerException if no bitmap was built, so no
        // save thread is started.
        Objects.requireNonNull(bitmap);
        saveBarcodeAsync(bitmap);
    }

    private void showBarcodeDialog() {
        View view = getLayoutInflater().inflate(R.layout.barcode_dialog, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // The QR bitmap is built on the UI thread each time the dialog opens; the same instance is
        // exported if the user confirms.
        Bitmap bitmap = buildBarcodeBitmap();
        imageView.setImageBitmap(bitmap);
        DialogUtils.showViewMessageDialog(this, view,
            getString(R.string.export),
            (dialog, which) -> onBarcodeExportConfirmed(bitmap, dialog, which), null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_permission_list;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = (ListView) findViewById(R.id.permission_list);
        userName = getIntent().getStringExtra("CONFIG_NAME");
        // Only the exact name "admin" counts as the administrator, both here and in
        // buildBarcodeBitmap.
        boolean isAdmin = "admin".equals(userName);
        List<PermissionBean> permissions = PermissionBean.buildPermissionList(this, isAdmin);
        TextView label = (TextView) findViewById(R.id.title);
        // Shows the name in angle brackets, e.g. "<bob>".
        label.setText("<" + userName + ">");
        adapter = new PermissionAdapter(this);
        adapter.setPermissions(permissions);
        listView.setAdapter(adapter);
        listView.setFooterDividersEnabled(true);
        appDatabase = AppDatabase.getInstance(this);
        // Set last, so appDatabase is assigned before any click can reach onItemClick.
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }
}
