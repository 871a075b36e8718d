/*
 * Feeds window-state events straight into AccessibilityMonitorService and reads the outcome from
 * the shadow ActivityManager's force-stopped packages and from the latest toast. The service is
 * built after the user and whitelist rows exist. After each event the main looper is idled for 500
 * ms so that work the service posts there has run before the assertions. loginAs sets the three
 * pieces of state the service is shown to depend on: current user, lock state 0 and the service's
 * own current account. A test therefore sets them, or logs out, before sending events.
 */
package com.honeywell.applock.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.honeywell.applock.AppTestBase;
import com.honeywell.applock.R;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: AccessibilityMonitorService stops blocked packages, and only while a user is logged in
 * (lock state 0).
 */
public class AccessibilityTest extends AppTestBase {
    /**
     * The package whose fate depends on the whitelist. It stays only when EZMENU's launch class is
     * whitelisted for the current account.
     */
    private static final String EZCONFIG = "com.honeywell.tools.ezconfig";
    private static final String EZMENU = "com.honeywell.tools.ezmenu";

    private AccessibilityMonitorService service;

    private ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    /** A window of that package comes to the front. */
    private void windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        // Advancing the clock by half a second also runs delayed tasks, so stops or toasts that
        // the service posts with up to that delay are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void loginAs(String user) {
        AdminSettings.setCurrentUser(app, user);
        AdminSettings.setLockState(app, 0);
        // as HomeLauncherActivity does for the user it shows
        AccessibilityMonitorService.setCurrentAccount(app, user);
    }

    @Test
    public void blockedPackagesAreStoppedOnlyWhileAUserIsLoggedIn() {
        // bobby1 gets no whitelist rows, so EZMENU is not allowed for this account.
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        service = Robolectric.buildService(AccessibilityMonitorService.class).create().get();

        // no user logged in: nothing is stopped
        AdminSettings.logout(app, 2);
        // Lock state 2 together with an empty account is the logged-out case. Neither package is
        // stopped then, even one that a logged-in user loses.
        AccessibilityMonitorService.setCurrentAccount(app, "");
        windowOf(EZCONFIG);
        windowOf("com.android.managedprovisioning");
        assertFalse(activityManager().isPackageForceStopped(EZCONFIG));
        assertFalse(activityManager().isPackageForceStopped("com.android.managedprovisioning"));
        // A null latest toast proves that no toast was shown at all, not just a different one.
        assertNull(ShadowToast.getTextOfLatestToast());

        // a user without the EZ menu on the whitelist: EZ config is stopped with a toast
        loginAs("bobby1");
        windowOf(EZCONFIG);
        assertTrue(activityManager().isPackageForceStopped(EZCONFIG));
        assertEquals(app.getString(R.string.no_app_permission), ShadowToast.getTextOfLatestToast());
        // This package is also stopped for bobby1. Only its stop is checked, not its toast.
        windowOf("com.android.managedprovisioning");
        assertTrue(activityManager().isPackageForceStopped("com.android.managedprovisioning"));
    }

    @Test
    public void ezConfigStaysForAUserWhoseWhitelistHasTheEzMenu() {
        db().insertUser("bobby1", new AppLockSetup().convertPassword("secret1"));
        AppDataBean menu = new AppDataBean();
        menu.setPackageName(EZMENU);
        menu.setClassName(EZMENU + ".ToolsLaunchActivity");
        menu.setAppName("EZ menu");
        db().insertAppInfos(Collections.singletonList(menu));
        // The whitelist row links the user id to the app id found by package and class, so the
        // class here must be the same string inserted above.
        db().insertUserWhitelist(db().getUserId("bobby1"), db().getAppIdByPackageAndClass(EZMENU, menu.getClassName()));
        service = Robolectric.buildService(AccessibilityMonitorService.class).create().get();

        loginAs("bobby1");
        windowOf(EZCONFIG);
        // With the EZ menu whitelisted, the same event that stopped EZ config in the other test
        // leaves it running and shows no toast.
        assertFalse(activityManager().isPackageForceStopped(EZCONFIG));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
