/*
 * Opens a shared map from an incoming Firebase Dynamic Link. onCreate first starts app-wide
 * services (ads, crash reporting, icon cache, time sync, theme flag, screen size, Firebase
 * clients). If the device is offline it falls back to MainActivity; otherwise it resolves the link
 * from the launching intent. The link's last path segment is used as a document id in the
 * verified-maps collection. A document that parses into MapInfo is stored with its snapshot in the
 * static AppConfig.openedMap and openedMapDoc fields before MapActivity starts, while the error
 * branches show a toast and finish the activity.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import io.fabric.sdk.android.Fabric;

public class LinksHandlerActivity extends AppCompatActivity {
    /**
     * These clients are set in initFirebase, which initServices calls before onCreate uses them.
     */
    private FirebaseAnalytics analytics;
    FirebaseDynamicLinks dynamicLinks;
    private FirebaseFirestore firestore;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_handler);
        // Runs before the connectivity check because the link branch needs the dynamicLinks and
        // firestore clients set here; the shared static state is also initialized when the
        // activity redirects right away.
        initServices();
        if(!isOnline()){
            Toast.makeText(this, getString(R.string.internet_disabled), Toast.LENGTH_LONG).show();
            // When offline the link is never resolved; the user goes to the main screen and finish
            // drops this handler.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else{
            AppLog.log("opening link...");
            // Passing this activity to both listeners scopes them to it, so they are removed once
            // the activity stops.
            dynamicLinks.getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri link = null;
                            // pendingDynamicLinkData is null when the intent carries no dynamic
                            // link, so link stays null and the else branch reports an error.
                            if(pendingDynamicLinkData != null) {
                                link = pendingDynamicLinkData.getLink();
                            }
                            if(link != null){
                                AppLog.log("link: " + link.getLastPathSegment());
                                // Catches only exceptions raised while building and starting the
                                // Firestore request, such as from a null or unusable map id; the
                                // completion callback runs later, outside this try.
                                try {
                                    // For a path /maps/abc123 the map id is abc123;
                                    // getLastPathSegment returns null for an empty path.
                                    String mapId = link.getLastPathSegment();
                                    AppLog.log("mapId: " + mapId);
                                    firestore.collection("verified-maps").document(mapId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if(task.isSuccessful()){
                                                // MapInfo.fromMap decides whether the document holds
                                                // a usable map, and a null result is treated as an
                                                // error.
                                                MapInfo mapInfo = MapInfo.fromMap(task.getResult().getData());
                                                AppLog.log("map null: " + (mapInfo == null));
                                                if(mapInfo != null) {
                                                    // The snapshot and parsed map are handed to the map
                                                    // screen through static AppConfig fields rather than
                                                    // intent extras, so both must be set before
                                                    // startActivity; ProfileActivity opens maps the same
                                                    // way.
                                                    AppConfig.openedMapDoc = task.getResult();
                                                    AppConfig.openedMap = mapInfo;
                                                    Intent intent = new Intent(LinksHandlerActivity.this, MapActivity.class);
                                                    startActivity(intent);
                                                    // Finishing removes this blank handler so Back from
                                                    // the map screen does not return to it.
                                                    finish();
                                                }
                                                else{
                                                    AppLog.log("map is null");
                                                    Toast.makeText(LinksHandlerActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                                    finish();
                                                }
                                            }
                                            else{
                                                AppLog.log("task failed");
                                                AppLog.log(task.getException());
                                                Toast.makeText(LinksHandlerActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                                finish();
                                            }
                                        }
                                    });
                                }catch (Exception e){
                                    AppLog.log(e);
                                    Toast.makeText(LinksHandlerActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                            else{
                                Toast.makeText(LinksHandlerActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Resolving the dynamic link itself failed; this path uses the
                            // error_occured message instead of the error string used by the other
                            // branches.
                            AppLog.log(e);
                            Toast.makeText(LinksHandlerActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
        }
    }

    /**
     * Sets shared static state read by other screens: the theme flag, screen size in Counters, the
     * icon cache, and this activity's Firebase clients, which onCreate needs before resolving the
     * link.
     */
    private void initServices(){
        // Initialize admob sdk
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // Initialize crashlytics
        Fabric.with(this, new Crashlytics());
// Log app launch
        AppLog.log("launched");
// Call necessary methods
        MapIconCache.initialize(this); // cache
        TimeSyncTask.startSync(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // themeMode becomes 1 when the stored theme preference is true and 0 otherwise, including
        // when it was never saved; the other screens apply their dark theme only for 1.
        AppConfig.themeMode = prefs.getBoolean(AppConfig.themeKey, false) ? 1 : 0;
// Get screen information
        DisplayMetrics metrics = new DisplayMetrics();
        // Width and height in pixels of the default display, kept in static Counters fields for
        // use elsewhere.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Counters.screenWidth = metrics.widthPixels;
        Counters.screenHeight = metrics.heightPixels;
// Init Firebase
        initFirebase();
// Init time sync
        initTimeSync();
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is no default network, which counts as offline.
     */
    boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void initTimeSync(){
        TimeSyncTask.startSync(getApplicationContext());
    }

    private void initFirebase(){
        dynamicLinks = FirebaseDynamicLinks.getInstance();
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
    }
}
