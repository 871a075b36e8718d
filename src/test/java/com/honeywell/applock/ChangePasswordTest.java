/*
 * Robolectric tests of ChangePasswordActivity. The activity is opened with the user name in the
 * NAME extra, the three fields are filled and the button is clicked, and the latest dialog's
 * message shows which check rejected the input. One test follows an admin change through to the
 * stored password and the admin-password-changed flag. The other runs the checks in their fixed
 * order and shows that only the right old password stores a new one.
 */
package com.honeywell.applock;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.honeywell.applock.activity.ChangePasswordActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.PasswordCrypto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: ChangePasswordActivity, its order of checks and the admin-password-changed flag. */
public class ChangePasswordTest extends AppTestBase {

    private ChangePasswordActivity open(String name) {
        Intent intent = new Intent(app, ChangePasswordActivity.class).putExtra("NAME", name);
        // setup runs the activity through resume so that its views and click listener are ready.
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    private static void submit(ChangePasswordActivity activity, String old, String typed, String repeat) {
        ((EditText) activity.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) activity.findViewById(R.id.newPasswordEdit)).setText(typed);
        ((EditText) activity.findViewById(R.id.repeatPasswordEdit)).setText(repeat);
        // Idling after the click lets the warning dialog, or the toast and finish, happen before
        // the asserts.
        activity.findViewById(R.id.loginBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String warning() {
        // The dialog is looked up again on each call, so after each submit it holds the warning
        // for that submission.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void adminChangeStoresConvertedPasswordAndSetsChangedFlag() {
        AppLockManager manager = new AppLockManager(app);
        // A fresh database starts with the admin password unchanged.
        assertFalse(manager.isAdminPasswordChanged());
        ChangePasswordActivity activity = open("admin");
        // admin123 is accepted as the old admin password of a fresh database.
        submit(activity, "admin123", "newpass1", "newpass1");
        // The stored value is the hex digest of the new text, not the text itself.
        assertEquals(PasswordCrypto.convert("newpass1"), db().getUserPassword("admin"));
        assertEquals(app.getString(R.string.new_password_accepted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(manager.isAdminPasswordChanged());
    }

    @Test
    public void checksRunInOrderAndOnlyTheRightOldPasswordChangesIt() {
        // This stored value is kept so that every rejected case can be shown to leave it
        // untouched.
        String stored = new AppLockSetup().convertPassword("secret1");
        db().insertUser("dave01", stored);
        ChangePasswordActivity activity = open("dave01");
        // each case also breaks every later rule, so only the first failing check may answer
        String[][] cases = {
                {"", "dave01", "other1", app.getString(R.string.password_null)},
                {"abc", "abc", "x", app.getString(R.string.same_new_password)},
                {"wrong00", "abc", "xyz", app.getString(R.string.invalid_password)},
                {"wrong00", "dave01", "dave02", app.getString(R.string.new_password_not_same)},
                {"wrong00", "dave01", "dave01", app.getString(R.string.warn_same_username_psd)},
                {"wrong00", "newpass1", "newpass1", app.getString(R.string.old_password_not_correct)},
        };
        // Reading the cases in order gives the checks: empty field, new equal to old, new password
        // invalid, repeat differs, new equal to the user name, and old password wrong. For
        // example, abc/abc/x is reported as the same as old before its invalid new text or its
        // differing repeat.
        for (String[] c : cases) {
            submit(activity, c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], warning());
            assertEquals(stored, db().getUserPassword("dave01"));
        }
        // new equal to old clears only the two new fields
        submit(activity, "secret1", "secret1", "secret1");
        assertEquals(app.getString(R.string.same_new_password), warning());
        assertEquals("secret1", ((EditText) activity.findViewById(R.id.oldPassword)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.newPasswordEdit)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.repeatPasswordEdit)).getText().toString());
        // A rejection keeps the activity open for another try.
        assertFalse(activity.isFinishing());

        // With the right old password, the new stored form is saved and the activity finishes.
        submit(activity, "secret1", "newpass1", "newpass1");
        assertEquals(PasswordCrypto.convert("newpass1"), db().getUserPassword("dave01"));
        assertTrue(activity.isFinishing());
        // a user's change leaves the admin flag alone
        assertFalse(new AppLockManager(app).isAdminPasswordChanged());
    }
}
