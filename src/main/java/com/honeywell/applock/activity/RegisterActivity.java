/*
 * Creates a user account. The confirm button reads the three fields, validates the name and then
 * the password, and inserts the user with the password passed through
 * AppLockSetup.convertPassword. A success dialog leads on to WhitelistSelectActivity for the new
 * user and closes this screen, while a failed insert is reported as an existing user. The reset
 * button clears all three fields.
 */
package com.honeywell.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.core.Initializer;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;

import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {

	private EditText usernameEdit;
	
	private EditText passwordEdit;
	
	private EditText confirmPwdEdit;
	
	private AppDatabase appDatabase;

	private String username;
	
	private String password;
	
	private String repeatPassword;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_register;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		usernameEdit = (EditText) findViewById(R.id.old_pwd);
		passwordEdit = (EditText) findViewById(R.id.new_pwd);
		confirmPwdEdit = (EditText) findViewById(R.id.comfirm_pwd);
		Button confirmButton = (Button) findViewById(R.id.confirm_btn);
		Button resetButton = (Button) findViewById(R.id.reset_btn);

		appDatabase = AppDatabase.getInstance(this);
		confirmButton.setOnClickListener(view -> onConfirmClicked(confirmButton, view));
		resetButton.setOnClickListener(view -> onResetClicked(view));
	}

	private void onConfirmClicked(Button confirmButton, View view) {
		// Disabled while validating and inserting so a double tap cannot submit twice; each exit
		// path re-enables it.
		confirmButton.setClickable(false);

		username = usernameEdit.getText().toString();
		password = passwordEdit.getText().toString();
		repeatPassword = confirmPwdEdit.getText().toString();
		if (!validateUsername()
				|| !validatePassword()) {
			confirmButton.setClickable(true);
			return;
		}

		boolean addSuccess;
		Initializer applockSetup = new AppLockSetup();
		// A false result from insertUser is reported as the user already existing. No listener is
		// set in that case, so the dialog only closes.
		addSuccess = appDatabase.insertUser(username,
				applockSetup.convertPassword(password));

		int title, message;
		DialogInterface.OnClickListener listener = null;
		if (addSuccess) { 
			title = R.string.title_success;
			message = R.string.add_account_success;
			listener = (dialog, which) -> openWhitelistSelect(dialog, which);
		} else { 
			title = R.string.title_failed;
			message = R.string.user_exists;
		}
		DialogUtils.showAlertDialog(
				RegisterActivity.this, title, message, listener);
		
		confirmButton.setClickable(true);
	}

	private void openWhitelistSelect(DialogInterface dialog, int which) {
		Intent intent = new Intent(RegisterActivity.this, WhitelistSelectActivity.class);
		// Passes the new name on so the whitelist is chosen for this user.
		intent.putExtra("NAME", username);
		startActivity(intent);
		finish();
	}
	
	private void onResetClicked(View view) {
		usernameEdit.getText().clear();
		passwordEdit.getText().clear();
		confirmPwdEdit.getText().clear();
	}
	
	private boolean validateUsername() {
		if (username == null || "".equals(username)) {
			showWarning(getString(R.string.user_name_null));
			return false;
		}
		// Accepts 5 to 64 characters drawn from ASCII letters, digits, the '|' character and CJK
		// ideographs in U+4E00 to U+9FA5. For example, user01 passes while ab12, at four
		// characters, fails.
		String namePattern = "[A-Za-z0-9|\u4E00-\u9FA5]{5,64}$";
		Pattern pattern = Pattern.compile(namePattern);
		if (pattern.matcher(username).matches()) {
			return true;
		} else {
			showWarning(getString(R.string.invalid_username_warning));
			return false;
		}
	}

	/**
	 * Checks run in order: empty, format per AdminSettings.isPasswordValid, match with the repeat
	 * field, then difference from the user name. The first failure shows its warning and stops.
	 */
	private boolean validatePassword() {
		if (password == null || "".equals(password)) {
			showWarning(getString(R.string.password_null));
			return false;
		}
		if (!AdminSettings.isPasswordValid(password)) {
			showWarning(getString(R.string.invalid_password));
			return false;		
		}
		if (!password.equals(repeatPassword)) {
			showWarning(getString(R.string.repeat_psd_hint));
			return false;
		}
		
		if (username.equals(password)) {
			showWarning(getString(R.string.warn_same_username_psd));
			return false;
		}

		return true;
	}
	

	private void showWarning(String message) {
		DialogUtils.showMessageDialog(RegisterActivity.this,
				R.string.warn_info, message, null);
	}
	
}
