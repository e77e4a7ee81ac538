package com.garsadex.sdk.sandbox.log;

import com.garsadex.atrust.SdpLog.Log;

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
}
