/*
 * Encrypts and decrypts strings with AES under a key built from a text password, wrapping the
 * ciphertext in two text layers. encrypt has cipher produce upper-case hex of the ciphertext, then
 * Base64-encodes that hex text. decrypt removes the Base64 layer to get the hex text back and
 * passes it to cipher, which parses the hex and decrypts. Empty input, an empty key or any caught
 * cipher exception gives null rather than an exception.
 */
package com.honeywell.applock.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static byte[] decodeBase64(String base64) {
        // Null or empty input returns null, so decrypt skips the cipher step entirely.
        return TextUtils.isEmpty(base64) ? null : Base64.decode(base64, Base64.DEFAULT);
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * keySize = 32byte (256bit)
     */
    public static String decrypt(String base64String, String key) {
        String result = null;
        byte[] base64Bytes = decodeBase64(base64String);
        if (base64Bytes != null) {
            // The decoded bytes are the hex text written by encrypt, not raw ciphertext, so they
            // become a String again before cipher parses them as hex.
            result = cipher(new String(base64Bytes), key, Cipher.DECRYPT_MODE);
        }

        return result;
    }

    private static SecretKeySpec makeKey(String key) {
        byte[] keyBts = key.getBytes(StandardCharsets.US_ASCII);
        // The key length comes from ByteUtil.fixedLength with 32, not from the length of the
        // password text.
        return new SecretKeySpec(ByteUtil.fixedLength(keyBts, 32), "AES");
    }

    @SuppressLint({"DeletedProvider", "GetInstance"})
    private static String cipher(String input, String key, int mode) {
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(key)) {
            return null;
        } else {
            try {
                SecretKeySpec keySpec = makeKey(key);
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(mode, keySpec);
                byte[] result = null;
                // Encryption yields upper-case hex; any other mode expects hex input
                if (mode == Cipher.ENCRYPT_MODE) {
                    result = cipher.doFinal(input.getBytes("utf-8"));
                    return toHex(result);
                } else {
                    byte[] encrypted = fromHex(input);
                    result = cipher.doFinal(encrypted);
                }
                // The decrypted bytes are read with the platform default charset, while encryption
                // read the input as UTF-8.
                return new String(result);
            } catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException |
                     UnsupportedEncodingException | InvalidKeyException | NoSuchPaddingException e) {
                return null;
            }
        }
    }

    public static String encrypt(String input, String key) {
        String cipher = cipher(input, key, Cipher.ENCRYPT_MODE);
        if (cipher != null) {
            byte[] bytes = cipher.getBytes();
            return encodeBase64(bytes);
        }
        return null;
    }

    private static String toHex(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for(byte b : buf) {
            // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 becomes 255
            // and gives "ff".
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                // Single digits are padded so every byte takes exactly two characters, e.g. 5
                // becomes "05", and the output is twice the input length.
                s = "0" + s;
            }

            sb.append(s.toUpperCase());
        }
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        if (s.length() < 1) {
            return null;
        }

        // Each pair of characters becomes one byte, and with an odd length the last character is
        // dropped.
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < s.length() / 2; i++) {
            // The high digit is multiplied by 16 and the low digit added, e.g. "FF" gives 255,
            // which the cast stores as -1.
            byte a = (byte) (16 * Integer.parseInt(s.substring(i*2, i*2 + 1), 16) + Integer.parseInt(s.substring(i*2 + 1, i*2 + 2), 16));
            out[i] = a;
        }

        return out;
    }

}
