/*
 * Checks whether a Drive download URL built from a map id answers with HTTP 200, and reports the
 * outcome through two empty hooks that subclasses override.
 */
package com.dorbevo.bsmaps;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class MapValidationTask extends AsyncTask<Void, Void, Void> {
    String url;

    public MapValidationTask(String mapId) {
        // %1s pads an empty id to one space; longer ids pass through unchanged.
        url = String.format("https://drive.google.com/uc?id=%1s&confirm=no_antivitus&export=download", mapId);
        AppLog.log("new instance created. mapId: " + mapId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL connectURL = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection)connectURL.openConnection();
            urlConnection.connect();

            AppLog.log("validation response code: " + urlConnection.getResponseCode());

            // The hooks run on the background thread inside doInBackground, not on the UI thread.
            // Any exception, such as a network error, counts as a failure.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLog.log("validation failed");
                onValidationFailed();
            } else {
                AppLog.log("validation succeeded");
                onValidationSucceeded();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            AppLog.logException(e);
            onValidationFailed();
        }
        return null;
    }

    public void onValidationFailed() {

    }

    public void onValidationSucceeded() {

    }
}
