package android.liqucn.util;

import android.util.Log;

/**
 * The project's logging. Writes through android.util.Log; where that is not usable (a plain
 * JVM, where Log has no native side) the lines go to System.err instead. A null message is
 * logged as "null", and logging never throws.
 */
public class LQLog {

    /** Tag of the one-argument forms. */
    public static final String TAG = "liqucn";

    private static final int DEBUG = Log.DEBUG;
    private static final int WARN = Log.WARN;
    private static final int ERROR = Log.ERROR;

    /** Set once android.util.Log has failed; from then on the lines go to System.err. */
    private static volatile boolean sNoAndroidLog;

    public static void logD(String msg) {
        log(DEBUG, TAG, msg, null);
    }

    public static void logD(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void logW(String msg) {
        log(WARN, TAG, msg, null);
    }

    public static void logW(String msg, Throwable t) {
        log(WARN, TAG, msg, t);
    }

    public static void logE(String msg) {
        log(ERROR, TAG, msg, null);
    }

    public static void logE(String msg, Throwable t) {
        log(ERROR, TAG, msg, t);
    }

    private static void log(int level, String tag, String msg, Throwable t) {
        if (tag == null) {
            tag = TAG;
        }
        if (msg == null) {
            msg = "null";
        }
        if (!sNoAndroidLog) {
            try {
                String text = t == null ? msg : msg + '\n' + Log.getStackTraceString(t);
                Log.println(level, tag, text);
                return;
            } catch (Throwable e) {
                sNoAndroidLog = true;
            }
        }
        try {
            String prefix = level == ERROR ? "E/" : level == WARN ? "W/" : "D/";
            System.err.println(prefix + tag + ": " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        } catch (Throwable ignored) {
            // logging must never break the caller
        }
    }
}
