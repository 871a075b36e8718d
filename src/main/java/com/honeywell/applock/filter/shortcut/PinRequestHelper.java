/*
 * Null-tolerant accessor that reads the PinItemRequest parcelable stored in an intent under
 * LauncherApps.EXTRA_PIN_ITEM_REQUEST.
 */
package com.honeywell.applock.filter.shortcut;

import android.content.Intent;
import android.content.pm.LauncherApps;

/**
 * Reads the pin request that a CONFIRM_PIN_SHORTCUT intent carries to ShortcutActivity.
 */
public class PinRequestHelper {

    /**
     * The intent's LauncherApps.PinItemRequest, or null when it carries none.
     */
    public static LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        if (intent == null) {
            return null;
        }
        // getParcelableExtra returns null when the extra is absent, so callers get null both for a
        // null intent and for an intent without a request.
        return intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
    }
}
