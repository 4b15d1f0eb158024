// Stand-in for Cloud Storage for Firebase's FirebaseStorage: files kept in memory as bytes by path,
// one store per process (under Robolectric each test's Application counts as a new process).
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private static Object owner;

    // path ("maps-icons/<id>.png") -> bytes
    private final Map<String, byte[]> files = new HashMap<>();

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseStorage();
            owner = app;
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The files of the current process's store. */
    static Map<String, byte[]> files() {
        return getInstance().files;
    }
}
