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
import com.google.firebase.firestore.aa;
import com.google.firebase.firestore.v;
import com.google.firebase.firestore.z;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Fragment that lists the top maps from the "verified-maps" collection, ranked by score, with
 * pull-to-refresh and a sort/invert filter dialog.
 */
public class MapListFragment2 extends androidx.fragment.app.d {

    private Activity activity;
    private View rootView;
    private View bannerSpace;
    private LinearLayout mapsList;
    private SwipeRefreshLayout refreshLayout;
    private DynamicLoadingScrollView scrollView;

    private ArrayList<MapData> mapItems;

    private FilterSettings filterSettings;

    private FirebaseAuth auth;
    private FirebaseAuth.a_2 authListener;
    private com.google.firebase.firestore.m firestore;
    private com.google.firebase.auth.r user;
    private com.google.firebase.storage.d storage;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    private FirebaseAnalytics analytics;

    /**
     * True from the moment a map query is sent until its callback runs, whether it succeeds or
     * fails; it keeps two loads from clearing the list or appending to it at the same time.
     */
    private boolean loadingMaps = false;

    /**
     * Recomputed on every refresh, both in milliseconds; weekEnd is exactly seven days after
     * weekStart.
     */
    private long weekStart = 0; // in millis
    private long weekEnd = 0;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.map_list, container, false);

        // Order matters: refresh4 uses the views from initViews, the load callback adds to
        // mapItems from initSettings, and loadMaps2 needs the firestore handle from initFirebase.
        initViews();

        initSettings();

        initFirebase();

        createDirectories();

        // The first load skips the remote config fetch; only pull-to-refresh and the filter dialog
        // fetch the config before reloading.
        refresh4(false);

        // f() passes authListener to auth without a null check, so it has to be assigned here
        // first; g() does check for null.
        authListener = new FirebaseAuth.a_2() {
            @Override
            public void a(FirebaseAuth firebaseAuth) {

                auth = firebaseAuth;
                user = firebaseAuth.a();

                Logger.log("onAuthStateChanged() called; ");

                if (user != null) {
                    UserData.setSignedIn(true);
                    initUser2();
                } else {
                    UserData.setSignedIn(false);
                }

            }
        };

        return rootView;
    }

    @Override
    public void a(Activity activity) {
        Logger.log("onAttach() called");
        super.a(activity);

        this.activity = activity;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public boolean a(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.mainFilter) {
            showFilterDialog();
        }

        return super.a(item);
    }

    private void refreshWeekTimes2() {

        // The time comes from the TrueTime library, not from the device clock.
        long nowTime = com.instacart.library.truetime.g.a().getTime();

        // 259200000 is three days and 604800000 is seven. At nowTime 0, the epoch, which was a
        // Thursday, the modulo gives 259200000, so weekStart is -259200000, three days earlier.
        weekStart = nowTime - (nowTime + 259200000L) % 604800000L; // start of the current week, Monday 00:00 UTC

        weekEnd = weekStart + 604800000L; // week duration

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String dateStart = sdf.format(weekStart);
        String dateEnd = sdf.format(weekEnd);
        String dateNow = sdf.format(nowTime);
        Logger.log("refreshWeekTimes() called; dateStart: " + dateStart + " (" + weekStart + ")" + "; dateEnd: " + dateEnd + " (" + weekEnd + ")" + "; now: " + dateNow + " (" + nowTime + "); weekStart <= now: " + (weekStart <= nowTime) + "; weekEnd >= now: " + (weekEnd >= nowTime));
    }

    private void refresh4(boolean afterRemoteConfig) {
        Logger.log("refresh() called; callRemoteConfigRefresh: " + afterRemoteConfig);

        // The spinner is switched off only in the load callback; if a load is already running,
        // that load's callback switches it off.
        refreshLayout.setRefreshing(true);

        refreshWeekTimes2();

        // With afterRemoteConfig true, the list is not cleared here; the fetch callback calls
        // refresh4(false) when it finishes, and that clears and reloads it.
        if (afterRemoteConfig) {
            fetchRemoteConfig();
        } else {
            if (!loadingMaps) {
                mapsList.removeAllViews();
                loadMaps2();
            }
        }
    }

    private void loadMaps2() {

        Logger.log("loadMaps() called;");

        if (!loadingMaps) {
            // The banner view is cleared before the items are appended, and addAdSpace2 inflates
            // again only while bannerSpace is null.
            removeAdSpace();
            loadingMaps = true;

            // Ties in score are ordered by newest time first, and at most Globals.mapsLimit
            // documents are returned. Firestore needs a composite index to order by two fields.
            firestore.a("verified-maps")
                    .a("score", v.a_2.DESCENDING)
                    .a("time", v.a_2.DESCENDING)
                    .a(Globals.mapsLimit)
                    .b()
                    .a(new com.google.android.gms.f.e<aa>() {
                        @Override
                        public void a(com.google.android.gms.f.k<aa> task) {
                            if (task.b()) {
                                int position = 0;

                                Logger.log("week top loaded; count: " + task.d().b());

                                for (z document : task.d()) {
                                    // The rank is incremented before parsing, so a document that
                                    // fails to parse still uses up its number. Ranks start at 1.
                                    position++;
                                    try {
                                        MapData map = MapData.fromData(document.e());
                                        map.prepare();

                                        mapItems.add(map);
                                        addMapItem4(map, mapsList, document, position);
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }

                                addAdSpace2();
                            } else {
                                Logger.log("loading week top failed");
                                Logger.logException(task.e());
                            }
                            // Reset on both success and failure, or no later refresh could start a
                            // load.
                            loadingMaps = false;
                            refreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    private void addAdSpace2() {
        Logger.log("addAdSpace() called");
        try {
            Logger.log("adding...");
            if (bannerSpace == null) {
                Logger.log("now adding...");
                bannerSpace = activity.getLayoutInflater().inflate(R.layout.banner_space, mapsList);
                Logger.log("added");
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void removeAdSpace() {
        try {
            mapsList.removeView(bannerSpace);
            bannerSpace = null;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Examples: 1234567 gives "1.23M", 1500 gives "1.5K", 2000 gives "2.0K", 999 gives "999".
     * 999999 rounds to "1000.0K" because it is still below one million. Negative counts are
     * printed unchanged.
     */
    private String formatCount(long downloads) {
        if (downloads >= 1000000L) {
            double base = (double) downloads;
            return (double) Math.round(base / 1000000 * (double) 100) / 100 + "M";
        } else if (downloads >= 1000L) {
            double base = (double) downloads;
            return (double) Math.round(base / 1000 * (double) 10) / 10 + "K";
        } else {
            return "" + downloads;
        }
    }

    private void showFilterDialog() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(activity);
        builder.a(a(R.string.main_filter_settings_title));
        LinearLayout dialogLayout = (LinearLayout) z().inflate(R.layout.filter, null);
        builder.b(dialogLayout);

        Switch invertSwitch = dialogLayout.findViewById(R.id.filterInvertSwitch);
        Spinner sortTypeSpinner = dialogLayout.findViewById(R.id.filterSortTypeSpinner);

        int sortMode = Globals.currentFilter.getSortType();
        boolean invert = Globals.currentFilter.isInverted();

        // For sort type 0 the switch shows the opposite of the stored invert flag. The OK handler
        // converts it back the same way, so an unchanged dialog saves the same filter.
        invertSwitch.setChecked(sortMode == 0 ? !invert : invert);
        // The spinner position is the sort type index.
        sortTypeSpinner.setSelection(sortMode);

        androidx.appcompat.app.b_2 dialog = builder.b();
        dialog.a(DialogInterface.BUTTON_POSITIVE, a(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                FilterSettings sort = new FilterSettings();
                int selSortMode = sortTypeSpinner.getSelectedItemPosition();
                boolean inv = invertSwitch.isChecked();
                sort.set(selSortMode, selSortMode == 0 ? !inv : inv);

                // A new FilterSettings object replaces the global one instead of being edited in
                // place.
                Globals.currentFilter = sort;
                refresh4(true);
            }
        });
        dialog.show();
    }

    private void addMapItem4(MapData map, LinearLayout mapsList, com.google.firebase.firestore.h document, int position) {
        Logger.log("addMapItem() called; map null: " + (map == null));

        if (map != null) {

            // Inflating with a null parent means the layout_ attributes on the item's root are
            // ignored.
            LinearLayout mapItem = (LinearLayout) z().inflate(R.layout.weektop_map_item, null);

            setupMapItem2(mapItem, map, document, position);

            mapsList.addView(mapItem);
        }
    }

    private void initViews() {

        mapsList = rootView.findViewById(R.id.mapsListLinearLayout);

        scrollView = rootView.findViewById(R.id.listScrollView);

        scrollView.setOnLoadMapsListener(new OnLoadMapsListener() {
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

        filterSettings = new FilterSettings();
        // Default filter is sort type 1, not inverted. It is used only if no filter has been set
        // yet, so a filter chosen earlier survives when this fragment is created again.
        filterSettings.set(1, false);

        if (Globals.currentFilter == null) {
            Globals.currentFilter = filterSettings;
        }

        refreshWeekTimes2();
    }

    private void initFirebase() {
        firestore = com.google.firebase.firestore.m.a();

        auth = FirebaseAuth.getInstance();
        user = auth.a();

        storage = com.google.firebase.storage.d.a();

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    private void setupMapItem2(final LinearLayout mapItem, final MapData map, final com.google.firebase.firestore.h document, int position) {
        Logger.log("setupMapItem() called; mapId: " + map.getId() + "; mapName:" + map.getName() + "; started loading map icon ");

        int score = map.getRating();

        int quality = map.getQuality();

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

        // Each item fades in from fully transparent.
        cont.setAlpha(0f);
        cont.animate().alpha(1f).start();

        cont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Logger.log("onClick() called; mapName: " + map.getName() + "; mapId: " + map.getId());

                Bundle toSend = new Bundle();
                toSend.putString("map_name", map.getName());
                toSend.putString("map_id", map.getId());
                toSend.putInt("map_rating", map.getRating());
                toSend.putInt("map_quality", map.getQuality());
                toSend.putLong("map_downloads", map.getDownloads());
                analytics.a("week_top_click", toSend);

                Intent mapIntent = new Intent(activity, MapActivity.class);
                // The selected map and its document are handed to MapActivity through Globals, not
                // Intent extras, so they have to be set before the activity starts.
                Globals.selectedMap = map;
                Globals.selectedMapDocument = document;
                a(mapIntent);
            }

        });

        // Quality values other than 1 to 3 keep the layout's default background.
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

        if (!map.isDev()) {
            // INVISIBLE, not GONE, so the label's space stays in the row.
            mapItem.findViewById(R.id.mapDevLabelView).setVisibility(View.INVISIBLE);
        }

        mapName.setText(map.getName());
        mapShortDesc.setText(map.getShortDescription());
        mapRating.setText(String.format(a(R.string.main_map_item_rating), score));
        mapWeekTop.setText("" + position);
        mapDownloads.setText(String.format(a(R.string.main_map_downloads), formatCount(map.getDownloads())));

        MapIconCache.loadIcon(map, mapIcon);

    }

    void setupRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
            @Override
            public void a() {
                refresh4(true);
            }
        });
    }

    /**
     * Loads user data from server, checks sign in
     */
    void initUser2() {
        Logger.log("initUser() called");
        // When user.q() is false, no user data is loaded and VerifyActivity is started instead.
        if (user.q()) {
            firestore.a("users")
                    .a(user.a())
                    .d().a(new com.google.android.gms.f.e<com.google.firebase.firestore.h>() {
                @Override
                public void a(com.google.android.gms.f.k<com.google.firebase.firestore.h> task) {
                    if (task.b()) {
                        com.google.firebase.firestore.h document = task.d();

                        Logger.log("user data loaded; document null: " + (document == null));

                        // A successful read can still return no document; in that case UserData
                        // and the analytics and crash keys are left untouched.
                        if (document != null) {
                            UserData.setData(document.e());
                            UserData.setFirebaseUser(user);

                            setCrashlyticsKeys();
                            setAnalyticsUserProperties();
                        }

                    } else {
                        // The qualified call is needed because inside this anonymous class the
                        // name a refers to its own callback method, which hides the fragment's
                        // a(int).
                        Toast.makeText(activity, MapListFragment2.this.a(R.string.error), Toast.LENGTH_LONG).show();
                        Logger.log("loading user data failed");
                        Logger.logException(task.e());
                    }
                }
            });
        } else {
            Intent intSignIn = new Intent(activity, VerifyActivity.class);
            a(intSignIn);
        }
    }

    private void setAnalyticsUserProperties() {
        analytics.a("email", UserData.getEmail());
        analytics.a("uid", UserData.getUid());
        analytics.a("theme", Globals.getThemeName());
        analytics.a("status", Globals.getStatusName(UserData.getStatus()));
    }

    private void setCrashlyticsKeys() {
        com.crashlytics.android.a_2.a(UserData.getUid());
        com.crashlytics.android.a_2.a("uid", UserData.getUid());
        com.crashlytics.android.a_2.a("email", UserData.getEmail());
        com.crashlytics.android.a_2.a("nickname", UserData.getNickname());
        com.crashlytics.android.a_2.a("status", UserData.getStatus());
    }

    void createDirectories() {
        // Directories are created only when the permission flag is set. mkdirs also creates the
        // missing parent folders, and its result is ignored.
        if (Globals.hasStoragePermission) {
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/").mkdirs();
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/Icons/.cache/").mkdirs();
        }
    }

    void fetchRemoteConfig() {

        Logger.log("initRemoteConfigAndRefresh() called;");

        remoteConfig = com.google.firebase.remoteconfig.a_2.a();

        com.google.firebase.remoteconfig.j settings = new com.google.firebase.remoteconfig.j.a_2().a(false).a();

        remoteConfig.a(settings);

        // No caching when remoteConfig.c().a().a() is true; otherwise fetched values are reused
        // for 3600 seconds.
        long cacheExpiration = remoteConfig.c().a().a() ? 0 : 3600L; // 1 hour

        // Defaults are registered before the fetch so that keys have values even when the fetch
        // fails.
        remoteConfig.a(R.xml.remote_config_defaults);

        remoteConfig.a(cacheExpiration)
                .a(n(), new com.google.android.gms.f.e<Void>() {
                    @Override
                    public void a(com.google.android.gms.f.k<Void> task) {
                        if (task.b()) {
                            Logger.log("Fetch Succeeded");
                            remoteConfig.b();

                            Globals.mapFileExtension = remoteConfig.a("file_map_extension");
                            // The casts narrow long config values to int, so values outside the
                            // int range wrap around.
                            Globals.qualityMinimum = (int) remoteConfig.b("quality_minimum");

                            Globals.mapQualityBasic = (int) remoteConfig.b("map_quality_basic");
                            Globals.mapQualityProfessional = (int) remoteConfig.b("map_quality_professional");
                            Globals.mapQualityLegendary = (int) remoteConfig.b("map_quality_legendary");

                            Globals.donationLinksDefault = (int) remoteConfig.b("donation_links_default");
                            Globals.donationLinksPlus = (int) remoteConfig.b("donation_links_plus");
                            Globals.donationLinksPro = (int) remoteConfig.b("donation_links_pro");
                            Globals.donationLinksSpecial = (int) remoteConfig.b("donation_links_special");

                            Globals.donationCommentLengthDefault = (int) remoteConfig.b("donation_comment_length_default");
                            Globals.donationCommentLengthPlus = (int) remoteConfig.b("donation_comment_length_plus");
                            Globals.donationCommentLengthPro = (int) remoteConfig.b("donation_comment_length_pro");
                            Globals.donationCommentLengthSpecial = (int) remoteConfig.b("donation_comment_length_special");
                        } else {
                            // On failure the Globals keep their earlier values.
                            Logger.log("Fetch Failed");
                        }
                        // Runs on both success and failure, so the list reloads and the spinner is
                        // cleared either way.
                        refresh4(false);
                    }
                });
    }

    @Override
    public void f() {
        super.f();
        auth.a(authListener);
    }

    @Override
    public void g() {
        super.g();
        if (authListener != null) {
            auth.b(authListener);
        }
    }

}
