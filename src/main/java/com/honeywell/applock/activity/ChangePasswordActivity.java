/*
 * Lets a user replace their password. changePassword reads the three fields and rejects, in this
 * order, empty input, a new password equal to the old one, a new password failing
 * AdminSettings.isPasswordValid, a mismatched repeat, and a new password equal to the user name,
 * each with a warning dialog. Only after these checks is the old password compared with the stored
 * value through AppLockSetup.matchesPassword. On a match the converted new password is saved and
 * the activity finishes, and changing the admin password also sets a flag through AppLockManager.
 */
package com.honeywell.applock.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.core.Initializer;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;

/**
 * 修改用户密码的Activity
 */
public class ChangePasswordActivity extends BaseActivity {
	private EditText oldPasswordEdit = null;

	private EditText newPasswordEdit = null;

	private EditText repeatPasswordEdit = null;

	private Button confirmButton = null;

	private AppDatabase appDatabase;

	private String userName;

	@Override
	public int getLayoutId() {
		return R.layout.activity_change_password;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		oldPasswordEdit = (EditText) findViewById(R.id.oldPassword);

		newPasswordEdit = (EditText) findViewById(R.id.newPasswordEdit);

		repeatPasswordEdit = (EditText) findViewById(R.id.repeatPasswordEdit);

		confirmButton = (Button) findViewById(R.id.loginBtn);
		// Name of the account being changed. It must not be null, since changePassword calls
		// equals on it when checking for admin.
		userName = getIntent().getStringExtra("NAME");

		appDatabase = AppDatabase.getInstance(this);

		confirmButton.setOnClickListener(view -> onConfirmClicked(view));
	}

	private void onConfirmClicked(View view) {
		changePassword();
	}

	public void changePassword() {
		String oldPassword = oldPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String repeatPassword = repeatPasswordEdit.getText().toString();

		if ("".equals(oldPassword) || "".equals(newPassword) || "".equals(repeatPassword)) {
			showWarning(getString(R.string.password_null));
			return;
		}

		// Clears both new-password fields and refocuses the first so the user retypes them; the
		// old password field is kept.
		if (oldPassword.equals(newPassword)) {
			showWarning(getString(R.string.same_new_password));

			newPasswordEdit.setText(null);
			newPasswordEdit.requestFocus();

			repeatPasswordEdit.setText(null);
			return;
		}

		if (!AdminSettings.isPasswordValid(newPassword)) {
			showWarning(getString(R.string.invalid_password));
			return;
		}

		if (!newPassword.equals(repeatPassword)) {
			showWarning(getString(R.string.new_password_not_same));
			return;
		}

		if (newPassword.equals(userName)) {
			showWarning(getString(R.string.warn_same_username_psd));
			return;
		}

		Initializer applockSetup = new AppLockSetup();
		// The typed old password is checked against the value stored for userName. The new one
		// goes through convertPassword before saving, the same conversion RegisterActivity applies
		// when creating users.
		if (applockSetup.matchesPassword(oldPassword,
				appDatabase.getUserPassword(userName))) {
			appDatabase.updateUserPassword(userName,
					applockSetup.convertPassword(newPassword));
			ToastUtil.show(getString(R.string.new_password_accepted));
			if (userName.equals("admin")) {
				new AppLockManager(getApplicationContext()).setAdminPasswordChanged(true);
			}
			finish();
		} else {
			showWarning(getString(R.string.old_password_not_correct));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button closes the screen without saving.
		case android.R.id.home:
			finish();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showWarning(String message) {
		DialogUtils.showMessageDialog(ChangePasswordActivity.this,
				R.string.warn_info, message, null);
	}

}
