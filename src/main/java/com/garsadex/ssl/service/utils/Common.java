package com.garsadex.ssl.service.utils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encryption of small texts (stored files) through {@link Crypto}.
 */
public class Common {
    private static final String TAG = "Common";

    private Common() {
    }

    /**
     * Encrypts the UTF-8 bytes of the content with the key. On failure the error is logged and an
     * empty array is returned.
     */
    public static byte[] encrypt(String content, String key) {
        try {
            // A null content or key fails inside the try, so it also gives the empty array.
            ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new Crypto(key).encrypt(in, out);
            return out.toByteArray();
        } catch (Exception e) {
            Log.error(TAG, "encrypt failed", e);
            // A successful encrypt always writes a 16-byte IV, so an empty result can only mean
            // failure.
            return new byte[0];
        }
    }

    /**
     * Decrypts data made by {@link #encrypt} back to the text. On failure (wrong key, damaged
     * data) the error is logged and null is returned.
     */
    public static String decrypt(byte[] data, String key) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new Crypto(key).decrypt(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.error(TAG, "decrypt failed", e);
            // Null is also returned for data shorter than the 16-byte IV.
            return null;
        }
    }
}
