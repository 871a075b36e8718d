/*
 * Runs the locked login screen. On creation it clears other activities through ActivityStack and
 * disables third-party launchers and camera double tap; on API 19 it also blocks status bar
 * expansion until the activity is destroyed. Back is swallowed by both onBackPressed and
 * onKeyDown. attemptLogin checks the typed name and password against the stored password, and
 * after three failures it refuses attempts for 60 seconds, keeping the failure time in the login
 * preferences. A successful login shows a dialog whose button applies a username lock through
 * AdminSettings, and any pending lock is applied on each resume.
 */
package com.honeywell.applock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.core.Initializer;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.ActivityStack;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Posted on EventBus; receiving it only reloads the username suggestions.
	 */
	public static class LoginSuccessEvent {
	};

	private AutoCompleteTextView usernameInput;

	private EditText passwordInput;

	private ImageView logoView;

	private String username;
	private String password;

	private AppLockManager appLockManager;

	private AppDatabase appDatabase;

	/**
	 * Failed attempts left before logins are paused for 60 seconds
	 */
	private static int remainingAttempts = 3;

	@Override
	public int getLayoutId() {

		String model = Build.MODEL;
		// Models whose name contains one of these strings use activity_login; any other model uses
		// the alternate layout.
		if (model.contains("EDA71") || model.contains("EDA51")
				|| model.contains("EDA52")) {
			AppLockManager.logDebug(TAG,
					"EDA71/EDA51/EDA52 layout file use activity_login.xml.");
			return R.layout.activity_login;
		} else {
			return R.layout.activity_login_lowerversion;
		}
	}

	private void refreshLockState() {
		// Does nothing when no pending name is stored; otherwise the lock is applied for that
		// name.
		String pendingUser = AdminSettings.getPendingUsername(this);
		if (TextUtils.isEmpty(pendingUser)) {
			return;
		}

		AdminSettings.applyUsernameLock(this, pendingUser);
	}

	private void setStatusBarExpandDisabled(boolean disabled) {
		// Acts only on API level 19 (KITKAT); on any other level it returns without changes.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
			return;
		}

		try {
			// StatusBarManager is hidden API, so it is reached by reflection
			Object statusBarService = getSystemService("statusbar");
			Class<?> statusBarManagerClass = Class
					.forName("android.app.StatusBarManager");
			if (statusBarService != null) {
				Method disable = statusBarManagerClass.getMethod("disable",
						Integer.TYPE);
				Field disableExpandField = statusBarManagerClass
						.getField("DISABLE_EXPAND");
				Field disableNoneField = statusBarManagerClass.getField("DISABLE_NONE");
				int disableExpand = (Integer) disableExpandField
						.get(null);
				int disableNone = (Integer) disableNoneField.get(null);
				// Passing DISABLE_NONE clears the expand restriction. Reflection failures are
				// logged and leave the status bar as it was.
				disable.invoke(statusBarService, disabled ?
						disableExpand : disableNone);
			}
		} catch (NoSuchMethodException | NoSuchFieldException
				| ClassNotFoundException | IllegalAccessException
				| InvocationTargetException e) {
			AppLockManager.logError(TAG, e.getMessage());
		}
	}

	private void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Objects.requireNonNull(inputMethodManager);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		// do nothing.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 ActivityStack.removeOtherActivities(this);

		usernameInput = (AutoCompleteTextView) findViewById(R.id.edt_username);
		passwordInput = (EditText) findViewById(R.id.edt_password);

		Button loginButton = (Button) findViewById(R.id.login_btn);

		appLockManager = new AppLockManager(this);
		appDatabase = AppDatabase.getInstance(this);

		appLockManager.enableAll3rdLaunchers(false);
		
		reloadUsernameSuggestions();

		logoView = (ImageView) findViewById(R.id.imageView);
		logoView.setVisibility(View.GONE);

		setStatusBarExpandDisabled(true);

		loginButton.setOnClickListener(view -> onLoginClicked(view));

		appLockManager.disableCameraDoubleTap();

		appLockManager.release();
	}

	@Override
	protected void onDestroy() {
		// When activity is destroyed, enable this for other activities
		setStatusBarExpandDisabled(false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			break;
		// Back key events are consumed here as well, so the back key cannot leave the login
		// screen.
		case KeyEvent.KEYCODE_BACK:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(LoginSuccessEvent event) {
		reloadUsernameSuggestions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		refreshLockState();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so a LoginSuccessEvent refreshes suggestions
		// only while the activity is started.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void onLoginClicked(View view) {
		attemptLogin();
	}

	private void onLoginSuccessClick(DialogInterface dialog, int which) {
		AdminSettings.applyUsernameLock(this, username);
		dialog.dismiss();
	}

	private void onAdminLoginSuccessClick(DialogInterface dialog, int which) {
		AdminSettings.applyUsernameLock(this, username);
		dialog.dismiss();
	}

	private void populateUsernameSuggestions() {
		List<String> list = appDatabase.getUserNames();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_dropdown_item_1line, list);
		usernameInput.setAdapter(adapter);
	}

	private void attemptLogin() {
		username = usernameInput.getText().toString();
		password = passwordInput.getText().toString();

		if (username.equals("") || password.equals("")) {
			ToastUtil.show(getString(R.string.empty_username_password));
			return;
		}

		SharedPreferences sharedPreference = getSharedPreferences("login",
				Activity.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long pauseTime = sharedPreference.getLong("login_fail_time", 0);
		// A stored failure time later than now, for example after the clock was set back, is
		// cleared instead of blocking logins.
		if (pauseTime > now) {
			sharedPreference.edit().putLong("login_fail_time", 0).commit();
			pauseTime = 0;
		}
		// With no failure recorded pauseTime is 0, so waitTime equals the current clock value and
		// logins are allowed.
		long waitTime = now - pauseTime;

		String message = "";
		// Example: after a third failure at time t the counter reaches 0, t is stored and a
		// 60-second message shows. An attempt 20 s later computes waitTime 20000 and reports 60 -
		// 20 = 40 seconds.
		if (waitTime > 60 * 1000) {
			// The admin and other users pass the same credential check and differ only in the
			// success message; both reset the attempt counter.
			if (!username.equals("admin")
					&& checkCredentials(username, password)) {
				hideKeyboard(usernameInput);
				DialogUtils.showTwoButtonDialog(LoginActivity.this,
						R.string.login_succefully,
						R.string.login_user_succefully,
						(dialog, which) -> onLoginSuccessClick(dialog, which),
						null);
				LoginActivity.remainingAttempts = 3;
				return;
			} else if (username.equals("admin")
					&& checkCredentials(username, password)) {
				hideKeyboard(usernameInput);
				DialogUtils.showTwoButtonDialog(LoginActivity.this,
						R.string.login_succefully,
						R.string.login_admin_succefully,
						(dialog, which) -> onAdminLoginSuccessClick(dialog,
								which),
						null);
				LoginActivity.remainingAttempts = 3;
				return;
			}

			// Counts one failure. Starting from 3, the user sees 2 and then 1 attempts left, with
			// the password field cleared each time. The third failure resets the counter and
			// starts the pause.
			remainingAttempts--;
			if (remainingAttempts < 0) {
				return;
			} else if (remainingAttempts == 0) {
				remainingAttempts = 3;
				sharedPreference.edit().putLong("login_fail_time", now)
						.commit();
				message = getString(R.string.wait_hint, 60);
			} else {
				passwordInput.setText("");
				message = getString(R.string.login_failed, remainingAttempts);
			}
		} else {
			message = getString(R.string.wait_hint,
					60 - (waitTime / 1000));
		}

		ToastUtil.show(message);
	}

	private void reloadUsernameSuggestions() {
		// Wrapped in runOnUiThread so the adapter is set on the main thread whichever thread calls
		// this.
		runOnUiThread(() -> populateUsernameSuggestions());
	}

	/**
	 * Compares the typed password with the value stored for username through
	 * AppLockSetup.matchesPassword.
	 */
	private boolean checkCredentials(String username, String password) {
		Initializer applockSetup = new AppLockSetup();
		return applockSetup.matchesPassword(password,
				appDatabase.getUserPassword(username));
	}
}
