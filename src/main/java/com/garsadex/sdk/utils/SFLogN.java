/*
 * Each method passes straight through to Log.d, i, w or e with the same tag. error and error2 with
 * a String reason produce the same output.
 */
package com.garsadex.sdk.utils;

import com.garsadex.atrust.SdpLog.Log;

/**
 * Log facade of the sdk modules, handed on to com.garsadex.atrust.SdpLog.Log. The forms with a
 * reason log the message and its reason on one line.
 */
public class SFLogN {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * The Throwable is passed to Log.w as its own argument instead of being put into the message
     * text.
     */
    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void warn2(String tag, String msg, String reason) {
        Log.w(tag, withReason(msg, reason));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void error(String tag, String msg, String reason) {
        Log.e(tag, withReason(msg, reason));
    }

    public static void error2(String tag, String msg, String reason) {
        Log.e(tag, withReason(msg, reason));
    }

    public static void error2(String tag, String msg, String reason, Throwable tr) {
        Log.e(tag, withReason(msg, reason), tr);
    }

    /**
     * E.g. msg "getAppLocale failed" with reason "context is null" gives "getAppLocale failed,
     * reason: context is null". A null reason prints as "null".
     */
    private static String withReason(String msg, String reason) {
        return msg + ", reason: " + reason;
    }
}
