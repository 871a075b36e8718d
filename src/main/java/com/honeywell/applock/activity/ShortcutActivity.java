/*
 * Confirms or blocks a request to pin a shortcut, taken from the launching intent through
 * PinRequestHelper. onCreate flags requests whose shortcut comes from any package other than the
 * allowed browser by showing a warning and hiding the cancel button. onAddClick then treats that
 * hidden button as the block signal. An accepted shortcut request is also recorded in AppDatabase
 * against the current user, and both buttons close the activity.
 */
package com.honeywell.applock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.honeywell.applock.R;
import com.honeywell.applock.filter.shortcut.PinRequestHelper;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

public class ShortcutActivity extends Activity {
    private static final String TAG = ShortcutActivity.class.getSimpleName();
    private TextView warningText;
    private Button cancelButton;
    private LauncherApps.PinItemRequest pinItemRequest;

    /**
     * Returns the uid of the package named here, or -1 when the package manager cannot find it.
     */
    public static int getUid(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.honeywell.applock", PackageManager.GET_META_DATA);
            return appInfo.uid;
        } catch (PackageManager.NameNotFoundException error) {
            AppLockManager.logError(TAG, "getUid has exception, error:" + error);
            return -1;
        }
    }

    public void onAddClick(View view) {
        // A blocked request is only logged and never accepted here, so the shortcut is not pinned.
        if (cancelButton.getVisibility() == View.GONE) {
            AppLockManager.logError(TAG, "Adding shortcut is blocked. source package name is "
                    + pinItemRequest.getShortcutInfo().getPackage());
        } else {
            // Only shortcut-type requests are accepted and stored; any other request type just
            // closes the activity.
            if (pinItemRequest.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
                pinItemRequest.accept();
                AppDatabase.getInstance(this).insertShortcut(pinItemRequest.getShortcutInfo().getId(),
                        AdminSettings.getCurrentUser(this), true);
            }
        }
        finish();
    }

    public void onCancelClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut);
        warningText = (TextView) findViewById(R.id.add_shortcut_warning_tv);
        cancelButton = (Button) findViewById(R.id.shortcut_button_cancel);
        // May be null; a null request skips the package check below and leaves both buttons
        // visible.
        this.pinItemRequest = PinRequestHelper.getPinItemRequest(getIntent());

        // only shortcuts from Chrome may be added
        if (pinItemRequest != null && !pinItemRequest.getShortcutInfo().getPackage().equals("com.android.chrome")) {
            warningText.setText(getString(R.string.shortcut_add_failed));
            cancelButton.setVisibility(View.GONE);
        }
    }
}
