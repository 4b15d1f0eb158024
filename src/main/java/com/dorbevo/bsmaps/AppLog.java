/*
 * Sends debug messages and caught throwables to android.util.Log under one fixed tag.
 * logException, logError and error all end in the same Log.e call, which also logs the stack
 * trace.
 */
package com.dorbevo.bsmaps;

import android.util.Log;

/**
 * The app's log: messages and caught errors go to android.util.Log under one tag.
 */
class AppLog {
    private static final String TAG = "bsmaps";

    static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    static void logException(Throwable e) {
        log(e);
    }

    static void logError(Throwable e) {
        log(e);
    }

    static void error(Throwable e) {
        log(e);
    }
}
