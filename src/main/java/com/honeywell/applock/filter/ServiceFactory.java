/*
 * Reflection utilities. create instantiates a class named in a string resource, casts it to the
 * requested type and falls back to that type's own no-arg constructor. getProperty calls the
 * hidden SystemProperties.get(String, String). Both methods report failures in the log and fall
 * back to a default.
 */
package com.honeywell.applock.filter;

import android.content.Context;
import android.text.TextUtils;

import com.honeywell.applock.util.AppLockManager;

import java.lang.reflect.Method;

/**
 * Makes the configured implementation of a class (its name in a string resource) and reads system
 * properties through the hidden android.os.SystemProperties.
 */
public class ServiceFactory {
    private static final String TAG = ServiceFactory.class.getSimpleName();

    /**
     * An instance of the class named by the string resource, or of the given class when the string
     * is empty. A named class that cannot be made is logged and the given class is used instead.
     */
    public static <T> T create(Class<T> clazz, Context context, int resId) {
        String className = context.getString(resId);
        if (!TextUtils.isEmpty(className)) {
            try {
                // The class is loaded with the requested type's class loader and initialized. A
                // class that is not a subtype of clazz fails in cast, is caught, and falls through
                // to the default below.
                Class<?> named = Class.forName(className.trim(), true, clazz.getClassLoader());
                return clazz.cast(named.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                AppLockManager.logError(TAG, "create " + className + " failed: " + e);
            }
        }
        // Reached both when the resource string is empty and when the named class could not be
        // made. clazz needs a no-arg constructor that can be called from here, otherwise the
        // result is null, so callers must handle null.
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            AppLockManager.logError(TAG, "create " + clazz.getName() + " failed: " + e);
            return null;
        }
    }

    /**
     * The system property's value, or def when it is unset or cannot be read.
     */
    public static String getProperty(String key, String def) {
        try {
            // The lookup runs on every call with no caching; invoke gets a null target because get
            // is static.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // def is handed to SystemProperties itself, which returns it for unset keys.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            AppLockManager.logError(TAG, "getProperty " + key + " failed: " + e);
            return def;
        }
    }
}
