// Stand-in for Cloud Firestore's DocumentReference: reads, replaces and deletes one document of
// the in-memory database; tasks complete on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DocumentReference {
    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(collectionPath + "/" + id + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<DocumentSnapshot>() {
            @Override
            public DocumentSnapshot call() {
                Map<String, Map<String, Object>> docs = FirebaseFirestore.documents(collectionPath);
                synchronized (docs) {
                    Map<String, Object> data = docs.get(id);
                    return new DocumentSnapshot(id, data == null ? null : new HashMap<>(data));
                }
            }
        });
    }

    /** Replaces the document; whole numbers are kept as Long and floats as Double, as the service does. */
    public Task<Void> set(Object data) {
        final Map<String, Object> fields = new HashMap<>();
        // The data must be a Map: a POJO, which the service accepts, throws ClassCastException
        // here, and numbers inside nested maps or lists keep their Java types.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value = ((Number) value).longValue();
            } else if (value instanceof Float) {
                value = ((Float) value).doubleValue();
            }
            fields.put((String) entry.getKey(), value);
        }
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() {
                Map<String, Map<String, Object>> docs = FirebaseFirestore.documents(collectionPath);
                synchronized (docs) {
                    docs.put(id, fields);
                }
                return null;
            }
        });
    }

    public Task<Void> delete() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<Void>() {
            @Override
            public Void call() {
                Map<String, Map<String, Object>> docs = FirebaseFirestore.documents(collectionPath);
                synchronized (docs) {
                    docs.remove(id);
                }
                return null;
            }
        });
    }
}
