/*
 * Converts a shortcut's icon to a Bitmap in one static call. It fetches a badged or plain Drawable
 * from LauncherApps at the display's density, returns the Drawable's own bitmap when it has one,
 * and otherwise rasterizes it onto a new ARGB_8888 bitmap.
 */
package com.honeywell.applock.shortcuts.graphics;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.honeywell.applock.filter.shortcut.ShortcutInfoCompat;
import com.honeywell.applock.util.AppLockManager;

/**
 * Loads a pinned shortcut's icon from LauncherApps as a Bitmap for the app grids.
 */
public class ShortcutIconLoader {
    private static final String TAG = ShortcutIconLoader.class.getSimpleName();

    /**
     * The icon at the screen's density, with the profile badge when badged is true; null when
     * LauncherApps gives none.
     */
    public static Bitmap createIconBitmap(ShortcutInfoCompat info, Context context, boolean badged) {
        Drawable icon = null;
        try {
            // Any failure is caught and leads to a null result, including a null LauncherApps
            // service or the platform refusing shortcut access.
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            int density = context.getResources().getDisplayMetrics().densityDpi;
            icon = badged
                    ? launcherApps.getShortcutBadgedIconDrawable(info.getShortcutInfo(), density)
                    : launcherApps.getShortcutIconDrawable(info.getShortcutInfo(), density);
        } catch (Exception e) {
            AppLockManager.logError(TAG, "createIconBitmap " + info.getId() + " failed: " + e);
        }
        if (icon == null) {
            return null;
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            // Bitmap-backed icons skip the redraw, and the result has the bitmap's own size rather
            // than the intrinsic size.
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables without one, such as a plain color. Clamping to 1
        // keeps createBitmap from throwing on sizes of zero or less, which gives a 1×1 bitmap in
        // that case.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, otherwise the drawable draws into its default empty
        // bounds and the bitmap stays blank.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
