/*
 * Wraps android.util.Log at debug, info and error levels with the same tag and message arguments;
 * the overloads taking a Throwable pass it on so its stack trace is logged too.
 */
package com.lanrania.sdk.iap;

import android.util.Log;

/**
 * Log output of the purchase client, written to the Android log.
 */
final class Logger {

    private Logger() {}

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
