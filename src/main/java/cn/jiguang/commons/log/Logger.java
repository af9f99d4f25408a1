/*
 * Forwards each call to the android.util.Log method of the matching level, with no filtering or
 * formatting. Whether a line is shown therefore depends only on the platform's own log level
 * rules.
 */
package cn.jiguang.commons.log;

import android.util.Log;

/**
 * Static log facade of the library; every line goes through android.util.Log.
 */
public abstract class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable th) {
        Log.d(tag, msg, th);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable th) {
        Log.e(tag, msg, th);
    }

    /**
     * i, w and e are short aliases, and w and e log exactly as warn and error do.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
