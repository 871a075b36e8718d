/*
 * Draws a bitmap stretched over its bounds and lightens it toward white while pressed or selected.
 * onStateChange picks a target level and either animates to it through the BRIGHTNESS property or
 * sets it at once. setBrightness rounds the level down to steps of 1/48 and calls
 * updateColorFilter only when the step changes. updateColorFilter packs the levels into an int key
 * and returns early if that key is already applied. Otherwise it takes the matching filter from a
 * static cache shared by all instances, or builds one and caches it.
 */
package com.honeywell.applock.filter;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.util.SparseArray;

public class PressedBitmapDrawable extends Drawable {

    public static final TimeInterpolator PRESS_INTERPOLATOR;

    public static final int PRESS_DURATION;

    static {

        // Maps animation time to a fraction that climbs linearly to 1 over the first 5% of the
        // duration, holds at 1 until 30%, then falls linearly to 0 at the end; for example t=0.65
        // gives (1-0.65)/0.7=0.5. ObjectAnimator scales this fraction between the start and target
        // values, so a press flashes to the target and then returns to the starting brightness
        // even while still held.
        PRESS_INTERPOLATOR = new TimeInterpolator() {
            @Override
            public float getInterpolation(float t) {
                if (t < 0.05f)
                    return t / 0.05f;
                if (t < 0.3f)
                    return 1f;

                t = (1f - t)/ 0.7f;
                return t;
            }
        };

        // Any value other than exactly "true", including the "" default passed here, gives the
        // 2000 ms duration; "true" gives 200 ms.
        String lowRam = ServiceFactory.getProperty("ro.config.low_ram", "");
        PRESS_DURATION = lowRam.equals("true") ? 200 : 2000;
    }

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean pressed, selected;
    private final Bitmap bitmap;
    private int saturation = 0, brightness = 0;
    private int alpha = 255;

    /**
     * Key of the filter last put on the paint. Starting at Integer.MAX_VALUE lets the first
     * updateColorFilter call proceed even when its key is -1.
     */
    private int appliedFilterKey = Integer.MAX_VALUE;

    private ObjectAnimator animator;
    private static final Property<PressedBitmapDrawable, Float> BRIGHTNESS =
            new Property<PressedBitmapDrawable, Float>(float.class, "brightness") {
                @Override
                public Float get(PressedBitmapDrawable drawable) {
                    return drawable.getBrightness();
                }
                @Override
                public void set(PressedBitmapDrawable drawable, Float brightness) {
                    drawable.setBrightness(brightness);
                }
            };

    /**
     * Shared by every instance and keyed by the packed level key, so equal levels reuse one
     * ColorFilter object; nothing in this class removes entries.
     */
    private static final SparseArray<ColorFilter> FILTER_CACHE = new SparseArray<>();
    private static final ColorMatrix brightnessMatrix = new ColorMatrix();
    private static final ColorMatrix saturationMatrix = new ColorMatrix();

    public PressedBitmapDrawable(Bitmap bitmap) {
        super();
        this.bitmap = bitmap;
        setFilterBitmap(true);
    }

    private float getBrightness() {
        return brightness / 48f;
    }

    /**
     * Selected takes precedence over pressed: 0.5 becomes step 24 in setBrightness, 100/255
     * becomes step 18, and neither state gives 0.
     */
    private float getTargetBrightness() {
        float b;

        if (selected) {
            b = 0.5f;
        } else if (pressed) {
            b = 100.0f/255;
        } else {
            b = 0.0f;
        }

        return b;
    }

    private void setBrightness(float newBrightness) {
        // Quantizes to steps of 1/48, e.g. 100/255*48 = 18.82 floors to 18, so animation frames
        // that stay in the same step leave the filter alone.
        newBrightness = (float) Math.floor(newBrightness * 48);
        if (this.brightness != (int) newBrightness) {
            this.brightness = (int) newBrightness;
            updateColorFilter();
        }
    }

    private void updateColorFilter() {
        final ColorFilter filter;
        int combined;
        boolean brightnessOnly;

        // Packs both levels into one key: saturation above bit 16 with brightness below it, and
        // brightness alone tagged with 0x00010000 (step 18 gives 0x10012); -1 stands for no
        // filter.
        if (this.saturation > 0) {
            combined = (this.saturation << 16) | this.brightness;
            brightnessOnly = false;

        } else if (this.brightness > 0) {
            combined = this.brightness | 0x00010000;
            brightnessOnly = true;

        } else {
            combined = -1;
            brightnessOnly = false;

        }

        // An unchanged key means the paint already holds the right filter, so nothing is rebuilt
        // or invalidated.
        if (combined == this.appliedFilterKey) {
            return;
        } else {
            this.appliedFilterKey = combined;
        }

        if (combined == -1) {
            filter = null;
        } else {
            filter = FILTER_CACHE.get(combined);
        }

        if (filter != null) {
            paint.setColorFilter(filter);
        } else if (combined != -1) {

            float b = this.getBrightness();
            // Brightness as a 0..255 amount, e.g. step 18 gives b=0.375 and i=95.
            int i = (int) (b * 255);

            final ColorFilter f;
            if (brightnessOnly) {
                // SRC_ATOP paints white at alpha i only where the bitmap has coverage, lightening
                // its pixels and leaving transparent areas clear.
                f = new PorterDuffColorFilter(Color.argb(i, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
            }else {
                float s = 1 - this.getSaturation();

                ColorMatrix m = saturationMatrix;
                m.setSaturation(s);

                if (this.brightness > 0) {
                    ColorMatrix bm = brightnessMatrix;

                    float[] mat = bm.getArray();
                    // Indexes 0, 6 and 12 scale red, green and blue, and 4, 9 and 14 add an
                    // offset, so each channel becomes c*(1-b)+i; with b=0.375 a channel of 100
                    // becomes 62.5+95=157.5. preConcat applies this before the saturation change.
                    mat[0] = mat[6] = mat[12] = 1 - b;
                    mat[4] = mat[9] = mat[14] = i;

                    m.preConcat(bm);
                }
                f = new ColorMatrixColorFilter(m);
            }

            FILTER_CACHE.append(combined, f);
            paint.setColorFilter(f);
        } else {
            paint.setColorFilter(null);
        }

        invalidateSelf();
    }

    public float getSaturation() {
        return saturation / 48f;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return getBounds().height();
    }

    @Override
    public int getMinimumWidth() {
        return getBounds().width();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Any running animation is cancelled first, so it cannot overwrite the new state. A press
     * animates toward the target along PRESS_INTERPOLATOR, while a release jumps straight to the
     * target, which is 0 unless selected; a change of selection alone also jumps to the target.
     * Returns true only when the pressed or selected state changed.
     */
    @Override
    protected boolean onStateChange(int[] stateSet) {

        boolean isPressed = false;
        boolean isSelected = false;
        int i = 0;

        for(int len = stateSet.length; i < len; ++i) {
            if(stateSet[i] == android.R.attr.state_pressed) {
                isPressed = true;
            } else if (stateSet[i] == android.R.attr.state_selected) {
                isSelected = true;
            }
        }
        boolean selectionChanged = this.selected != isSelected;
        // Selected is stored before the press branch runs so that getTargetBrightness sees the new
        // selection.
        this.selected = isSelected;

        if (this.pressed != isPressed) {
            this.pressed = isPressed;

            ObjectAnimator anim = this.animator;
            if (anim != null) {
                anim.cancel();
            }

            if (this.pressed) {
                // Given only an end value, the animator reads its start level through BRIGHTNESS
                // when it starts; it is kept in animator so that a later state change can cancel
                // it.
                anim = ObjectAnimator.ofFloat(this, BRIGHTNESS, getTargetBrightness());
                anim.setDuration(PRESS_DURATION);
                anim.setInterpolator(PRESS_INTERPOLATOR);
                this.animator = anim;

                anim.start();
            } else {
                setBrightness(getTargetBrightness());
            }

            return true;
        } else if (selectionChanged) {
            if (this.animator != null) {
                this.animator.cancel();
            }
            setBrightness(getTargetBrightness());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    /**
     * The argument is discarded; the paint's filter comes only from updateColorFilter, which
     * getColorFilter reports.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.paint.setFilterBitmap(filter);
        this.paint.setAntiAlias(filter);
    }

}
