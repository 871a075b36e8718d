/*
 * Checks that the provider at URI answers only permitted calling packages, and always from the
 * account currently set in AdminSettings. callAs reaches the running provider through a
 * ContentProviderClient and sets the calling package on its Robolectric shadow. Every later query
 * through the resolver is then seen as coming from that package until callAs runs again. query
 * passes the selection straight through: null asks for the app rows, "settings" for the setting
 * rows.
 */
package com.honeywell.applock;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;

import com.honeywell.applock.util.AdminSettings;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the whitelist provider answers allowed callers with the current account's lists. */
public class WhiteListProviderTest extends ConfigTestBase {
    /**
     * The resolver routes by this authority, so the tests reach only the provider that declares
     * it.
     */
    private static final Uri URI = Uri.parse("content://com.honeywell.applock.provider.WhiteListAppProvider/whitelist");

    @Test
    public void allowedCallerGetsCurrentAccountsWhitelistAndSettings() {
        installSixApps();
        createUser("bob", "bob123", new int[]{2, 5}, new int[]{}, "wifisetting", "scansetting");
        AdminSettings.setCurrentUser(app, "bob");
        // The caller must be set before the first query; both queries below run as this package.
        callAs("com.android.settings");

        assertEquals(Arrays.asList(cls(2), cls(5)), column(query(null), "sClassName"));
        // column() sorts, so the order the settings were given to createUser (wifisetting, then
        // scansetting) does not matter.
        assertEquals(Arrays.asList("scansetting", "wifisetting"), column(query("settings"), "settingName"));
    }

    @Test
    public void otherCallersGetNothingAndAnswersFollowTheCurrentAccount() {
        installSixApps();
        createUser("bob", "bob123", new int[]{2, 5}, new int[]{}, "wifisetting");
        createUser("carl", "carl99", new int[]{3}, new int[]{}, "datesetting");
        AdminSettings.setCurrentUser(app, "bob");

        callAs("com.example.app1");
        // A caller that is not permitted gets null, not an empty cursor, and this holds for both
        // selections.
        assertNull(query(null));
        assertNull(query("settings"));
        callAs("com.honeywell.tools.autorun");
        Cursor allowed = query(null);
        assertNotNull(allowed);
        // This cursor is closed here because it does not go through column(), which closes the
        // ones it reads.
        allowed.close();

        // The caller is not set again, so these answers show that the provider reads the current
        // account at query time rather than keeping bob's lists.
        AdminSettings.setCurrentUser(app, "carl");
        assertEquals(Collections.singletonList(cls(3)), column(query(null), "sClassName"));
        assertEquals(Collections.singletonList("datesetting"), column(query("settings"), "settingName"));
    }

    private void callAs(String callingPackage) {
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(URI);
        ContentProvider provider = client.getLocalContentProvider();
        // The tests rely on this setting staying on the provider instance after the client is
        // closed, since later queries go through the resolver and not the client.
        shadowOf(provider).setCallingPackage(callingPackage);
        client.close();
    }

    private Cursor query(String selection) {
        return app.getContentResolver().query(URI, null, selection, null, null);
    }

    /**
     * Drains the cursor and closes it, so callers never close it themselves. getColumnIndexOrThrow
     * fails the test if the column is missing. The values are sorted so that assertions ignore row
     * order.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        Collections.sort(values);
        return values;
    }
}
