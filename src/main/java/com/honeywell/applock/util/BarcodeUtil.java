/*
 * Renders a string as a Code 128 barcode image. generateCode128 asks ZXing for a BitMatrix, and
 * toBitmap turns each module into a black or white pixel. createBitmap then copies those pixels
 * into an ARGB_8888 Bitmap of the same size.
 */
package com.honeywell.applock.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class BarcodeUtil {
    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so (x, y) sits at index y * width + x, matching the
            // stride of width passed to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return createBitmap(width, height, pixels);
    }

    private static Bitmap createBitmap(int width, int height, int[] pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    public static Bitmap generateCode128(String content, int width, int height) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();
        // Widths below 95 are raised to 95, e.g. 60 becomes 95, while height is passed on
        // unchanged.
        width = Math.max(95, width);
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.CODE_128, width, height, null);

        return toBitmap(bitMatrix);
    }
}
