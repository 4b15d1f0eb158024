// Stand-in for TrueTime: its NTP server can't be reached, so the device clock stands in. As with
// the library, now() throws IllegalStateException until initialize() ran (once per process; under
// Robolectric each test's Application counts as a new process).
package com.instacart.library.truetime;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static boolean initialized;
    private static Object owner;

    private TrueTime() {
    }

    public static TrueTime build() {
        return INSTANCE;
    }

    public static synchronized Date now() {
        if (!initialized || owner != ActivityThread.currentApplication()) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date();
    }

    public TrueTime withNtpHost(String ntpHost) {
        return this;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        return this;
    }

    public TrueTime withSharedPreferencesCache(Context context) {
        return this;
    }

    public TrueTime withConnectionTimeout(int timeoutInMillis) {
        return this;
    }

    /**
     * Never throws IOException here, while the library's initialize throws it when the NTP request
     * fails or times out.
     */
    public void initialize() throws IOException {
        synchronized (TrueTime.class) {
            initialized = true;
            owner = ActivityThread.currentApplication();
        }
        Log.i("TrueTime stand-in", "initialized from the device clock");
    }
}
