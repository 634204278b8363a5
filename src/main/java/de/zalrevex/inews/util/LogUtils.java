/*
 * Wraps android.util.Log under one fixed tag. String.valueOf turns a null message into "null".
 */
package de.zalrevex.inews.util;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log under one tag.
 */
public class LogUtils {

    public static final String TAG = "iNews";

    public static boolean isVerbose() {
        // Callers can check this before building costly verbose text.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        // The throwable's toString is the message, and the throwable itself supplies the stack
        // trace.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
