/*
 * Shows toasts from any thread through the application context that LauncherAppication provides,
 * and show uses the short duration.
 */
package com.honeywell.applock.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.honeywell.applock.LauncherAppication;

/**
 * Shows a toast on the application context. Callers run on worker threads too (export thread,
 * IntentServices), so off the main thread the toast is posted to the main looper.
 */
public class ToastUtil {
    private static final String TAG = ToastUtil.class.getSimpleName();

    public static void show(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(final String msg, final int duration) {
        // The context and both arguments are final so that the posted Runnable can capture them.
        final Context context = LauncherAppication.getAppContext();
        if (context == null) {
            AppLockManager.logError(TAG, "no application context, toast not shown: " + msg);
            return;
        }
        // On the main thread the toast appears at once; any other thread posts it through a
        // Handler bound to the main looper, because Toast needs a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }
}
