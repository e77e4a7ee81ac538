package com.garsadex.sdk.sandbox.Garsadex_c;

import com.garsadex.atrust.SdpLog.Log;

import java.util.IllegalFormatException;

/**
 * Log facade of the sandbox configuration, handed on to com.garsadex.atrust.SdpLog.Log:
 * Garsadex_d logs a warning, Garsadex_b an error.
 */
public class Garsadex_b {

    public static void Garsadex_d(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void Garsadex_b(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * A format that does not fit its arguments, such as a String for %d, is logged unformatted
     * instead of throwing.
     */
    public static void Garsadex_b(String tag, String format, Object... args) {
        try {
            Log.e(tag, format, args);
        } catch (IllegalFormatException e) {
            Log.e(tag, format);
        }
    }
}
