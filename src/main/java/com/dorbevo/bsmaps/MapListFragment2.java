/*
 * Shows a list of verified maps from Firestore, ordered by score, as inflated item views in a
 * swipe-to-refresh scroll view, with a banner placeholder appended after the items. onCreateView
 * wires the views, the settings and the Firebase handles, then starts a load. Swipe refresh and
 * the filter dialog call refresh(true), which fetches Remote Config, copies its values into static
 * AppConfig fields and then reloads through refresh(false). The loadingMaps flag keeps a second
 * query from starting while one is outstanding. An auth listener, registered in onStart and
 * removed in onStop, tracks sign-in, loads the user's profile into UserSession and tags analytics
 * and crash reports.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MapListFragment2 extends androidx.fragment.app.Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so initFirebase, dialogs, toasts, banner
     * inflation and intents can rely on it there.
     */
    private Activity activity;
    /**
     * initViews looks up every child view from this root, so it must be assigned before initViews
     * runs.
     */
    private View rootView;
    /**
     * While non-null, the banner layout counts as added since the last removeAdSpace, and
     * addAdSpace will not inflate it again.
     */
    private View bannerSpace;
    private LinearLayout mapsList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Its load-more callback is set to a no-op in initViews.
     */
    private DynamicLoadingScrollView scrollView;

    /**
     * Kept in the same order as the item views appended to mapsList, and cleared together with
     * them in refresh.
     */
    private ArrayList<MapInfo> mapItems;

    /**
     * Default sort state (level 1, not enabled), used only when AppConfig.sortState has not been
     * set yet.
     */
    private StateHolder filterSettings;

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private com.google.firebase.firestore.FirebaseFirestore firestore;
    /**
     * Reassigned on every auth change; initUser dereferences it and is only called while it is
     * non-null.
     */
    private com.google.firebase.auth.FirebaseUser user;
    private com.google.firebase.storage.FirebaseStorage storage;
    /**
     * Assigned only in fetchRemoteConfig, so it stays null until the first refresh(true).
     */
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;

    /**
     * Set before the query is sent and cleared in its completion callback on success and failure
     * alike; refresh and loadMaps both check it, so a refresh during a load neither clears the
     * list nor sends a second query.
     */
    private boolean loadingMaps = false;

    /**
     * weekEnd is always exactly one week after weekStart; both are recomputed by refreshWeekTimes.
     */
    private long weekStart = 0; // in millis
    private long weekEnd = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.map_list, container, false);

        // Order matters: refresh uses the views from initViews, the load callback adds to
        // mapItems from initSettings, and loadMaps needs the firestore handle from initFirebase.
        initViews();

        initSettings();

        initFirebase();

        // Does nothing unless the storage permission flag is already set.
        createDirectories();

        // The first load runs without a Remote Config fetch, so it uses whatever AppConfig values
        // are current at that moment.
        refresh(false);

        // onStart() passes authListener to auth without a null check, so it has to be assigned here
        // first; onStop() does check for null.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

                // Replaces the stored instance with the one that fired the callback.
                auth = firebaseAuth;
                user = firebaseAuth.getCurrentUser();

                AppLog.log("onAuthStateChanged() called; ");

                // initUser is only reached with a signed-in user, because it reads the
                // email-verified flag and the uid.
                if (user != null) {
                    UserSession.setLoggedIn(true);
                    initUser();
                } else {
                    UserSession.setLoggedIn(false);
                }

            }
        };

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log("onAttach() called");
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Other menu items fall through untouched, and the result of super is returned in every
        // case.
        if (itemId == R.id.mainFilter) {
            showFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshWeekTimes() {

        // The time comes from TrueTime's network-synced clock rather than the device clock, so
        // week boundaries do not move if the user changes the phone's time.
        long nowTime = com.instacart.library.truetime.TrueTime.now().getTime();

        // 259200000 is three days. At nowTime 0, the epoch, which was a
        // Thursday, the modulo gives 259200000, so weekStart is -259200000, three days earlier.
        weekStart = nowTime - (nowTime + 259200000L) % android.text.format.DateUtils.WEEK_IN_MILLIS; // start of the current week, Monday 00:00 UTC

        // Example: with weekStart at Monday 00:00 UTC, weekEnd is the next Monday 00:00 UTC, one
        // WEEK_IN_MILLIS later.
        weekEnd = weekStart + android.text.format.DateUtils.WEEK_IN_MILLIS;

        // SimpleDateFormat uses the default time zone, so the logged dates are local times while
        // the boundaries themselves are UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String dateStart = sdf.format(weekStart);
        String dateEnd = sdf.format(weekEnd);
        String dateNow = sdf.format(nowTime);
        AppLog.log("refreshWeekTimes() called; dateStart: " + dateStart + " (" + weekStart + ")" + "; dateEnd: " + dateEnd + " (" + weekEnd + ")" + "; now: " + dateNow + " (" + nowTime + "); weekStart <= now: " + (weekStart <= nowTime) + "; weekEnd >= now: " + (weekEnd >= nowTime));
    }

    private void refresh(boolean afterRemoteConfig) {
        AppLog.log("refresh() called; callRemoteConfigRefresh: " + afterRemoteConfig);

        // The spinner is turned off only in the loadMaps completion callback, so a refresh that
        // finds a load in progress leaves it spinning until that load ends.
        refreshLayout.setRefreshing(true);

        // Week boundaries are recomputed on every refresh, so a list left open across Monday
        // midnight gets new boundaries.
        refreshWeekTimes();

        // With afterRemoteConfig true, the list is not cleared here; the fetch callback calls
        // refresh(false) when it finishes, and that clears and reloads it.
        if (afterRemoteConfig) {
            fetchRemoteConfig();
        } else {
            // When a load is already running, the request is dropped: nothing is cleared, and the
            // pending load's results are what appear.
            if (!loadingMaps) {
                mapsList.removeAllViews();
                mapItems.clear();
                loadMaps();
            }
        }
    }

    private void loadMaps() {

        AppLog.log("loadMaps() called;");

        if (!loadingMaps) {
            // The banner view is cleared before the items are appended, and addAdSpace inflates
            // again only while bannerSpace is null.
            removeAdSpace();
            loadingMaps = true;

            // Ties in score are ordered by newest time first, and at most AppConfig.weekTopLimit
            // documents are returned. Firestore needs a composite index to order by two fields.
            firestore.collection("verified-maps")
                    .orderBy("score", Query.Direction.DESCENDING)
                    .orderBy("time", Query.Direction.DESCENDING)
                    .limit(AppConfig.weekTopLimit)
                    .get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // Incremented before parsing, so a document that fails to parse
                                // still uses up its rank; if the second document throws, the third
                                // is shown as 3, and the numbers match the query order.
                                int position = 0;

                                AppLog.log("week top loaded; count: " + task.getResult().size());

                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    position++;
                                    // Each document is parsed in its own try block, so one
                                    // malformed document is logged and skipped without stopping
                                    // the rest.
                                    try {
                                        MapInfo map = MapInfo.fromMap(document.getData());
                                        // Called before the map is stored or displayed, so
                                        // setupMapItem and the click handler see the map after
                                        // this call.
                                        map.loadRatingThresholds();

                                        mapItems.add(map);
                                        addMapItem(map, mapsList, document, position);
                                    } catch (Exception e) {
                                        AppLog.logException(e);
                                    }
                                }

                                // The banner is only added after a successful load, and goes after
                                // the last map item.
                                addAdSpace();
                            } else {
                                AppLog.log("loading week top failed");
                                AppLog.logException(task.getException());
                            }
                            // Reset in both branches, so a failed query does not block later
                            // refreshes.
                            loadingMaps = false;
                            refreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    private void addAdSpace() {
        AppLog.log("addAdSpace() called");
        try {
            AppLog.log("adding...");
            if (bannerSpace == null) {
                AppLog.log("now adding...");
                // Inflating with mapsList as the parent attaches the banner layout as the last
                // child of mapsList.
                bannerSpace = activity.getLayoutInflater().inflate(R.layout.banner_space, mapsList);
                AppLog.log("added");
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void removeAdSpace() {
        // Any exception from the removal is logged and not rethrown, so loadMaps continues either
        // way.
        try {
            mapsList.removeView(bannerSpace);
            bannerSpace = null;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Examples: 999 gives "999"; 1000 gives "1.0K" (Math.round returns a long, and the double cast
     * keeps ".0"); 1234 gives 12.34 rounded to 12, so "1.2K"; 1500000 gives 150/100, so "1.5M";
     * 999950 rounds to "1000.0K".
     */
    private String formatCount(long downloads) {
        if (downloads >= 1000000L) {
            double base = downloads;
            return (double) Math.round(base / 1000000 * 100) / 100 + "M";
        } else if (downloads >= 1000L) {
            double base = downloads;
            return (double) Math.round(base / 1000 * 10) / 10 + "K";
        } else {
            return "" + downloads;
        }
    }

    private void showFilterDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.main_filter_settings_title));
        // Inflated without a parent because the dialog takes ownership of the view through
        // setView.
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.filter, null);
        builder.setView(dialogLayout);

        Switch invertSwitch = dialogLayout.findViewById(R.id.filterInvertSwitch);
        Spinner sortTypeSpinner = dialogLayout.findViewById(R.id.filterSortTypeSpinner);

        int sortMode = AppConfig.sortState.getLevel();
        boolean invert = AppConfig.sortState.isEnabled();

        // For sort mode 0 the switch shows the inverse of the stored flag, and the OK handler
        // inverts it back, so the round trip is consistent; example: mode 0 with enabled false
        // shows the switch checked.
        invertSwitch.setChecked(sortMode == 0 ? !invert : invert);
        sortTypeSpinner.setSelection(sortMode);

        // The positive button is added to the built dialog rather than to the builder, and the
        // click handler reads the spinner and switch captured above.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                StateHolder sort = new StateHolder();
                int selSortMode = sortTypeSpinner.getSelectedItemPosition();
                boolean inv = invertSwitch.isChecked();
                // Same inversion as when the switch was filled: for mode 0 a checked switch stores
                // enabled false.
                sort.setState(selSortMode, selSortMode == 0 ? !inv : inv);

                // A new StateHolder object replaces the global one instead of being edited in
                // place.
                AppConfig.sortState = sort;
                // Changing the sort starts a Remote Config fetch before the list reloads, just as
                // a swipe does.
                refresh(true);
            }
        });
        dialog.show();
    }

    private void addMapItem(MapInfo map, LinearLayout mapsList, com.google.firebase.firestore.DocumentSnapshot document, int position) {
        AppLog.log("addMapItem() called; map null: " + (map == null));

        if (map != null) {

            // Inflated without a parent; mapsList.addView below attaches it after setup, so the
            // fade-in starts on a fully filled item.
            LinearLayout mapItem = (LinearLayout) getLayoutInflater().inflate(R.layout.weektop_map_item, null);

            setupMapItem(mapItem, map, document, position);

            mapsList.addView(mapItem);
        }
    }

    private void initViews() {

        mapsList = rootView.findViewById(R.id.mapsListLinearLayout);

        scrollView = rootView.findViewById(R.id.listScrollView);

        scrollView.setOnLoadMapsListener(new LoadMapsListener() {
            @Override
            public void onLoadMaps() {
                // the week top is not paged, nothing more to load
            }
        });

        refreshLayout = rootView.findViewById(R.id.mapsSwipeRefreshLayout);

        setupRefreshListener();

    }

    private void initSettings() {

        mapItems = new ArrayList<>();

        filterSettings = new StateHolder();
        filterSettings.setState(1, false);

        if (AppConfig.sortState == null) {
            AppConfig.sortState = filterSettings;
        }

        refreshWeekTimes();
    }

    private void initFirebase() {
        firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        storage = com.google.firebase.storage.FirebaseStorage.getInstance();

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    private void setupMapItem(final LinearLayout mapItem, final MapInfo map, final com.google.firebase.firestore.DocumentSnapshot document, int position) {
        AppLog.log("setupMapItem() called; mapId: " + map.getMapId() + "; mapName:" + map.getName() + "; started loading map icon ");

        int likePercent = map.getLikePercent();

        int quality = map.getRatingTier();

        // The layout's first child must be a LinearLayout; it takes the click handler, the quality
        // background and the fade-in.
        LinearLayout cont = (LinearLayout) mapItem.getChildAt(0);

        TextView mapName = mapItem.findViewById(R.id.mapNameTextView);
        TextView mapShortDesc = mapItem.findViewById(R.id.mapShortDescTextView);
        TextView mapRating = mapItem.findViewById(R.id.mapRatingTextView);
        TextView mapDownloads = mapItem.findViewById(R.id.mapDownloadsTextView);
        TextView mapWeekTop = mapItem.findViewById(R.id.mapWeekTopNumberTextView);
        ImageView mapFakeIcon = mapItem.findViewById(R.id.fakeMapIconImageView);
        ImageView mapIcon = mapItem.findViewById(R.id.mapIconImageView);

        cont.setClickable(true);
        cont.setFocusable(true);

        // Each item starts fully transparent and fades in when added.
        cont.setAlpha(0f);
        cont.animate().alpha(1f).start();

        cont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppLog.log("onClick() called; mapName: " + map.getName() + "; mapId: " + map.getMapId());

                Bundle toSend = new Bundle();
                toSend.putString("map_name", map.getName());
                toSend.putString("map_id", map.getMapId());
                toSend.putInt("map_rating", map.getLikePercent());
                toSend.putInt("map_quality", map.getRatingTier());
                toSend.putLong("map_downloads", map.getDownloads());
                // Logged before the activity starts, with the same rating and tier values the item
                // displays.
                analytics.logEvent("week_top_click", toSend);

                Intent mapIntent = new Intent(activity, MapActivity.class);
                // The selected map and its document are handed to MapActivity through AppConfig, not
                // Intent extras, so they have to be set before the activity starts.
                AppConfig.openedMap = map;
                AppConfig.openedMapDoc = document;
                startActivity(mapIntent);
            }

        });

        // Tier values other than 1, 2 and 3 leave the layout's own background in place.
        switch (quality) {
            case 1:
                cont.setBackgroundResource(R.drawable.map_basic);
                break;
            case 2:
                cont.setBackgroundResource(R.drawable.map_professional);
                break;
            case 3:
                cont.setBackgroundResource(R.drawable.map_legendary);
                break;
        }

        if (!map.isDevStar()) {
            // INVISIBLE, not GONE, so the label keeps its space and the rows stay aligned.
            mapItem.findViewById(R.id.mapDevLabelView).setVisibility(View.INVISIBLE);
        }

        mapName.setText(map.getName());
        mapShortDesc.setText(map.getShortDescription());
        mapRating.setText(String.format(getString(R.string.main_map_item_rating), likePercent));
        // The rank shown is the 1-based position from the loadMaps loop.
        mapWeekTop.setText("" + position);
        mapDownloads.setText(String.format(getString(R.string.main_map_downloads), formatCount(map.getDownloads())));

        // The icon is loaded through MapIconCache into the item's icon view.
        MapIconCache.loadIcon(map, mapIcon);

    }

    /**
     * A pull-to-refresh goes through refresh(true), so each swipe fetches Remote Config before the
     * maps reload.
     */
    void setupRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
    }

    /**
     * Loads user data from server, checks sign in
     */
    void initUser() {
        AppLog.log("initUser() called");
        // When user.isEmailVerified() is false, no user data is loaded and VerifyActivity is started instead.
        if (user.isEmailVerified()) {
            // The profile is read from the users document whose id is the signed-in user's uid.
            firestore.collection("users")
                    .document(user.getUid())
                    .get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        com.google.firebase.firestore.DocumentSnapshot document = task.getResult();

                        AppLog.log("user data loaded; document null: " + (document == null));

                        // A successful read can still return no document; in that case UserSession
                        // and the analytics and crash keys are left untouched.
                        if (document != null) {
                            // UserSession is filled before the crash and analytics keys are set,
                            // because both read their values back from it.
                            UserSession.fromMap(document.getData());
                            UserSession.loadUser(user);

                            setCrashlyticsKeys();
                            setAnalyticsUserProperties();
                        }

                    } else {
                        // A failed read shows a generic error toast and is logged; UserSession
                        // keeps its earlier values.
                        Toast.makeText(activity, MapListFragment2.this.getString(R.string.error), Toast.LENGTH_LONG).show();
                        AppLog.log("loading user data failed");
                        AppLog.logException(task.getException());
                    }
                }
            });
        } else {
            Intent verifyIntent = new Intent(activity, VerifyActivity.class);
            startActivity(verifyIntent);
        }
    }

    private void setAnalyticsUserProperties() {
        // Values are read from UserSession and AppConfig, so these properties reflect the profile
        // just loaded.
        analytics.setUserProperty("email", UserSession.getEmail());
        analytics.setUserProperty("uid", UserSession.getUid());
        analytics.setUserProperty("theme", AppConfig.getThemeName());
        analytics.setUserProperty("status", AppConfig.getRankName(UserSession.getStatus()));
    }

    private void setCrashlyticsKeys() {
        // The uid is set both as the Crashlytics user identifier and as a custom key, together
        // with the email, nickname and status.
        com.crashlytics.android.Crashlytics.setUserIdentifier(UserSession.getUid());
        com.crashlytics.android.Crashlytics.setString("uid", UserSession.getUid());
        com.crashlytics.android.Crashlytics.setString("email", UserSession.getEmail());
        com.crashlytics.android.Crashlytics.setString("nickname", UserSession.getNickname());
        com.crashlytics.android.Crashlytics.setLong("status", UserSession.getStatus());
    }

    void createDirectories() {
        // mkdirs also creates missing parent folders, and its boolean result is ignored, so
        // existing folders are not treated as an error.
        if (AppConfig.storagePermissionGranted) {
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/").mkdirs();
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/Icons/.cache/").mkdirs();
        }
    }

    void fetchRemoteConfig() {

        AppLog.log("initRemoteConfigAndRefresh() called;");

        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings settings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();

        remoteConfig.setConfigSettings(settings);

        // No caching when remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() is true; otherwise fetched values are reused
        // for 3600 seconds.
        long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600L; // 1 hour

        // Defaults are set before the fetch, so getString and getLong return the bundled defaults
        // for any key the server does not supply.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.log("Fetch Succeeded");
                            // The fetched values are activated before any of them are read, so the
                            // reads below see the new values.
                            remoteConfig.activateFetched();

                            AppConfig.mapFileExtension = remoteConfig.getString("file_map_extension");
                            // Each getLong result is cast to int, so a server value outside the
                            // int range would be truncated.
                            AppConfig.qualityMinimumVotes = (int) remoteConfig.getLong("quality_minimum");

                            AppConfig.mapQualityBasic = (int) remoteConfig.getLong("map_quality_basic");
                            AppConfig.mapQualityProfessional = (int) remoteConfig.getLong("map_quality_professional");
                            AppConfig.mapQualityLegendary = (int) remoteConfig.getLong("map_quality_legendary");

                            AppConfig.statusNormal = (int) remoteConfig.getLong("donation_links_default");
                            AppConfig.statusMapper = (int) remoteConfig.getLong("donation_links_plus");
                            AppConfig.statusPro = (int) remoteConfig.getLong("donation_links_pro");
                            AppConfig.statusSpecial = (int) remoteConfig.getLong("donation_links_special");

                            AppConfig.thumbSizeSmall = (int) remoteConfig.getLong("donation_comment_length_default");
                            AppConfig.thumbSizeMedium = (int) remoteConfig.getLong("donation_comment_length_plus");
                            AppConfig.thumbSizeLarge = (int) remoteConfig.getLong("donation_comment_length_pro");
                            AppConfig.imageMaxSide = (int) remoteConfig.getLong("donation_comment_length_special");
                        } else {
                            // On failure the AppConfig fields keep their earlier values.
                            AppLog.log("Fetch Failed");
                        }
                        // Runs after success and after failure alike, so the list always reloads
                        // and the spinner is eventually cleared by loadMaps.
                        refresh(false);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls the listener with the current state right after registration, so initUser
        // runs on every start while a user is signed in.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed in onStop so it does not keep firing, and starting
        // VerifyActivity, while the fragment is stopped.
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

}
