/*
 * Hashes a password into its stored SHA-256 hex form and checks a typed password against a stored
 * one. matches goes through convert, so both share its null results.
 */
package com.honeywell.applock.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The stored form of a password: the SHA-256 digest of its UTF-8 text as 64 lower-case hex digits.
 * Every typed password is converted before it is stored or compared; stored forms travel as they
 * are (QR code, JSON export, scan deploy).
 */
public class PasswordCrypto {
    private static final String TAG = PasswordCrypto.class.getSimpleName();

    /**
     * Null stays null.
     */
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] digest = digester.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first, and masking with 0xf drops
                // the sign extension of negative bytes: byte 0xA3 gives "a3", so a 32-byte digest
                // gives 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider makes convert return null after logging, which matches
            // then treats as no match.
            AppLockManager.logError(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * True when the typed password converts to the stored form.
     */
    public static boolean matches(String typed, String stored) {
        String converted = convert(typed);
        // The null check means a typed null never matches, not even a stored null.
        return converted != null && converted.equals(stored);
    }
}
