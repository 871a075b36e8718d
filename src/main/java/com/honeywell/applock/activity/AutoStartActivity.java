/*
 * Handles auto-start. It reads the last logged-in name from the LOGIN_STATUS preferences and turns
 * that user's stored auto-run apps into explicit launch intents. The intents are posted on the
 * application's main handler one second apart, and the activity then finishes itself. No intents
 * are collected when isAutoRunBlocked reports the user as unknown, not logged in, or admin.
 */
package com.honeywell.applock.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.honeywell.applock.LauncherAppication;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

import java.util.ArrayList;
import java.util.List;

public class AutoStartActivity extends Activity {

	private static final String TAG = AutoStartActivity.class.getSimpleName();
	

	/**
	 * Blocked when the name is not a stored user, when LOGIN_SUCCESSFUL is false or missing, or
	 * when the stored name is admin; otherwise auto run is allowed.
	 */
	private boolean isAutoRunBlocked(String userName) {
		boolean isAutoRunBlocked = false;

		AppDatabase appDatabase = AppDatabase.getInstance(this);
		if (!appDatabase.hasUser(userName)) {
			isAutoRunBlocked = true;
		} else {
			SharedPreferences sp = getSharedPreferences(
					"LOGIN_STATUS",
					Activity.MODE_PRIVATE);

			boolean loginSuccess = sp
					.getBoolean("LOGIN_SUCCESSFUL", false);

			if (!loginSuccess) {
				isAutoRunBlocked = true;
			} else {
				String userNameInSetting = sp.getString(
						"NAME", "");
				if ("admin".equals(userNameInSetting)) {
					isAutoRunBlocked = true;
				}
			}
		}
		return isAutoRunBlocked;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = getSharedPreferences(
				"LOGIN_STATUS",
				Activity.MODE_PRIVATE);
		// A missing name becomes the empty string, which isAutoRunBlocked then treats as an unknown
		// user.
		String userName = sp.getString("NAME", "");

		AppDatabase appDatabase = AppDatabase.getInstance(this);
		List<AppDataBean> appList = appDatabase.getAutorunAppsForUser(userName);
		
		ArrayList<Intent> autoBlockingActivityIntents = new ArrayList<>();

		for (int i = 0; i < appList.size(); i++) {
			AppDataBean app = appList.get(i);
			String className = app.getClassName();
			String pkgName = app.getPackageName();

			AppLockManager.logDebug(TAG, "auto run app, packageName = "
					+ pkgName + ", className = " + className);

			// Checked before each intent is built, so a blocked result on the first entry leaves
			// the intent list empty and nothing is launched.
			if (isAutoRunBlocked(userName)) {
				break;
			}
			
			Intent launchIntent = new Intent();
			launchIntent.setComponent(new ComponentName(pkgName, className));
			// NEW_TASK is needed because the intents are later started from the application
			// context rather than from an activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			autoBlockingActivityIntents.add(launchIntent);
		}
		
		// Launch the apps one second apart
		int index = 0;
		for (final Intent intent : autoBlockingActivityIntents) {
			if (LauncherAppication.mainHandler != null) {
				AppLockManager.logDebug(TAG, "auto run app, intent:" + intent);
				
				// The delay grows with index: the first app starts at once and the third 2000 ms
				// later. If mainHandler is null the intent is skipped and index does not advance.
				LauncherAppication.mainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						getApplicationContext().startActivity(intent);
					}
					
				}, 1000 * index);
				
				index ++;
			}
		}

		finish();
	}

}
