/*
 * Writes log entries at debug, warning or error level: each public method passes its level and a
 * tag (TAG for the one-argument forms) to the private log method, which prints the message and,
 * when a Throwable is given, its stack trace.
 */
package android.liqucn.util;

import android.util.Log;

/**
 * The project's logging, through android.util.Log. A null message is logged as "null".
 */
public class LQLog {

    /** Tag of the one-argument forms. */
    private static final String TAG = "liqucn";

    public static void logD(String msg) {
        log(Log.DEBUG, TAG, msg, null);
    }

    public static void logD(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void logW(String msg) {
        log(Log.WARN, TAG, msg, null);
    }

    public static void logW(String msg, Throwable t) {
        log(Log.WARN, TAG, msg, t);
    }

    public static void logE(String msg) {
        log(Log.ERROR, TAG, msg, null);
    }

    public static void logE(String msg, Throwable t) {
        log(Log.ERROR, TAG, msg, t);
    }

    private static void log(int level, String tag, String msg, Throwable t) {
        // Log.println writes one entry, so the message and its stack trace go out under the same
        // tag and level.
        Log.println(level, tag, t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
    }
}
