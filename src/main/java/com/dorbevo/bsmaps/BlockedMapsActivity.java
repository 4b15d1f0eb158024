/*
 * Shows the signed-in user's maps from the Firestore "blocked-maps" collection as a list of cards,
 * newest first, loaded one page at a time. onCreate loads the first page. The scroll view asks for
 * the next page through loadMaps(false) when the user nears the bottom, and that page resumes
 * after lastDocument. A swipe fetches Remote Config, copies its values into AppConfig, then clears
 * the list views and reloads from the top. Both paths share the loading flag, which only the query
 * callbacks clear, so at most one page query runs at a time.
 */
package com.dorbevo.bsmaps;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

public class BlockedMapsActivity extends androidx.appcompat.app.AppCompatActivity {

    private FirebaseAuth auth;
    private com.google.firebase.firestore.FirebaseFirestore firestore;
    private com.google.firebase.auth.FirebaseUser currentUser;
    private com.google.firebase.storage.FirebaseStorage storage;
    private LinearLayout mapsListLayout;
    private DynamicLoadingScrollView scrollView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Each map that was parsed and shown, appended in the order the query results arrive.
     */
    private ArrayList<MapInfo> maps;
    /**
     * Set when a page query starts and cleared in its callback whether it succeeded or not; while
     * it is set, loadMaps returns at once.
     */
    private boolean loading = false;

    /**
     * The last document added to the list; the next page starts right after it in the same
     * ordering.
     */
    private com.google.firebase.firestore.DocumentSnapshot lastDocument;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        // The theme must be chosen before super.onCreate and setContentView so the views are built
        // with it; themeMode 1 selects dark and any other value selects light.
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            // Light navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up the light theme also gets a light navigation bar, which needs
                // the window to draw the system bar backgrounds.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_list);

        TimeSyncTask.startSync(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initFirebase must run before loadMaps, which queries through firestore; initViews comes
        // first so the list layout and spinner exist when results arrive.
        initViews();
        initMapList();
        initFirebase();

        loadMaps(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is shown but empty.
        return true;
    }

    private void loadMaps(boolean reachedTop) {
        // A call made while a query is running is dropped, which matters because the scroll view
        // calls here on every scroll step near the bottom.
        if (!loading) {
            loading = true;
            // The first page uses pageSizeLoad and each later page uses pageSizeRefresh.
            int pageSize = AppConfig.pageSizeLoad;
            if (!reachedTop) {
                pageSize = AppConfig.pageSizeRefresh;
            }

            if (reachedTop) {
                // Only maps whose author-uid matches the current session, ordered by time with the
                // newest first.
                firestore.collection("blocked-maps")
                        .orderBy("time", Query.Direction.DESCENDING)
                        .whereEqualTo("author-uid", UserSession.getUid())
                        .limit(pageSize)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        // A document that fails to parse or bind is logged and
                                        // skipped, so one bad entry does not stop the rest of the
                                        // page.
                                        try {
                                            MapInfo map = MapInfo.fromMap(document.getData());
                                            map.loadRatingThresholds();
                                            maps.add(map);
                                            addMapItem(map, mapsListLayout, document);
                                            // Advances only after a document is shown, so the next
                                            // page resumes after the last one that made it into
                                            // the list.
                                            lastDocument = document;
                                        } catch (Exception e) {
                                            AppLog.logException(e);
                                        }
                                    }
                                } else {
                                    Toast.makeText(BlockedMapsActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.logException(task.getException());
                                }
                                // Cleared on success and on failure so later scrolls or refreshes
                                // can load again; the swipe spinner is stopped here too.
                                loading = false;
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
            } else {
                // Same filter and order as the first page, continuing right after lastDocument.
                firestore.collection("blocked-maps")
                        .orderBy("time", Query.Direction.DESCENDING)
                        .whereEqualTo("author-uid", UserSession.getUid())
                        .startAfter(lastDocument)
                        .limit(pageSize)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        // As on the first page, a document that fails to show is
                                        // logged and skipped.
                                        try {
                                            MapInfo map = MapInfo.fromMap(document.getData());
                                            maps.add(map);
                                            addMapItem(map, mapsListLayout, document);
                                            lastDocument = document;
                                        } catch (Exception e) {
                                            AppLog.logException(e);
                                        }
                                    }
                                } else {
                                    Toast.makeText(BlockedMapsActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.logException(task.getException());
                                }
                                loading = false;
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
            }

        }
    }

    private void addMapItem(final MapInfo map, LinearLayout mapsLayout, final com.google.firebase.firestore.DocumentSnapshot doc) {
        AppLog.log("map null: " + (map == null));
        if (map != null) {
            // Each card is inflated from admin_map_item and bound, then appended at the end of the
            // list.
            LinearLayout mapView = (LinearLayout) getLayoutInflater().inflate(R.layout.admin_map_item, null);
            bindMapView(mapView, map, doc);
            mapsLayout.addView(mapView);
        }
    }

    private void bindMapView(LinearLayout mapViewContainer, final MapInfo map, final com.google.firebase.firestore.DocumentSnapshot doc) {

        AppLog.log("loading " + map.getName());

        map.getDownloads();
        // The tier picks the card background below: 1 basic, 2 professional, 3 legendary; any
        // other tier keeps the layout's own background.
        int ratingLevel = map.getRatingTier();

        // The card is the first child of the inflated container and takes the click, the fade-in
        // and the tier background; the text and image views are looked up anywhere in the
        // container.
        final LinearLayout mapView = (LinearLayout) mapViewContainer.getChildAt(0);
        TextView mapNameTV = mapViewContainer.findViewById(R.id.mapNameTextView);
        TextView mapShortDescTV = mapViewContainer.findViewById(R.id.mapShortDescTextView);
        TextView mapMetaTextView = mapViewContainer.findViewById(R.id.mapMetaTextView);
        TextView mapReportsTV = mapViewContainer.findViewById(R.id.mapReportsTextView);
        ImageView mapFakeImageView = mapViewContainer.findViewById(R.id.fakeMapIconImageView);
        ImageView mapIcon = mapViewContainer.findViewById(R.id.mapIconImageView);
        final ImageView downloadIcon = mapViewContainer.findViewById(R.id.mapDownloadsImageView);

        mapView.setClickable(true);
        mapView.setFocusable(true);
        // Starts fully transparent and fades in.
        mapView.setAlpha(0.f);
        mapView.animate().alpha(1.f).start();

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen map and its Firestore document are handed over through shared
                // AppConfig fields, and busy is set, before the editor starts.
                Intent openIntent = new Intent(BlockedMapsActivity.this, EditActivity.class);
                AppConfig.openedMap = map;
                AppConfig.openedMapDoc = doc;
                AppConfig.busy = true;
                startActivity(openIntent);
            }
        });

        switch (ratingLevel) {
            case 1:
                mapView.setBackgroundResource(R.drawable.map_basic);
                break;
            case 2:
                mapView.setBackgroundResource(R.drawable.map_professional);
                break;
            case 3:
                mapView.setBackgroundResource(R.drawable.map_legendary);
                break;
        }

        // INVISIBLE hides the dev label but keeps its space in the layout.
        if (!map.isDevStar()) {
            View devLabel = mapViewContainer.findViewById(R.id.mapDevLabelView);
            devLabel.setVisibility(View.INVISIBLE);
        }

        mapNameTV.setText(map.getName());
        mapShortDescTV.setText(map.getShortDescription());
        String mapMeta = map.getMeta();
        // The meta text is shown in upper case inside the main_map_downloads format string.
        mapMetaTextView.setText(String.format(getString(R.string.main_map_downloads), mapMeta.toUpperCase()));
        // The report count is shortened by formatCount, so 1500 reports show as 1.5K.
        mapReportsTV.setText(String.format(getString(R.string.main_map_downloads), formatCount(map.getReports())));

        MapIconCache.loadIcon(map, mapIcon);
    }

    /**
     * Entry point for the swipe gesture: shows the spinner and always goes through a Remote Config
     * fetch before reloading.
     */
    private void refresh() {
        AppLog.log("refresh() called");
        swipeRefreshLayout.setRefreshing(true);
        fetchRemoteConfigAndRefresh();
    }

    /**
     * With true it goes through a Remote Config fetch, which calls back here with false. With
     * false it clears the list views and loads from the top, unless a query is already running; in
     * that case the spinner stays on until that query's callback turns it off.
     */
    private void refreshWithRemoteConfig(boolean callRemoteConfigRefresh) {
        AppLog.log("refresh() called; callRemoteConfigRefresh: " + callRemoteConfigRefresh);
        swipeRefreshLayout.setRefreshing(true);
        if (callRemoteConfigRefresh) {
            fetchRemoteConfigAndRefresh();
        } else {
            if (!loading) {
                mapsListLayout.removeAllViews();
                loadMaps(true);
            }
        }
    }

    private void fetchRemoteConfigAndRefresh() {
        AppLog.log("initRemoteConfigAndRefresh() called;");
        // Settings and defaults are applied on every call before fetching, so keys missing from
        // the fetch fall back to remote_config_defaults.
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // Developer mode is switched off just above, so the fetch may reuse values cached for up
        // to 3600 seconds rather than 0.
        long cacheExpiration = 3600;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(BlockedMapsActivity.this, new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        // On success the fetched values are activated and copied into AppConfig,
                        // and each getLong result is narrowed to int.
                        if (task.isSuccessful()) {
                            AppLog.log("fetch succeeded");
                            remoteConfig.activateFetched();
                            AppConfig.mapFileExtension = remoteConfig.getString("file_map_extension");
                            AppConfig.qualityMinimumVotes = (int) remoteConfig.getLong("quality_minimum");
                            AppConfig.mapQualityBasic = (int) remoteConfig.getLong("map_quality_basic");
                            AppConfig.mapQualityProfessional = (int) remoteConfig.getLong("map_quality_professional");
                            AppConfig.mapQualityLegendary = (int) remoteConfig.getLong("map_quality_legendary");

                            AppConfig.statusNormal = (int)remoteConfig.getLong("donation_links_default");
                            AppConfig.statusMapper = (int)remoteConfig.getLong("donation_links_plus");
                            AppConfig.statusPro = (int)remoteConfig.getLong("donation_links_pro");
                            AppConfig.statusSpecial = (int)remoteConfig.getLong("donation_links_special");

                            AppConfig.thumbSizeSmall = (int)remoteConfig.getLong("donation_comment_length_default");
                            AppConfig.thumbSizeMedium = (int)remoteConfig.getLong("donation_comment_length_plus");
                            AppConfig.thumbSizeLarge = (int)remoteConfig.getLong("donation_comment_length_pro");
                            AppConfig.imageMaxSide = (int)remoteConfig.getLong("donation_comment_length_special");
                        } else {
                            AppLog.log("fetch failed");
                        }
                        // Runs on success and on failure, so a failed fetch still reloads the list
                        // using the AppConfig values already in place.
                        refreshWithRemoteConfig(false);
                    }
                });
    }

    /**
     * Shortens a count. A count of at least a million is divided by a million and rounded to two
     * decimals with M, and at least a thousand to one decimal with K; smaller counts stay as plain
     * digits. For 1234567, 1.234567 × 100 = 123.4567 rounds to 123, giving 1.23M. 1500 gives 1.5K,
     * 1000 gives 1.0K because the double keeps its decimal, and 999 stays 999.
     */
    private String formatCount(long count) {
        if (count >= 1000000L) {
            return (Math.round((double) count / 1000000.0 * 100.0) / 100.0) + "M";
        } else if (count >= 1000L) {
            return (Math.round((double) count / 1000.0 * 10.0) / 10.0) + "K";
        }
        return count + "";
    }

    /**
     * Each swipe-down goes through refresh, which fetches Remote Config first.
     */
    void setupRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    private void initViews() {
        mapsListLayout = findViewById(R.id.mapsListLinearLayout);
        scrollView = findViewById(R.id.listScrollView);
        // The scroll view calls this near the bottom to ask for the next page; loadMaps ignores
        // the call while a query runs.
        scrollView.setOnLoadMapsListener(new LoadMapsListener() {
            @Override
            public void onLoadMaps() {
                loadMaps(false);
            }
        });

        swipeRefreshLayout = findViewById(R.id.mapsSwipeRefreshLayout);
        setupRefreshListener();
    }

    private void initMapList() {
        maps = new ArrayList<>();
    }

    private void initFirebase() {
        firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        storage = com.google.firebase.storage.FirebaseStorage.getInstance();
    }
}
