/*
 * Launches the app's LAUNCHER activity under Robolectric as a launcher would, then prints every
 * visible non-empty text in its view tree and saves a PNG of the decor view. The package manager
 * resolves the activity from the manifest, so the class started is whatever activity the manifest
 * marks as launcher. NATIVE graphics mode makes Canvas drawing produce real pixels for the
 * screenshot.
 */
package com.honeywell.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app as Android would. Robolectric creates LauncherAppication from
 * the manifest; this resolves the package's LAUNCHER entry, starts it, prints the texts on the
 * screen and writes target/screen.png. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        LauncherAppication app = (LauncherAppication) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The launch intent is passed so the activity sees the same action and category as a real
        // start; setup drives it through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Idling runs work that the activity posted while starting, so the printed texts and the
        // picture show the settled screen.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + cls.getName() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out size; a view that was never laid out has
        // width 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file is written to the target folder under the working
        // directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not visible cuts off its whole subtree, so texts inside hidden containers
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth first in index order, so texts print in layout tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
