// Stand-in for Crashlytics (Fabric kit): the user data is accepted and logged.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Setters here only log to Logcat; real Crashlytics attaches these values to crash reports.
 */
public class Crashlytics extends Kit<Void> {
    private static final String TAG = "Crashlytics stand-in";
    private static Crashlytics instance;

    public Crashlytics() {
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier " + identifier);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.i(TAG, key + " = " + value);
    }
}
