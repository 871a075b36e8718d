/*
 * Wraps one private SharedPreferences file as a string cache whose writes are committed
 * synchronously.
 */
package com.honeywell.applock.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small named key/value cache kept in the SharedPreferences file of that name. ScanActivity keeps
 * the last scanned configuration per user name in "barcode_cache".
 */
public class CacheManager {
    private final SharedPreferences cache;

    public CacheManager(Context context, String name) {
        cache = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when nothing is cached under the key.
     */
    public String getString(String key) {
        return cache.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit() writes on the calling thread, so the value is already stored when this returns,
        // unlike apply().
        cache.edit().putString(key, value).commit();
    }

    public void removeCache(String key) {
        // Removing a key that is absent changes nothing, and getString then returns the default
        // again.
        cache.edit().remove(key).commit();
    }
}
