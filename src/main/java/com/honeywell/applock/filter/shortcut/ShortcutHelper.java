/*
 * Process-wide wrapper for LauncherApps shortcut queries. getInstance caches one object per
 * application context, and the constructor looks up the LauncherApps service once.
 * getPinnedShortcuts turns pinned ShortcutInfo results into ShortcutInfoCompat wrappers, and
 * getShortcutIds flattens such a list to plain ids. A missing service or a refused query surfaces
 * to callers only as an empty list.
 */
package com.honeywell.applock.filter.shortcut;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import com.honeywell.applock.util.AppLockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries LauncherApps for the shortcuts a package has pinned to this launcher.
 */
public class ShortcutHelper {
    private static final String TAG = ShortcutHelper.class.getSimpleName();

    private static ShortcutHelper instance;

    private final Context context;
    private final LauncherApps launcherApps;

    private ShortcutHelper(Context context) {
        this.context = context;
        launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized ShortcutHelper getInstance(Context context) {
        // Falls back to the given context when there is no application context. The reference
        // comparison rebuilds the helper, and so looks up LauncherApps again, whenever a different
        // application context object arrives.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new ShortcutHelper(appContext);
        }
        return instance;
    }

    /**
     * The package's pinned shortcuts, wrapped. Empty when LauncherApps refuses the query (this app
     * is not the default launcher) or has none.
     */
    public List<ShortcutInfoCompat> getPinnedShortcuts(String packageName, UserHandle user) {
        List<ShortcutInfoCompat> result = new ArrayList<>();
        // A null service, a refused query and a package with no pinned shortcuts all give the same
        // empty list, so callers cannot tell them apart.
        if (launcherApps == null) {
            return result;
        }
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setPackage(packageName);
        // Only pinned shortcuts match; dynamic and manifest shortcuts that are not pinned are left
        // out.
        query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
        try {
            List<ShortcutInfo> shortcuts = launcherApps.getShortcuts(query, user);
            if (shortcuts != null) {
                for (ShortcutInfo info : shortcuts) {
                    result.add(new ShortcutInfoCompat(info));
                }
            }
        } catch (SecurityException | IllegalStateException e) {
            AppLockManager.logError(TAG, "getPinnedShortcuts " + packageName + " failed: " + e);
        }
        return result;
    }

    /**
     * The ids of the shortcuts, in a new mutable list.
     */
    public List<String> getShortcutIds(List<ShortcutInfoCompat> shortcuts) {
        List<String> ids = new ArrayList<>();
        // Order follows the input and duplicates are kept; a null list throws
        // NullPointerException.
        for (ShortcutInfoCompat shortcut : shortcuts) {
            ids.add(shortcut.getId());
        }
        return ids;
    }
}
