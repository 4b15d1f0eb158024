// Stand-in for Cloud Storage for Firebase's StorageReference: a path in the in-memory store.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.Callable;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Fails for a missing file or one larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                Map<String, byte[]> files = FirebaseStorage.files();
                byte[] bytes;
                synchronized (files) {
                    bytes = files.get(path);
                }
                if (bytes == null) {
                    // Failures are plain Exceptions carrying only a message, not the library's
                    // StorageException, so callers find no error code to check.
                    throw new Exception("Object does not exist at location: " + path);
                }
                if (bytes.length > maxDownloadSizeBytes) {
                    throw new Exception("The maximum allowed buffer size was exceeded: " + path);
                }
                return bytes.clone();
            }
        });
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(path, bytes.clone());
    }
}
