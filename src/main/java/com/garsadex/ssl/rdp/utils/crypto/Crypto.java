package com.garsadex.ssl.rdp.utils.crypto;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 stream encryption. The key is the first 16 bytes of the SHA-256 digest of the
 * key string (UTF-8). Each encryption draws a random IV and writes it before the ciphertext;
 * decryption reads it back from the same place.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int BUFFER_SIZE = 4 * 1024;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private final SecretKeySpec mKey;

    public Crypto(String key) {
        try {
            // Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key. The
            // same key string always gives the same key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(Arrays.copyOf(digest, KEY_LENGTH), "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Reads the input to its end and writes IV + ciphertext to the output. Neither stream is
     * closed.
     */
    public void encrypt(InputStream in, OutputStream out) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV is drawn on every call, so encrypting the same input twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        // The IV goes out before any ciphertext. decrypt reads exactly these 16 bytes back first.
        out.write(iv);
        transform(cipher, in, out);
    }

    /**
     * Reads IV + ciphertext to the end of the input and writes the plain bytes to the output.
     * Throws when the input is shorter than an IV, or when the padding does not check (wrong key
     * or damaged data). Neither stream is closed.
     */
    public void decrypt(InputStream in, OutputStream out) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        // One read may return fewer bytes than asked, so reading goes on until the IV is full or
        // the input ends.
        while (read < IV_LENGTH) {
            int n = in.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                throw new EOFException("input too short for the IV: " + read + " bytes");
            }
            read += n;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));
        transform(cipher, in, out);
    }

    private static void transform(Cipher cipher, InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            // update may hold back a partial block and return null or nothing yet. The held-back
            // bytes come out of doFinal.
            byte[] part = cipher.update(buffer, 0, len);
            if (part != null) {
                out.write(part);
            }
        }
        // doFinal pads when encrypting and checks the padding when decrypting. 20 plain bytes give
        // 32 cipher bytes, and 16 give 32 as well, so the output is 16 IV bytes plus those.
        out.write(cipher.doFinal());
        out.flush();
    }

    /**
     * Upper-case hex, two digits per byte; an empty array gives "".
     */
    public static String byteToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift drops the sign bits of a negative byte, so 0xAB (-85) gives
            // "AB" and not an index below zero.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The inverse of {@link #byteToHex}; either case is read. An odd length or a non-hex digit
     * throws IllegalArgumentException.
     */
    public static byte[] hexToByte(String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + len);
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex digit at " + i);
            }
            // For example "7f" gives (7 << 4) | 15 = 127.
            data[i / 2] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
