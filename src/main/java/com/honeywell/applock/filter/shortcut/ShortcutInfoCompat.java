/*
 * Thin wrapper around one ShortcutInfo that exposes its id, a display label with a fallback, and
 * the raw info that ShortcutIconLoader needs to fetch the icon.
 */
package com.honeywell.applock.filter.shortcut;

import android.content.pm.ShortcutInfo;
import android.text.TextUtils;

/**
 * Wraps a pinned ShortcutInfo (Chrome shortcuts on the home launcher).
 */
public class ShortcutInfoCompat {

    private final ShortcutInfo shortcutInfo;

    public ShortcutInfoCompat(ShortcutInfo shortcutInfo) {
        this.shortcutInfo = shortcutInfo;
    }

    public ShortcutInfo getShortcutInfo() {
        return shortcutInfo;
    }

    public String getId() {
        return shortcutInfo.getId();
    }

    /**
     * The short label, or the long label when the short one is empty.
     */
    public CharSequence getLabel() {
        // For example, an empty short label with the long label "Mail" returns "Mail". When both
        // are empty, whatever the long label holds is returned, possibly null.
        CharSequence label = shortcutInfo.getShortLabel();
        if (TextUtils.isEmpty(label)) {
            label = shortcutInfo.getLongLabel();
        }
        return label;
    }

    @Override
    public String toString() {
        return "ShortcutInfoCompat{id=" + getId() + ", package=" + shortcutInfo.getPackage() + "}";
    }
}
