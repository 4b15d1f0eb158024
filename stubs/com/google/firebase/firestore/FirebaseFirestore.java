// Stand-in for Cloud Firestore's FirebaseFirestore: a small in-memory database, one per process
// (under Robolectric each test's Application counts as a new process).
package com.google.firebase.firestore;

import android.app.ActivityThread;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Object owner;

    // collection path ("users", "maps-infos/<id>/reviews") -> document id -> fields
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseFirestore();
            owner = app;
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    /** The documents of one collection, in the current process's database. */
    static Map<String, Map<String, Object>> documents(String collectionPath) {
        FirebaseFirestore db = getInstance();
        synchronized (db) {
            Map<String, Map<String, Object>> docs = db.collections.get(collectionPath);
            if (docs == null) {
                docs = new LinkedHashMap<>();
                db.collections.put(collectionPath, docs);
            }
            return docs;
        }
    }
}
