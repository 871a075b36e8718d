/*
 * Drives ScanActivity's scan button under Robolectric and checks what each scanned text does to
 * the user database and which toast it leaves. The round-trip test builds a user, reads that
 * user's QR code back from the bitmap UserConfigActivity shows, deletes the user and scans the
 * decoded text to recreate an identical record. The rules test feeds packed admin-password, user
 * and malformed texts in turn and checks each result, then checks progress-dialog replacement in
 * DialogUtils. scanText queues a text and then presses the button, and touch idles the main looper
 * after each event so handlers and toasts run before the next assertion.
 */
package com.honeywell.applock;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.honeywell.applock.activity.ScanActivity;
import com.honeywell.applock.activity.UserConfigActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AppLockManager;

import app.ui.dialog.DialogUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: scan deploy through ScanActivity and the scanner stand-in. */
public class ScanDeployTest extends ConfigTestBase {

    @Test
    public void scannedUserConfigQrCodeCreatesTheSameUser() throws Exception {
        installSixApps();
        createUser("bob", "bob123", new int[]{1, 2, 3}, new int[]{2}, "wifisetting", "soundsetting");
        // describe captures bob's stored state as a string before the delete, so the final
        // comparison shows the scan rebuilt the same record rather than just some user named bob.
        String before = describe("bob");

        // qrTextOf works from bob's configuration screen, so it has to run while bob still exists,
        // before the delete.
        String qrText = qrTextOf("bob");
        db().deleteUser("bob");
        // Confirms the delete took effect, so the later hasUser check can only pass because of the
        // scan.
        assertFalse(db().hasUser("bob"));

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scanText(scan, qrText);

        assertEquals(app.getString(R.string.insert_user_success), ShadowToast.getTextOfLatestToast());
        assertTrue(db().hasUser("bob"));
        assertEquals(before, describe("bob"));
    }

    @Test
    public void scanRulesForAdminPasswordRepeatsAndBadData() throws Exception {
        installSixApps();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();

        // The scanned text carries the converted form of the password, which is why the stored
        // admin password is compared with newAdmin directly.
        String newAdmin = new AppLockSetup().convertPassword("newAdmin9");
        // The '#adminpassword#' prefix selects an admin password change; compressToBase64 gives
        // the packed form, while the plain sentence scanned later is rejected outright.
        scanText(scan, AppLockManager.compressToBase64("#adminpassword#" + newAdmin));
        assertEquals(app.getString(R.string.change_admin_password_success), ShadowToast.getTextOfLatestToast());
        assertEquals(newAdmin, db().getUserPassword("admin"));
        assertTrue(new AppLockManager(app).isAdminPasswordChanged());
        // Scanning the same admin password a second time is refused with hint_same_password
        // instead of being written again.
        scanText(scan, AppLockManager.compressToBase64("#adminpassword#" + newAdmin));
        assertEquals(app.getString(R.string.hint_same_password), ShadowToast.getTextOfLatestToast());

        // A packed user text puts the name and password before ';', separated by ','; carl's text
        // is kept so it can be scanned twice.
        String carl = AppLockManager.compressToBase64("carl,pw;" + cls(4) + "*null#null");
        scanText(scan, carl);
        assertEquals(app.getString(R.string.insert_user_success), ShadowToast.getTextOfLatestToast());
        // Changing carl's password between the two scans shows that the repeat leaves the existing
        // user untouched: configuration_exists, and the password is still "changed".
        db().updateUserPassword("carl", "changed");
        scanText(scan, carl);
        assertEquals(app.getString(R.string.configuration_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("changed", db().getUserPassword("carl"));

        // This has the same shape as carl's text but a different class entry; the scan is refused
        // as incomplete and nothing is stored for dave.
        scanText(scan, AppLockManager.compressToBase64("dave,pw;com.example.gone.Main*null#null"));
        assertEquals(app.getString(R.string.incomplete_configuration), ShadowToast.getTextOfLatestToast());
        assertFalse(db().hasUser("dave"));

        // Text that was never packed at all is reported as data_format_error.
        scanText(scan, "this is no configuration");
        assertEquals(app.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());
        // packed text without the name part: no ';', or no ',' before it
        for (String text : new String[]{"plain text", "erin;" + cls(4) + "*null#null"}) {
            // Every case here expects the same toast as the scan before it, so the toasts are
            // reset to make each pass read only the toast of its own scan.
            ShadowToast.reset();
            scanText(scan, AppLockManager.compressToBase64(text));
            assertEquals(app.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());
        }
        // None of the bad scans closes the activity, so the user can still scan again.
        assertFalse(scan.isFinishing());

        // a second progress dialog replaces the first, and dismissing closes both
        DialogUtils.showProgressDialog(scan, R.string.processing);
        DialogUtils.showProgressDialog(scan, R.string.processing);
        DialogUtils.dismissProgressAndToast(scan, -1);
        // Idling runs anything the dismissal posted before the shown dialogs are inspected.
        ShadowLooper.idleMainLooper();
        // Every dialog shown so far is checked, so the first progress dialog left open behind the
        // second would fail here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** Shows the user's QR code on UserConfigActivity and reads the text back from its pixels. */
    private String qrTextOf(String user) throws Exception {
        // CONFIG_NAME tells UserConfigActivity which user's screen to show.
        Intent intent = new Intent(app, UserConfigActivity.class).putExtra("CONFIG_NAME", user);
        UserConfigActivity config = Robolectric.buildActivity(UserConfigActivity.class, intent).setup().get();
        ListView list = config.findViewById(R.id.permission_list);
        // Position 5 past any header rows is the QR code entry, the same entry UserConfigTest taps
        // at position 5.
        list.performItemClick(null, list.getHeaderViewsCount() + 5, 0);
        // Idling lets the click's dialog be shown before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.imageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, with the stride equal to the width; a 400 by 400
        // code, for example, gives 160000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
        // decode throws when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Queues the text on the stand-in and presses and releases the scan button. */
    private void scanText(ScanActivity scan, String text) {
        b.b.c.f.queue(text);
        // A down event and an up event make one full press, and touch idles the looper after each
        // of them.
        touch(scan, MotionEvent.ACTION_DOWN);
        touch(scan, MotionEvent.ACTION_UP);
    }

    private void touch(ScanActivity scan, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the point (10,10) is in the button's own
        // coordinates, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10f, 10f, 0);
        scan.findViewById(R.id.scan_btn).dispatchTouchEvent(event);
        // Recycling returns the event to the pool once dispatch is done, so the event must not be
        // used after this.
        event.recycle();
        // Idling runs whatever the touch posted, such as the scan handling and its toast, before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
