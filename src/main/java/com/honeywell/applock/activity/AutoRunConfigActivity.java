/*
 * Builds the per-user auto-run selection screen. It reads the user's whitelisted apps and saved
 * auto-run apps from AppDatabase, removes the device camera from the whitelist, and prunes saved
 * auto-run entries whose class is no longer whitelisted. The remaining whitelist fills a grid
 * through AutoSelectAdapter, together with the pruned autoRunApps list. On continue, the user's
 * auto-run rows are rewritten from autoRunApps and SettingsSelectActivity opens for the same user.
 * An empty whitelist instead clears the user's auto-run rows and shows a dialog that closes the
 * screen.
 */
package com.honeywell.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.adapter.AutoSelectAdapter;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoRunConfigActivity extends BaseActivity {
	private static final String TAG = AutoRunConfigActivity.class
			.getSimpleName();

	private GridView gridView;

	private AppLockManager appLockManager;

	private AppDatabase appDatabase;

	/**
	 * Starts as the stored auto-run list and is replaced in onCreate by the pruned copy. That copy
	 * is what the adapter receives and what onFinishClicked writes back.
	 */
	private List<AppDataBean> autoRunApps;

	/**
	 * User whose configuration is being edited, taken from the NAME intent extra and used for
	 * every database query here.
	 */
	private String userName;

	@Override
	public int getLayoutId() {
		return R.layout.activity_autorun;
	}

	/**
	 * Updates the layout when the screen orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLockManager.logDebug(TAG, "onConfigurationChanged");
		// Landscape shows 5 columns and any other orientation shows 4, matching the setup done in
		// onCreate.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(5);
		} else {
			gridView.setNumColumns(4);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appLockManager = new AppLockManager(this);


		gridView = (GridView) findViewById(R.id.auto_grid);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(5);
		} else {
			gridView.setNumColumns(4);
		}

		Button continueButton = (Button) findViewById(R.id.auto_finish);

		appDatabase = AppDatabase.getInstance(this);
		
		userName = getIntent().getStringExtra("NAME");
		
		List<AppDataBean> allWhitelist = appDatabase.getWhitelistAppsForUser(userName);


		allWhitelist = appLockManager.sortUserAppsFirst(allWhitelist);
		

		// The camera app cannot be configured for auto run
		boolean cameraInWhiteList = false;
		String kitkatCamera = "com.android.camera2";
		String marshmallowCamera = "org.codeaurora.snapcam";

		// Package compared against the whitelist: the first name is used below API level 24 (N),
		// the second from 24 on.
		String cameraPkgName = kitkatCamera;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			cameraPkgName = marshmallowCamera;
		}
		
		// Only the first matching entry is removed. The break also stops the loop before it could
		// skip the element that shifts into the removed index.
		for(int index=0; index<allWhitelist.size(); index++) {
			AppDataBean whitelistApp = allWhitelist.get(index);
			if (whitelistApp.getPackageName().equals(cameraPkgName)) {
				cameraInWhiteList = true;
				allWhitelist.remove(index);
				
				break;
			}
		}

		// Drop auto run entries whose app is no longer whitelisted
		autoRunApps = appDatabase.getAutorunAppsForUser(userName);
		// Iterating a CopyOnWriteArrayList walks a snapshot, so removing items from it inside the
		// loop does not throw ConcurrentModificationException.
		CopyOnWriteArrayList<AppDataBean> autoRunList = new CopyOnWriteArrayList<>(autoRunApps);
		int userId = appDatabase.getUserId(userName);
		for(AppDataBean autoRunItem : autoRunList) {
			boolean inWhitelist = false;
			for(AppDataBean whitelistApp : allWhitelist) {
				// Entries are matched by class name only. For example, an auto-run item whose
				// class no longer appears in the whitelist is removed both from the list and from
				// the database.
				if(autoRunItem.getClassName().equals(whitelistApp.getClassName())) {
					inWhitelist = true;
				}
			}

			if(!inWhitelist) {
				autoRunList.remove(autoRunItem);

				appDatabase.deleteAutorunEntry(autoRunItem.getAppId(), userId);
				
				AppLockManager.logDebug(TAG, "Auto run app have been removed from white list, remove from autorun list too, pkgName = "
						+ autoRunItem.getPackageName() + ", className = " + autoRunItem.getClassName());
			}
		}
		autoRunApps = autoRunList;

		
		// Also reached when the camera was the only whitelisted app; in that case the
		// camera-specific message is shown. Both dialog listeners finish the activity.
		if (allWhitelist.size() == 0) {


			appDatabase.deleteAutorunForUser(userName);

			continueButton.setVisibility(View.GONE);

			if (cameraInWhiteList) {
				DialogUtils.showAlertDialog(AutoRunConfigActivity.this, R.string.no_whitelist_for_camera,
						R.string.first_whitelist_for_camera, (dialog, which) -> onDialogFinish(dialog, which));
			} else {
				DialogUtils.showAlertDialog(AutoRunConfigActivity.this, R.string.no_whitelist, R.string.first_whitelist,
						(dialog, which) -> onDialogExit(dialog, which));
			}

		} else {

			continueButton.setVisibility(View.VISIBLE);


			// Clears any checked flag on the whitelist beans before they are handed to the adapter
			// together with autoRunApps.
			for (int index = 0; index < allWhitelist.size(); index++) {
				allWhitelist.get(index).setChecked(false);
			}
			
			AutoSelectAdapter adapter = new AutoSelectAdapter(
					allWhitelist,AutoRunConfigActivity.this,autoRunApps);
			gridView.setAdapter(adapter);
			continueButton
					.setOnClickListener(view -> onFinishClicked(continueButton, view));
		}
		
	}

	private void onDialogExit(DialogInterface dialog, int which) {
		finish();
	}

	private void onDialogFinish(DialogInterface dialog, int which) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Leaving requires confirmation: only the positive button runs the default back handling,
		// and the cancel side has no listener.
		DialogUtils.showOkCancelDialog(AutoRunConfigActivity.this,
				R.string.config_incomplete_warn, (dialog, which) -> confirmBackPressed(dialog, which), null);
	}

	private void confirmBackPressed(DialogInterface dialog, int which) {
		AutoRunConfigActivity.super.onBackPressed();
	}

	private void onFinishClicked(Button continueButton, View view) {
		// Disabled before the database rewrite so repeated taps cannot start it twice. The
		// activity finishes afterwards, so the button is not re-enabled.
		continueButton.setClickable(false);

		if (autoRunApps != null) {
			// All of the user's auto-run rows are deleted first, then one row is inserted per
			// entry in autoRunApps, with each app id looked up by package and class name. An empty
			// list therefore leaves the user with no auto-run apps.
			appDatabase.deleteAutorunForUser(userName);
			int userId = appDatabase.getUserId(userName);

			for (int i = 0; i < autoRunApps.size(); i++) {
				int appId = appDatabase.getAppIdByPackageAndClass(
						autoRunApps.get(i).getPackageName(),
						autoRunApps.get(i).getClassName());
				appDatabase.insertUserAutorun(userId, appId);
			}

		}

		Intent intent = new Intent(AutoRunConfigActivity.this, SettingsSelectActivity.class);
		intent.putExtra("NAME", userName);
		startActivity(intent);
		finish();
	}

}
