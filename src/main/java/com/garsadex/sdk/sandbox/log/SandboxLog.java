package com.garsadex.sdk.sandbox.log;

import com.garsadex.atrust.SdpLog.Log;

import java.util.IllegalFormatException;

/**
 * Log facade of the sandbox modules, handed on to com.garsadex.atrust.SdpLog.Log.
 */
public class SandboxLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * A format that does not fit its arguments, such as a String for %d, is logged unformatted
     * instead of throwing.
     */
    public static void error(String tag, String format, Object... args) {
        // Only IllegalFormatException is caught. The fallback logs the raw format string and drops
        // all arguments.
        try {
            Log.e(tag, format, args);
        } catch (IllegalFormatException e) {
            Log.e(tag, format);
        }
    }
}
