/*
 * Tests how ShortcutActivity answers a launcher pin request, using a fake system-side request that
 * records whether accept was called. request builds a ShortcutInfo whose source package is faked
 * through a ContextWrapper. confirm resolves the CONFIRM_PIN_SHORTCUT action inside the app,
 * checks that it lands on ShortcutActivity and launches that activity with the wrapped request. A
 * shortcut from the allowed package is accepted, stored for the logged-in user as owner, and the
 * screen closes. A shortcut from any other package shows the failure text with no cancel button,
 * is never accepted and is not stored.
 */
package com.honeywell.applock;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.honeywell.applock.activity.ShortcutActivity;
import com.honeywell.applock.bean.ShortcutBean;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AdminSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17: pinning a shortcut (ShortcutActivity, CONFIRM_PIN_SHORTCUT). */
public class ShortcutTest extends AppTestBase {

    /** The system side of a pin request: what the launcher is asked to pin, and whether it accepted. */
    private static class PinRequest extends IPinItemRequest.Default {
        /**
         * getShortcutInfo returns this unchanged, so ShortcutActivity sees exactly what request
         * built.
         */
        final ShortcutInfo shortcut;
        /**
         * Only accept sets this; the tests read it to learn whether the activity pinned the
         * shortcut.
         */
        boolean accepted;

        PinRequest(ShortcutInfo shortcut) {
            this.shortcut = shortcut;
        }

        @Override
        public ShortcutInfo getShortcutInfo() {
            return shortcut;
        }

        @Override
        public boolean isValid() {
            // The request never expires, so validity plays no part in either outcome.
            return true;
        }

        @Override
        public boolean accept(Bundle options) {
            // Records the acceptance, and returning true reports the pin as done.
            accepted = true;
            return true;
        }
    }

    @Before
    public void aliceLoggedIn() {
        // Every test starts with alice stored and set as the current user, and the tests read
        // alice's shortcut list.
        db().insertUser("alice", new AppLockSetup().convertPassword("alice123"));
        AdminSettings.setCurrentUser(app, "alice");
    }

    private PinRequest request(final String fromPackage, String id) {
        // ShortcutInfo.Builder takes the shortcut's package from the context's getPackageName, so
        // this override lets each test choose the source package.
        Context source = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return fromPackage;
            }
        };
        return new PinRequest(new ShortcutInfo.Builder(source, id).setShortLabel("News")
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"))).build());
    }

    private ShortcutActivity confirm(PinRequest request) {
        // setPackage limits resolution to this app, so the assertion shows the app itself routes
        // the action to ShortcutActivity.
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ShortcutActivity.class.getName(), target.activityInfo.name);
        // Making the intent explicit lets buildActivity launch it, and the action stays set for
        // the activity to read.
        intent.setClassName(app, target.activityInfo.name);
        // The extra wraps the fake in a PinItemRequest of shortcut type, the form the activity
        // reads the request from.
        intent.putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        return Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
    }

    @Test
    public void chromeShortcutIsPinnedForTheCurrentUser() {
        PinRequest chrome = request("com.android.chrome", "news");
        ShortcutActivity activity = confirm(chrome);
        // The prompt text shows that the source package was allowed.
        assertEquals(app.getString(R.string.shortcut_add_prompt),
                ((TextView) activity.findViewById(R.id.add_shortcut_warning_tv)).getText().toString());
        // For an allowed source, add accepts the request, stores the shortcut and closes the
        // screen.
        activity.findViewById(R.id.shortcut_button_add).performClick();

        assertTrue(chrome.accepted);
        List<ShortcutBean> stored = db().getShortcutsForUser("alice");
        assertEquals(1, stored.size());
        assertEquals("news", stored.get(0).getShortcutId());
        assertTrue(stored.get(0).isShortcutOwner());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutOfAnotherAppIsRefused() {
        PinRequest other = request("com.example.mail", "inbox");
        ShortcutActivity activity = confirm(other);
        assertEquals(app.getString(R.string.shortcut_add_failed),
                ((TextView) activity.findViewById(R.id.add_shortcut_warning_tv)).getText().toString());
        // With cancel hidden, the add button is the only way to leave the screen.
        assertEquals(View.GONE, activity.findViewById(R.id.shortcut_button_cancel).getVisibility());
        // For a refused source, add only closes the screen; nothing is accepted or stored.
        activity.findViewById(R.id.shortcut_button_add).performClick();

        assertFalse(other.accepted);
        assertTrue(db().getShortcutsForUser("alice").isEmpty());
        assertTrue(activity.isFinishing());
    }
}
