/*
 * Shadows LauncherApps for tests that opt in through @Config, so that any code asking for
 * shortcuts gets an empty list. Every other LauncherApps call keeps ShadowLauncherApps' behaviour.
 */
package com.honeywell.applock;

import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: Robolectric throws on queries of pinned shortcuts (a device answers them); here the
 * device has no shortcut pinned. Use with @Config(shadows = PinnedShortcutsLauncherApps.class).
 */
@Implements(LauncherApps.class)
public class PinnedShortcutsLauncherApps extends ShadowLauncherApps {
    @Implementation
    @Override
    protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
        // The query and user are ignored, and a new list is returned on each call, so a caller
        // that changes it does not affect later queries.
        return new ArrayList<>();
    }
}
