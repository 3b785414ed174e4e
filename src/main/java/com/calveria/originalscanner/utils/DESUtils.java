/*
 * Decrypts base64 DES text with a string key and reports every failure as a logged null.
 */
package com.calveria.originalscanner.utils;

import android.util.Base64;

import com.calveria.originalscanner.common.L;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESUtils {

    private static final String TAG = "Main_DES";

    /**
     * DES/ECB/PKCS5Padding解密, keyed by the first 8 UTF-8 bytes of key; data is base64. Returns
     * null when anything fails.
     */
    public static String decrypt(String key, String data) {
        try {
            // Only the first 8 key bytes are used; a key shorter than 8 bytes throws here and so
            // returns null.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // Bad base64, or a wrong key that usually breaks the padding, also ends in the catch.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            L.e(TAG, "decrypt: " + e.getMessage());
            return null;
        }
    }
}
