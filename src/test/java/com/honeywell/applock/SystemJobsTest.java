/*
 * Covers three behaviours that reach the application through broadcasts and crashes. Update
 * progress sent to UpdateAppReceiver becomes one notification, replaced on each update and
 * cancelled at 100. Uncaught exceptions go through the installed default handler, which writes a
 * crash file and starts a recovery activity chosen by which home activity is enabled and whether a
 * user is logged in. Battery presence broadcasts dim the screen and later restore it, but only for
 * the dp version on one model, which restartApp sets before running the application's onCreate
 * again.
 */
package com.honeywell.applock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.honeywell.applock.activity.AdminSettingActivity;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.updateapputils.util.UpdateAppReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 (update progress), 19 (crash restart) and 20 (battery-less dimming). */
public class SystemJobsTest extends AppTestBase {

    /**
     * The explicit class target means only UpdateAppReceiver gets the broadcast, and idling lets
     * its notification post before the assertions.
     */
    private void sendProgress(int progress) {
        app.sendBroadcast(new Intent().setClass(app, UpdateAppReceiver.class)
                .putExtra("progress", progress).putExtra("title", "Mail"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void updateProgressIsNotifiedAndRemovedAtHundred() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        sendProgress(40);
        sendProgress(70);
        // Two updates still leave one notification, so each update replaces the last one instead
        // of adding another.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.update_notify_title) + " Mail",
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The latest progress wins: 70 out of a maximum of 100.
        assertEquals(70, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        sendProgress(100);
        // At 100 the notification is removed rather than updated.
        assertEquals(0, notifications.size());
        // Android 8+ would drop this channel-less notification for a later target
        assertEquals(25, app.getApplicationInfo().targetSdkVersion);
    }

    private Intent crashAndGetRestart() throws Exception {
        // Clearing first makes getNextStartedActivity return the restart launched by this crash
        // and not an older start.
        shadowOf(app).clearNextStartedActivities();
        // Calling the installed handler directly simulates an uncaught exception without throwing
        // one on the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(app).getNextStartedActivity();
        // is_recovery marks the relaunch, and crash_file_path names the report the handler wrote.
        assertTrue(restart.getBooleanExtra("is_recovery", false));
        File crashFile = new File(restart.getStringExtra("crash_file_path"));
        assertTrue(new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8)
                .contains("java.lang.IllegalStateException: boom"));
        return restart;
    }

    @Test
    public void uncaughtExceptionWritesCrashFileAndRestartsOnTheRightActivity() throws Exception {
        // Mounted external storage is needed for the crash file location checked in the
        // worker-thread case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppLockManager manager = new AppLockManager(app);
        // App Lock off: neither home activity is enabled
        assertEquals(AdminSettingActivity.class.getName(), crashAndGetRestart().getComponent().getClassName());
        // With the login activity enabled, the restart goes to LoginActivity instead.
        manager.setLoginActivityEnabled(true);
        assertEquals(LoginActivity.class.getName(), crashAndGetRestart().getComponent().getClassName());

        // a user is logged in; the crash happens on a worker thread
        manager.setLoginActivityEnabled(false);
        // With only the home launcher enabled and admin logged in, the restart target becomes
        // HomeLauncherActivity.
        manager.setHomeLauncherEnabled(true);
        AdminSettings.setCurrentUser(app, "admin");
        shadowOf(app).clearNextStartedActivities();
        // Clearing the killed-process record lets wasKilled reflect only this crash.
        ShadowProcess.clearKilledProcesses();
        // A real thread that throws leaves the exception to the default handler, unlike the direct
        // calls above.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // The join waits at most 20 seconds, and the looper is idled afterwards to run anything
        // the handler posted to the main thread.
        worker.join(20_000);
        ShadowLooper.idleMainLooper();
        // On this path the handler shows exit_msg and kills the process before the restart.
        assertEquals(app.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeLauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("is_recovery", false));
        File crashFile = new File(restart.getStringExtra("crash_file_path"));
        // The crash file sits under external storage, which is why the storage state was set to
        // mounted.
        assertTrue(crashFile.getParentFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8).contains("applock info"));

        // the restarted launcher tells the user it recovered
        Robolectric.buildActivity(HomeLauncherActivity.class, restart).setup();
        // HomeLauncherActivity reads is_recovery from the restart intent and shows
        // restore_success_msg.
        assertEquals(app.getString(R.string.restore_success_msg), ShadowToast.getTextOfLatestToast());
    }

    private void batteryPresent(boolean present) {
        // The action is sent by name, and the present extra follows the receiver's inverted
        // reading noted in the test.
        app.sendBroadcast(new Intent("android.intent.action.BATTERY_PRESENT").putExtra("present", present));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the application again (its real onCreate) as a build with that version on that model. */
    private void restartApp(String versionName, String model) throws Exception {
        // Model and versionName are set before onCreate runs, so the repeated start-up sees the
        // new build.
        ShadowBuild.setModel(model);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        // Resetting initCompleted lets onCreate run as a first start, and waitForStartUp then
        // waits for that start-up to finish.
        setStatic(LauncherAppication.class, "initCompleted", false);
        app.onCreate();
        waitForStartUp();
    }

    @Test
    public void onlyDpBuildOnEda61kDimsOnBatteryRemovalAndRestoresOnInsert() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Brightness 200 in automatic mode is the state that must return once the battery is
        // reinserted.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // a device always has the sticky battery state
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("present", true));

        // the extra is inverted by the receiver: present=true is the removal
        restartApp("4.7.4", "EDA61K");
        // The version without the dp suffix on this model does not dim: brightness stays at 200.
        batteryPresent(true);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        // The dp version on a different model does not dim either.
        restartApp("4.7.4_dp_1", "EDA51");
        batteryPresent(true);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        // Only the dp version on the first case's model dims, to 30 in manual mode.
        restartApp("4.7.4_dp_1", "EDA61K");
        batteryPresent(true);
        assertEquals(30, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // present=false is read as the insertion and brings back both saved values: 200 and
        // automatic mode.
        batteryPresent(false);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
