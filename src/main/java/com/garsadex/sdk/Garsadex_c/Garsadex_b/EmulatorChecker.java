/*
 * Decides whether the process runs in an emulator by matching fixed prefixes, substrings and exact
 * values against the Build fields. The answer is recomputed on each call and logged together with
 * the fields it was based on.
 */
package com.garsadex.sdk.Garsadex_c.Garsadex_b;

import android.os.Build;

import com.garsadex.sdk.utils.SFLogN;

/**
 * 模拟器检测：根据Build中的设备信息判断是否运行在模拟器中。
 */
public class EmulatorChecker {
    private static final String TAG = "EmulatorChecker";

    private static class InstanceHolder {
        static final EmulatorChecker INSTANCE = new EmulatorChecker();
    }

    private EmulatorChecker() {
    }

    public static EmulatorChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return 是否运行在模拟器中
     */
    public boolean isEmulator() {
        // One matching test is enough for true; for example a FINGERPRINT beginning with "generic"
        // or HARDWARE equal to "ranchu" each give true alone, while the BRAND test counts only
        // together with DEVICE.
        boolean isEmulator = startsWith(Build.FINGERPRINT, "generic")
                || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.MODEL, "google_sdk")
                || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for x86")
                || contains(Build.MANUFACTURER, "Genymotion")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || "sdk".equals(Build.PRODUCT)
                || "google_sdk".equals(Build.PRODUCT)
                || startsWith(Build.PRODUCT, "sdk_gphone")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
        SFLogN.info(TAG, "isEmulator:" + isEmulator + ", fingerprint:" + Build.FINGERPRINT
                + ", model:" + Build.MODEL + ", product:" + Build.PRODUCT + ", hardware:" + Build.HARDWARE);
        return isEmulator;
    }

    /**
     * A null Build field counts as no match rather than throwing, and the same holds in contains
     * below.
     */
    private static boolean startsWith(String value, String prefix) {
        return value != null && value.startsWith(prefix);
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }
}
