/*
 * Fits a byte array to an exact length by cutting it or padding it with zero bytes, using
 * Arrays.copyOf.
 */
package com.honeywell.applock.util;

import java.util.Arrays;

/**
 * Byte array helpers for AesCrypto.
 */
public class ByteUtil {

    /**
     * The bytes cut to n, or padded with zero bytes to n (a null array gives n zero bytes).
     */
    public static byte[] fixedLength(byte[] bytes, int n) {
        if (bytes == null) {
            return new byte[n];
        }
        // A negative n throws NegativeArraySizeException, both here and in the null branch.
        return Arrays.copyOf(bytes, n);
    }
}
