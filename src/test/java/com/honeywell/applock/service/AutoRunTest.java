/*
 * Runs AutoRunService's onHandleIntent on the test thread, then plays AutoStartActivity by hand
 * from the intent the service started. Launches are read from the application shadow's queue,
 * where getNextStartedActivity removes what it returns. Each call therefore consumes one start,
 * and null means none are left. The main looper is advanced by hand: idleMainLooper runs what is
 * due now, and idleFor moves the clock on so that delayed launches come due.
 */
package com.honeywell.applock.service;

import android.content.Intent;
import android.os.Looper;

import com.honeywell.applock.AppTestBase;
import com.honeywell.applock.activity.AutoStartActivity;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: AutoRunService → AutoStartActivity starts the logged-in user's auto-run apps one second
 * apart; nothing for admin or a logged-out user.
 */
public class AutoRunTest extends AppTestBase {

    /** An installed app, known to tb_list and on the user's auto-run list. */
    private void autorun(String user, String pkg) {
        // The app gets class pkg + ".Main", which the expected class names below rely on; the id
        // knownApp returns becomes the auto-run entry.
        db().insertUserAutorun(db().getUserId(user), knownApp(pkg, pkg + ".Main", pkg));
    }

    private void runAutoRunService() {
        Intent intent = new Intent(app, AutoRunService.class);
        // Calling onHandleIntent directly does the work synchronously, so its started activity is
        // queued before the next line reads it.
        Robolectric.buildIntentService(AutoRunService.class, intent).create().get().onHandleIntent(intent);
    }

    private String nextStartedClass() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null instead of failing, so a test can assert that nothing more was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void loggedInUsersAutoRunAppsStartOneSecondApart() {
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        autorun("bobby1", "com.example.first");
        autorun("bobby1", "com.example.second");
        AdminSettings.setCurrentUser(app, "bobby1");

        runAutoRunService();
        Intent autoStart = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoStartActivity.class.getName(), autoStart.getComponent().getClassName());

        AutoStartActivity activity = Robolectric.buildActivity(AutoStartActivity.class, autoStart).create().get();
        // AutoStartActivity finishes during onCreate; the app launches come later from tasks it
        // posts to the main looper.
        assertTrue(activity.isFinishing());
        ShadowLooper.idleMainLooper();
        String first = nextStartedClass();
        // Only one app starts at once; the second is still waiting on its delay.
        assertNull(nextStartedClass());
        // One more second brings the second launch due, so the two starts are one second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String second = nextStartedClass();
        // Compared as sets because the test does not fix which app starts first.
        assertEquals(new HashSet<>(Arrays.asList("com.example.first.Main", "com.example.second.Main")),
                new HashSet<>(Arrays.asList(first, second)));
    }

    @Test
    public void nothingStartsForAdminOrALoggedOutUser() {
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        autorun("bobby1", "com.example.first");
        // admin gets its own auto-run entry, so nothing starting for admin is not just the result
        // of an empty list.
        autorun("admin", "com.example.second");

        // admin logged in
        AdminSettings.setCurrentUser(app, "admin");
        runAutoRunService();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Starting AutoStartActivity directly checks that it also refuses on its own, not only
        // when the service declines to start it; two seconds covers both launch delays.
        Robolectric.buildActivity(AutoStartActivity.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());

        // the user's name is still stored, but nobody is logged in
        AdminSettings.setCurrentUser(app, "bobby1");
        // With LOGIN_SUCCESSFUL false the account name remains but the user counts as logged out.
        // commit writes synchronously, so the service reads the new value.
        app.getSharedPreferences("LOGIN_STATUS", 0).edit().putBoolean("LOGIN_SUCCESSFUL", false).commit();
        runAutoRunService();
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(AutoStartActivity.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
