// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks: builds long links and reads the
// deep link back from the "link" parameter of an intent's data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** Completes with null when the intent carries no dynamic link. */
    public Task<PendingDynamicLinkData> getDynamicLink(final Intent intent) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<PendingDynamicLinkData>() {
            @Override
            public PendingDynamicLinkData call() {
                // Only a long link's link parameter is read, so a short link gives null; the
                // library resolves short links through the service.
                Uri data = intent == null ? null : intent.getData();
                if (data == null || !data.isHierarchical() || data.getQueryParameter("link") == null) {
                    return null;
                }
                return new PendingDynamicLinkData(Uri.parse(data.getQueryParameter("link")));
            }
        });
    }
}
