/*
 * Initializes TrueTime on a background thread from the time.google.com NTP server, caching the
 * result in shared preferences, so that TrueTime.now() in UserSession.countThisWeekPublications
 * gives network time. startSync starts it; any failure is only logged.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.os.AsyncTask;

public class TimeSyncTask extends AsyncTask {
    private Context appContext;

    static void startSync(Context appContext) {
        new TimeSyncTask(appContext).execute();
    }

    public TimeSyncTask(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        try {
            com.instacart.library.truetime.TrueTime.build().withNtpHost("time.google.com")
                    .withLoggingEnabled(false)
                    .withSharedPreferencesCache(appContext)
                    .withConnectionTimeout(31428)
                    .initialize();
        } catch (Exception e) {
            AppLog.log(e);
        }

        return null;
    }
}
