/*
 * Downloads one map file over HTTP into a custom maps folder on external storage and writes a text
 * file with the map's info next to it. The constructor does all file setup on the calling thread:
 * it checks the storage permission flag, rejects names that resolve outside the folder, writes the
 * info text and creates an empty map file. onPreExecute takes a partial wake lock, doInBackground
 * streams the response into the map file while publishing percent progress, and onPostExecute
 * releases the lock. filePath links these steps: while it is null, no download is made.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class MapDownloadTask extends AsyncTask<Void, Integer, Void> {
    private Context context;

    /**
     * filePath is the folder path plus the map name with no extension; the map file is filePath
     * plus "." plus AppConfig.mapFileExtension, and the info file is the same name with ".txt".
     */
    private String filePath, fileName, downloadUrl, mapId;
    private PowerManager.WakeLock wakeLock;

    public MapDownloadTask(Context context, MapInfo mapInfo) {
        // Setup runs only when AppConfig.storagePermissionGranted is true. Otherwise filePath stays null and
        // doInBackground returns at once.
        if (AppConfig.storagePermissionGranted) {
            this.context = context;
            fileName = mapInfo.getName();
            downloadUrl = mapInfo.getDownloadUrl();
            mapId = mapInfo.getMapId();
            String mapsFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/";
            File mapsFolder = new File(mapsFolderPath);
            mapsFolder.mkdirs();

            // create map information txt
            File infoTxt = new File(mapsFolderPath + "/" + fileName + ".txt");
            // Both target files are checked by canonical path, so a name that resolves outside the
            // maps folder, such as one holding "../", is rejected before anything is written;
            // canonicalisation also removes the extra slash in the txt path.
            if (!isInsideFolder(mapsFolder, infoTxt)
                    || !isInsideFolder(mapsFolder, new File(mapsFolderPath + fileName + "." + AppConfig.mapFileExtension))) {
                AppLog.log("invalid map name; mapId: " + mapId + "; name: " + fileName);
                // Returning here leaves filePath null while context is already set, so the wake
                // lock is still taken and released, but doInBackground downloads nothing.
                return;
            }
            filePath = mapsFolderPath + fileName;
            AppLog.log("new instance created; mapId: " + mapId + "; path: " + filePath + "; content:\n" + mapInfo.getTxtInfo());
            if (!infoTxt.exists()) {
                try {
                    infoTxt.createNewFile();
                } catch (Exception e) {
                    AppLog.log("createNewFile() failed (TXT)");
                    AppLog.logException(e);
                }
            }
            try {
                // FileOutputStream truncates the file, so an existing info file is replaced with
                // the current map info; getBytes uses the platform default charset.
                FileOutputStream outputStream = new FileOutputStream(infoTxt.getAbsolutePath());
                try {
                    outputStream.write(mapInfo.getTxtInfo().getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }

            File mapFile = new File(filePath + "." + AppConfig.mapFileExtension);
            // The empty map file is created up front; doInBackground later truncates and fills it,
            // or deletes it on failure.
            if (!mapFile.exists()) {
                try {
                    mapFile.createNewFile();
                } catch (Exception e) {
                    AppLog.log("createNewFile() failed (" + AppConfig.mapFileExtension.toUpperCase() + ")");
                    AppLog.logException(e);
                }
            }
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator keeps a sibling whose name only starts with the folder's name
            // from passing the prefix test; any IOException while resolving counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // without storage access the constructor set nothing up, and the task does nothing
        if (context == null) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (wakeLock == null) {
            return;
        }
        wakeLock.release();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // The URL is built before the filePath check, so when the constructor skipped setup
            // the null download URL throws here and ends in the catch block, where the null
            // filePath skips the delete.
            URL url = new URL(downloadUrl);
            if (filePath == null) {
                return null;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // The returned status is discarded; getContentLength gives -1 when the server sends no
            // length, which turns off progress below.
            connection.getResponseCode();
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            output = new FileOutputStream(filePath + "." + AppConfig.mapFileExtension);

            byte[] data = new byte[6 * 1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                AppLog.log("downloading map; mapId: " + mapId + "; path: " + filePath);
                total += count;
                if (fileLength > 0) {
                    // Percent done, e.g. 3072 of 6144 bytes gives 3072 * 100 / 6144 = 50; total is
                    // a long, so the multiplication does not overflow on large files.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            AppLog.logException(e);
            // a failed download leaves no empty or partial map file behind, so it is not taken
            // for a downloaded map
            if (filePath != null) {
                new File(filePath + "." + AppConfig.mapFileExtension).delete();
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {

            }

            if (connection != null) {
                // Disconnect runs after the stream close attempt on both success and failure.
                connection.disconnect();
            }
        }
        return null;
    }
}
