/*
 * Shows map icons in image views, fetching them from Firebase Storage and keeping copies on
 * external storage, with each file named by the MD5 of the map name. initialize must run first,
 * since it sets the shared static storage handle that downloads use. loadIcon chooses between a
 * fresh download, a refresh of a cache older than three hours, and a decode of the cached PNG.
 * Each path shows the image and then writes a cropped, scaled copy. isCached, loadCachedIcon and
 * getCacheTime all read the same .cache path that saveCachedIcon writes.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.instacart.library.truetime.TrueTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MapIconCache {
    private static Context context;
    private static FirebaseStorage storage;

    public static void initialize(Context c) {
        context = c;
        storage = FirebaseStorage.getInstance();
    }

    /**
     * Replaces any existing file, so its modified time is the time of the last download. A null
     * bitmap (bytes that did not decode) writes nothing. Failures are logged, not thrown.
     */
    static void saveCachedIcon(Bitmap bitmap, MapInfo info) {
        // Names are hashed, so two maps with the same name share one cache file.
        String fileName = HashUtil.md5(info.getName());
        File iconFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/" + fileName + ".png");

        if (bitmap != null) {
            try {
                // The .cache directory is not created here; if it is absent, this throws and the
                // error is only logged. An existing file is truncated by the stream.
                iconFile.createNewFile();

                OutputStream os = new FileOutputStream(iconFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    static void saveScaledIcon(Bitmap bitmap, MapInfo info) {
        try {
            // Takes a 256 by 128 strip from x 0, y 64, so the source must be at least 256 wide and
            // 192 tall; a smaller or null bitmap throws and the outer catch logs it.
            int startY = 64;
            int width = 256;
            int height = 128;

            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, startY, width, height);

            // Unfiltered scale to iconWidth by iconHeight.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, AppConfig.iconWidth,
                    AppConfig.iconHeight, false);

            String fileName = HashUtil.md5(info.getName());
            File iconFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Block Strike/Custom Maps/Icons/" + fileName);
            // An existing scaled icon is never overwritten, so later refreshes of the cached full
            // icon leave it as first written. Unlike the cache file, this file has no .png
            // extension.
            if (!iconFile.exists()) {
                try {
                    iconFile.createNewFile();

                    OutputStream os = new FileOutputStream(iconFile);
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    static Bitmap loadCachedIcon(MapInfo info) {
        // isCached decodes the file once to check it, and the return below decodes it a second
        // time.
        if (isCached(info)) {
            String fileName = HashUtil.md5(info.getName());
            File iconFile = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/" + fileName + ".png");

            BitmapFactory.Options options = new BitmapFactory.Options();
            return BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
        } else {
            return null;
        }
    }

    static boolean isCached(MapInfo info) {
        try {
            String fileName = HashUtil.md5(info.getName());
            File iconFile = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/" + fileName + ".png");
            if (iconFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A file that exists but does not decode counts as not cached, so loadIcon
                // downloads the icon again.
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
                return (bitmap != null);
            } else {
                return false;
            }
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    static long getCacheTime(MapInfo info) {
        try {
            String fileName = HashUtil.md5(info.getName());
            File iconFile = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/" + fileName + ".png");
            if (iconFile.exists()) {
                // Milliseconds since the epoch, compared with TrueTime in loadIcon; 0 means there
                // is no file.
                return iconFile.lastModified();
            } else {
                return 0;
            }
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    static void loadIcon(final MapInfo info, final ImageView iv) {
        if (!isCached(info)) {
            StorageReference rootRef = storage.getReference();
            // Downloads at most 1048576 bytes (1 MiB); a larger file makes the task fail, and the
            // empty failure listener leaves the view unchanged.
            rootRef.child("maps-icons/" + info.getIconName() + ".png").getBytes(1048576L)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            // If the bytes do not decode, icon is null: nothing is cached, the
                            // view is cleared, and saveScaledIcon logs the failure.
                            Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            saveCachedIcon(icon, info);
                            iv.setImageBitmap(icon);
                            // Fades the view to full opacity over 250 ms.
                            iv.animate().setDuration(250).alpha(1).start();

                            // The scaled copy is written after the view is updated, so a crop
                            // failure does not affect what is shown.
                            saveScaledIcon(icon, info);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        } else if (TrueTime.now().getTime() - getCacheTime(info) > 10800000L) {
            // cached icon is older than three hours, download it again
            StorageReference rootRef = storage.getReference();
            // Same download path as above; a successful refresh rewrites the cache file and so
            // restarts the three-hour window.
            rootRef.child("maps-icons/" + info.getIconName() + ".png").getBytes(1048576L)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            saveCachedIcon(icon, info);
                            iv.setImageBitmap(icon);
                            iv.animate().setDuration(250).alpha(1).start();

                            saveScaledIcon(icon, info);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        } else {
            // Reached only when the cache file decodes and is under three hours old.
            Bitmap bitmap = loadCachedIcon(info);
            iv.setImageBitmap(bitmap);
            iv.animate().setDuration(250).alpha(1).start();

            saveScaledIcon(bitmap, info);
        }
    }

    /**
     * Same crop and unfiltered scale as saveScaledIcon but without writing a file; here a
     * too-small bitmap throws to the caller.
     */
    static Bitmap cropAndScale(Bitmap bitmap) {
        int startY = 64;
        int width = 256;
        int height = 128;

        Bitmap cropped = Bitmap.createBitmap(bitmap, 0, startY, width, height);

        return Bitmap.createScaledBitmap(cropped, AppConfig.iconWidth,
                AppConfig.iconHeight, false);
    }
}
