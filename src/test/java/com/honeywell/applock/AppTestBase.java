/*
 * Base class for the Robolectric app tests. Before each test it stops the ANR watchdog thread and
 * waits for LauncherAppication to report that start-up is complete. After each test it resets
 * statics that outlive a test in the shared JVM. Helpers register fake launcher apps with the
 * shadow package manager, mirror them in the app database, read the home grid's labels and poll
 * for conditions while running the main looper.
 */
package com.honeywell.applock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.github.anrwatchdog.ANRWatchDog;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.util.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the application that Robolectric made from the manifest, with its start-up work
 * finished, and the process-wide statics that a real process would lose reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected LauncherAppication app;

    @Before
    public void waitForStartUp() throws Exception {
        // Robolectric builds the application from the manifest before each test, so this is the
        // instance whose start-up work is awaited.
        app = (LauncherAppication) RuntimeEnvironment.getApplication();
        // the watchdog would report the paused test looper as an ANR
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ANRWatchDog) {
                // The watchdog is found by its type among all live threads and interrupted.
                thread.interrupt();
            }
        }
        // Waits up to 20 seconds, polling every 20 ms; if start-up never completes, the test goes
        // on rather than failing here.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!LauncherAppication.isInitCompleted() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        // Runs whatever start-up posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void resetStatics() throws Exception {
        // The flag is static, so without this reset the next test would see start-up as already
        // done and skip its wait.
        setStatic(LauncherAppication.class, "initCompleted", false);
        // Puts LoginActivity's static attempt count back to 3 so that failed logins in one test do
        // not carry over.
        setStatic(LoginActivity.class, "remainingAttempts", 3);
        // The database singleton is closed and set to null by reflection so that no open instance
        // carries into the next test.
        Field db = AppDatabase.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((AppDatabase) db.get(null)).close();
            db.set(null, null);
        }
    }

    /**
     * Works on private static fields; a wrong name throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Makes an app with a launcher activity known to the package manager. */
    protected void installApp(String packageName, String className, String label) {
        // The package, application and activity share one package name and label, so label lookups
        // through either object return the given text.
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = className;
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = application;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(info);
        // added to the package here: activities given to installPackage get no intent-filter entry
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter is what makes launcher queries find the activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, className), filter);
    }

    /** An installed launcher app that the app list in the database knows; returns its app id. */
    protected int knownApp(String packageName, String className, String label) {
        // The package manager install comes first; the database row is then added and its id read
        // back by package and class.
        installApp(packageName, className, label);
        AppDataBean bean = new AppDataBean();
        bean.setPackageName(packageName);
        bean.setClassName(className);
        bean.setAppName(label);
        db().insertAppInfos(Collections.singletonList(bean));
        return db().getAppIdByPackageAndClass(packageName, className);
    }

    /** The app names that the home launcher's grid shows. */
    protected static List<String> gridLabels(HomeLauncherActivity home) {
        // Each row view is built from the adapter, so the labels follow adapter order and include
        // rows that are off screen.
        GridView grid = home.findViewById(R.id.apps_list);
        ListAdapter adapter = grid.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.app_name)).getText().toString());
        }
        return labels;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // Polls up to 10 seconds, idling the main looper each round so that posted work can make
        // the condition true; the final assert fails the test if it never does.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the wait fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected AppDatabase db() {
        return AppDatabase.getInstance(app);
    }
}
