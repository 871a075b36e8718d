/*
 * Checks three filter helpers under Robolectric. AppFilterManager.getInstance must build the class
 * named by the app_filter_class string, and fall back to AppFilterManager when that name loads no
 * class. ComponentItem must hand back its own intent and print its type and component.
 * PressedBitmapDrawable must draw its bitmap unchanged at rest and lighter while pressed or
 * selected. configuredWith changes that one string for a single call and leaves the application's
 * real resources as they are.
 */
package com.honeywell.applock;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.honeywell.applock.filter.AppFilterManager;
import com.honeywell.applock.filter.ComponentItem;
import com.honeywell.applock.filter.PressedBitmapDrawable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the filter helpers. */
public class FilterTest extends AppTestBase {

    /** A filter a build could name in app_filter_class. */
    public static class CustomFilter extends AppFilterManager {
    }

    /** The application as a build whose app_filter_class names the given class. */
    private ContextWrapper configuredWith(final String className) {
        // Only getResources is overridden, so every other Context call still goes to the
        // application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources base = app.getResources();
                // The new Resources is built over the application's own assets, metrics and
                // configuration, so all lookups resolve as in the app except app_filter_class,
                // which is swapped in getString.
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.app_filter_class ? className : super.getString(id);
                    }
                };
            }
        };
    }

    @Test
    public void filterFactoryGivesTheConfiguredClass() {
        // assertSame on the class rejects any subclass, so the default build must produce exactly
        // the base filter.
        assertSame(AppFilterManager.class, AppFilterManager.getInstance(app).getClass());
        assertSame(CustomFilter.class,
                AppFilterManager.getInstance(configuredWith(CustomFilter.class.getName())).getClass());
        // a name that is no class falls back to the plain filter
        assertSame(AppFilterManager.class,
                AppFilterManager.getInstance(configuredWith("com.example.NoSuchFilter")).getClass());
    }

    @Test
    public void componentItemStartsItsIntentAndNamesItsComponent() {
        // The fields are set directly, and the intent targets the same ComponentName the item
        // stores.
        ComponentItem item = new ComponentItem();
        item.componentName = new ComponentName("com.example.mail", "com.example.mail.Main");
        item.intent = new Intent(Intent.ACTION_MAIN).setComponent(item.componentName);
        // assertSame requires the very intent instance that was stored, not an equal one.
        assertSame(item.intent, item.getIntent());
        // The expected text has type=0 because this test never sets a type.
        assertEquals("ComponentItem(type=0 componentName=" + item.componentName + ")", item.toString());
    }

    /**
     * Each call draws into a fresh 4x4 bitmap, so an earlier frame cannot leak into the sample,
     * and it reads the centre pixel, away from the edges.
     */
    private static int drawnPixel(PressedBitmapDrawable drawable) {
        Bitmap target = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(target));
        return target.getPixel(2, 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pressedBitmapDrawableWhitensWhilePressed() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        PressedBitmapDrawable drawable = new PressedBitmapDrawable(red);
        // Bounds must be set because a drawable with empty bounds draws nothing, and the sample
        // would then be transparent.
        drawable.setBounds(0, 0, 4, 4);
        assertEquals(Color.RED, drawnPixel(drawable));

        // Drawable.setState returns true when the new state changes how the drawable looks, so
        // this asserts that a press counts as a visible change.
        assertTrue(drawable.setState(new int[]{android.R.attr.state_pressed}));
        // the press flashes up to its brightness between 5% and 30% of the animation; frames step with the clock
        ShadowChoreographer.setPaused(true);
        // The loop steps 16 ms at a time until it has covered a sixth of PRESS_DURATION, about
        // 16.7% of the animation, which lies inside the 5% to 30% peak window.
        for (int frame = 0; frame < PressedBitmapDrawable.PRESS_DURATION / 6; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        int pressed = drawnPixel(drawable);
        // Whitening keeps red at 255 and only raises green and blue, which are 0 in plain red.
        assertEquals(255, Color.red(pressed));
        // The failure message carries the pixel in hex so a failing run shows how far it
        // lightened.
        assertTrue("whitened: " + Integer.toHexString(pressed), Color.green(pressed) > 60 && Color.blue(pressed) > 60);

        assertTrue(drawable.setState(new int[0]));
        // No clock is advanced after the release, so the plain colour must come back on the very
        // next draw.
        assertEquals(Color.RED, drawnPixel(drawable));

        // selected without a press whitens too, and at once
        assertTrue(drawable.setState(new int[]{android.R.attr.state_selected}));
        // The threshold of 100 is stricter than the pressed check, and it holds with no frames
        // stepped.
        assertTrue(Color.green(drawnPixel(drawable)) > 100);
        assertTrue(drawable.setState(new int[0]));
        assertEquals(Color.RED, drawnPixel(drawable));
    }
}
