/*
 * Serves a read-only content URI that returns either the current account's white list apps or its
 * settings as a database cursor, and only to callers whose package is in a fixed allow list.
 * onCreate keeps the provider context and the shared AppDatabase instance, which query then uses
 * to build the cursor. The write methods and getType do nothing and return null or 0.
 */
package com.honeywell.applock.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

import java.util.Arrays;
import java.util.Objects;

/**
 * WhiteListAppProvider provides the current account's white list apps or settings to allowed packages.
 */
public class WhiteListAppProvider extends ContentProvider {
    private static final String logTag = WhiteListAppProvider.class.getSimpleName();
    private Context context;
    private AppDatabase database;

    private static final int ALL_CODE = 1;
    /**
     * Filled once in the static block below; any URI other than this authority with path
     * "whitelist" gets NO_MATCH, and query then returns null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Compared against getCallingPackage() by exact string, so a subpackage or a similar name is
     * refused.
     */
    private static final String[] allowedPackages =
            new String[] {
                    "com.android.systemui",
                    "com.android.packageinstaller",
                    "com.android.settings",
                    "com.android.server.telecom",
                    "android",
                    "com.honeywell.tools.autorun",
                    "com.honeywell.tools.appsconfig"
            };

    static {
        uriMatcher.addURI(
                "com.honeywell.applock.provider.WhiteListAppProvider", "whitelist", ALL_CODE);
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        // requireNonNull makes onCreate fail at once if the provider has no context, instead of
        // failing later inside query.
        database = AppDatabase.getInstance(Objects.requireNonNull(context));
        return false;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;

        final String callingPackage = getCallingPackage();

        // contains uses equals, so a null calling package never matches and is blocked like any
        // unlisted one.
        if (!Arrays.asList(allowedPackages).contains(callingPackage)) {
            AppLockManager.logDebug(logTag, "callingPackage = " + callingPackage + ",not in allow list, blocked.");
            return null;
        } else {
            AppLockManager.logDebug(logTag, "callingPackage = " + callingPackage + " , is in allow list.");
        }

        int resultMatch = uriMatcher.match(uri);
        if (resultMatch == ALL_CODE) {
            // The account is read on every query, so a change of user between queries is reflected
            // without recreating the provider.
            String name = AdminSettings.getCurrentUser(Objects.requireNonNull(context));
            // The selection chooses between the user's settings and the white list apps.
            if("settings".equals(selection)) {
                cursor = database.getSettingsCursorForUser(name);
                AppLockManager.logDebug(logTag, "get user's settings. current account = " + name + ", cursor = " + cursor);
            } else {
                // Any selection other than the exact string "settings", including null, lands
                // here; projection, selectionArgs and sortOrder are never applied to either
                // cursor.
                cursor = database.getWhitelistCursorForUser(name);
                AppLockManager.logDebug(logTag, "get white list apps. current account = " + name + ", cursor = " + cursor);
            }
        }
        // Null comes back both for an unmatched URI and for a blocked caller, so a caller cannot
        // tell the two apart from the result.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(
            Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        return 0;
    }
}
