// Stand-in for Cloud Storage for Firebase's OnProgressListener: told of an upload's progress.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
