/*
 * Tests UserConfigActivity's entry list for an ordinary user and for admin, the delete entry with
 * its confirmation, and the QR code export. open starts the screen with CONFIG_NAME set. tap
 * clicks a row by position and idles the looper, so any activity start, dialog or toast it causes
 * is visible to the next assertion. An ordinary user has six entries: whitelist, auto-run,
 * settings, delete, password and QR code; admin has two. The export runs on a worker thread, so
 * the test polls for its toast and then waits for that thread to end.
 */
package com.honeywell.applock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.honeywell.applock.activity.AutoRunConfigActivity;
import com.honeywell.applock.activity.ChangePasswordActivity;
import com.honeywell.applock.activity.SettingsSelectActivity;
import com.honeywell.applock.activity.UserConfigActivity;
import com.honeywell.applock.activity.WhitelistSelectActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a user's configuration screen, its entries, deleting the user and the QR code export. */
public class UserConfigTest extends AppTestBase {

    private UserConfigActivity open(String name) {
        Intent intent = new Intent(app, UserConfigActivity.class).putExtra("CONFIG_NAME", name);
        return Robolectric.buildActivity(UserConfigActivity.class, intent).setup().get();
    }

    private static void tap(UserConfigActivity activity, int position) {
        ListView list = activity.findViewById(R.id.permission_list);
        // The row view is built from the adapter, so the click carries a real view along with its
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entriesOpenTheirScreensForTheUser() {
        db().insertUser("carol1", new AppLockSetup().convertPassword("secret1"));
        UserConfigActivity activity = open("carol1");
        // The title shows the user name inside angle brackets.
        assertEquals("<carol1>", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(6, ((ListView) activity.findViewById(R.id.permission_list)).getAdapter().getCount());
        // Indexes match list positions 0 to 4; delete at position 3 opens a dialog rather than a
        // screen, so it is null and skipped, and the QR code at position 5 has its own test.
        Class<?>[] screens = {WhitelistSelectActivity.class, AutoRunConfigActivity.class,
                SettingsSelectActivity.class, null, ChangePasswordActivity.class};
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] == null) {
                continue;
            }
            tap(activity, position);
            // Reading the started intent consumes it, so each pass of the loop sees only its own
            // start.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[position].getName(), started.getComponent().getClassName());
            // The target screens get the user through the NAME extra, not CONFIG_NAME.
            assertEquals("carol1", started.getStringExtra("NAME"));
        }

        // admin keeps only the password and QR code entries
        UserConfigActivity admin = open("admin");
        assertEquals(2, ((ListView) admin.findViewById(R.id.permission_list)).getAdapter().getCount());
        // For admin, position 0 is the password entry.
        tap(admin, 0);
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = PinnedShortcutsLauncherApps.class)
    public void deleteRemovesTheUserAfterConfirmation() {
        db().insertUser("carol1", new AppLockSetup().convertPassword("secret1"));
        // A setting row and a barcode cache entry are added so the test can show that delete
        // clears them along with the user.
        db().insertUserSetting(db().getUserId("carol1"), db().getSettingId("wifisetting"));
        new CacheManager(app, "barcode_cache").putString("carol1", "scanned");
        UserConfigActivity activity = open("carol1");
        // Position 3 is delete, which asks for confirmation first.
        tap(activity, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permanently_removed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing is removed before the confirmation.
        assertTrue(db().hasUser("carol1"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(db().hasUser("carol1"));
        assertTrue(db().getSettingsForUser("carol1").isEmpty());
        // Deleting also clears carol1's barcode cache entry, which now reads back as an empty
        // string.
        assertEquals("", new CacheManager(app, "barcode_cache").getString("carol1"));
        assertEquals(app.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        // After a successful delete the screen closes, since the user it showed is gone.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrCodeIsShownAndExportedAsPng() throws Exception {
        db().insertUser("carol1", new AppLockSetup().convertPassword("secret1"));
        UserConfigActivity activity = open("carol1");
        tap(activity, 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.imageView);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The QR bitmap is 400 by 400 pixels.
        assertEquals(400, qr.getWidth());
        assertEquals(400, qr.getHeight());

        // The export writes to qrcodes/<name>.png under storageDir; deleting the file first shows
        // that the length check sees this run's write.
        File png = new File(AppLockManager.storageDir + "/qrcodes/carol1.png");
        png.delete();
        // No toast yet, so the poll below can wait for the export's first toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The export finishes off the test thread, so this polls for up to 10 seconds, idling the
        // looper so the posted toast gets shown.
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // qr_stored formatted with an empty argument gives its fixed start, and the real toast
        // adds the file path after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.qr_stored, "")));
        assertTrue(png.getPath(), png.length() > 0);
        // the export's worker thread ends
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("saveQrCode"))));
    }
}
