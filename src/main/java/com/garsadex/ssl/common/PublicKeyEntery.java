/*
 * Turns a public key into uppercase hex text and derives a 16-character key from it. The key comes
 * either from a certificate in a JKS keystore file, given its path, password and alias, or from
 * the first signing certificate of the running app. The crypt key is the first 16 hex characters
 * of the MD5 digest of that hex text. The Context variants compute each value once and keep it in
 * a volatile static field, using double-checked locking on the class.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyEntery {
    private static final String TAG = "PublicKeyEntery";

    private static volatile String sPublicKey = null;
    private static volatile String sCryptoKey = null;

    /**
     * Any failure while loading the store or reading the alias, including an alias with no
     * certificate, is printed and gives null. The path overload instead returns an empty string
     * for a missing file.
     */
    private static String getPublicKey(File file, String pass, String alias) {
        FileInputStream fis = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            fis = new FileInputStream(file);

            keyStore.load(fis, pass.toCharArray());

            Certificate certificate = keyStore.getCertificate(alias);

            PublicKey publicKey = certificate.getPublicKey();
            byte[] key = publicKey.getEncoded();
            return getFormattedText(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each byte becomes two characters, high nibble first. Masking with 0x0f after the arithmetic
     * shift drops the sign bits, so byte 0xFF (-1) gives FF rather than a negative index.
     */
    private static String getFormattedText(byte[] bytes) {
        final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
                'D', 'E', 'F'};
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        // 把字节转换成十六进制的字符串形式
        for (int j = 0; j < len; j++) {
            buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
        }
        return buf.toString();
    }

    public static String getPublicKey(String path, String pass, String alias) {
        File file = new File(path);
        if (!file.exists()) {
            System.err.println(path);
            return "";
        }
        return getPublicKey(file, pass, alias);
    }

    public static String getCryptKey(String path, String pass, String alias) {
        String token = "";
        try {
            String publicKey = getPublicKey(path, pass, alias);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(publicKey.getBytes());
            // MD5 yields 16 bytes, which is 32 hex characters, and only the first 16 are kept;
            // getBytes uses the platform default charset.
            token = getFormattedText(md5.digest()).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return token;
    }

    @NonNull
    public static String getPublicKey(@NonNull Context context) {
        if (sPublicKey == null) {
            synchronized (PublicKeyEntery.class) {
                if (sPublicKey == null) {
                    // Set before the lookup, so a failed lookup leaves an empty string that is
                    // returned from then on and never retried.
                    sPublicKey = "";
                    try {
                        PackageManager pm = context.getPackageManager();
                        // Only signatures[0] is used, so with several signing certificates the key
                        // comes from the first one.
                        PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNATURES);
                        // get the cert factory
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        // get the cert instance
                        X509Certificate cert = (X509Certificate) certFactory
                                .generateCertificate(new ByteArrayInputStream(pkgInfo.signatures[0]
                                        .toByteArray()));
                        // get public key
                        PublicKey publicKey = cert.getPublicKey();

                        byte[] keyBytes = publicKey.getEncoded();
                        sPublicKey = getFormattedText(keyBytes);
                    } catch (Exception e) {
                        Log.error(TAG, "getPublicKey failed", e);
                    }
                }
            }
        }

        return sPublicKey;
    }

    @NonNull
    public static String getCryptKey(@NonNull Context context) {
        if (sCryptoKey == null) {
            synchronized (PublicKeyEntery.class) {
                if (sCryptoKey == null) {
                    // Same once-only rule as sPublicKey: if the digest fails, the empty value
                    // stays for the life of the process.
                    sCryptoKey = "";
                    try {
                        // This call may take the class lock again on the same thread, which Java
                        // monitors allow because they are reentrant.
                        String publicKey = getPublicKey(context);
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        md5.update(publicKey.getBytes());
                        sCryptoKey = getFormattedText(md5.digest()).substring(0, 16);
                    } catch (NoSuchAlgorithmException e) {
                        Log.error(TAG, "getCryptKey failed", e);
                    }
                }
            }
        }

        return sCryptoKey;
    }
}
