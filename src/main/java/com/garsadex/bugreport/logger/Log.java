package com.garsadex.bugreport.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log facade of the ssl modules. Every call is handed on to com.garsadex.atrust.SdpLog.Log, which
 * holds the level and the pluggable implementation.
 */
public class Log {

    public static void debug(String tag, String msg) {
        com.garsadex.atrust.SdpLog.Log.d(tag, msg);
    }

    public static void debug(String tag, String format, Object... args) {
        com.garsadex.atrust.SdpLog.Log.d(tag, format, args);
    }

    public static void info(String tag, String msg) {
        com.garsadex.atrust.SdpLog.Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        com.garsadex.atrust.SdpLog.Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        com.garsadex.atrust.SdpLog.Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        com.garsadex.atrust.SdpLog.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        com.garsadex.atrust.SdpLog.Log.e(tag, msg, tr);
    }

    /**
     * The current local time, to the millisecond, for timing lines such as "openTunnel begin...".
     */
    public static String getTimestamp() {
        // A new SimpleDateFormat per call, because the class is not thread-safe. Locale.US keeps
        // ASCII digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
