/*
 * Static wrappers over android.util.Log that keep no state. The short names and trace only forward
 * to the long-named methods, so a change to one level's behaviour belongs in its long-named
 * method. warn and error have no short form.
 */
package com.tortador.mr100.util;

import android.util.Log;

/**
 * The app's log: every method writes one line to android.util.Log under the given tag.
 * d/debug and log go to Log.d, i/info to Log.i, v/verbose/trace to Log.v, warn to Log.w and error to Log.e.
 * log(String) writes under the tag TAG.
 */
public class Logger {
    private static final String TAG = "mr100";

    /**
     * String.valueOf turns a null message into the text null before it reaches Log.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    /**
     * Uses the fixed tag mr100 for callers that give no tag.
     */
    public static void log(String msg) {
        debug(TAG, msg);
    }
}
