/*
 * Shows a scrolling list of map cards read from the Firestore "verified-maps" collection, paging
 * more in as the user scrolls. Startup binds the views, sets a default sort, prepares storage
 * folders and fetches remote config; that fetch's completion calls refreshMaps(false), which
 * clears and reloads the list. loadMaps picks its query from the shared AppConfig.sortState:
 * levels 0 to 3 order "verified-maps" by a field, while level 4 reads ids ordered by rating from
 * "maps-infos" and fetches each map by id through loadMapsList. The fields loadingMaps,
 * lastDocument and lastRatingDocument carry paging state between these asynchronous calls, and
 * search switches paging to a name-prefix query. Tapping a card stores its map in AppConfig and
 * opens MapActivity.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Depends on the fragment lifecycle running onAttach before onCreateView, because initFirebase and
 * the card views use the activity stored there.
 */
public class MapListFragment extends androidx.fragment.app.Fragment {

    // View variables
    private SwipeRefreshLayout refreshLayout;
    /**
     * Receives the map cards and the single banner space. A reload or a search clears it.
     */
    private LinearLayout mapsLayout;
    /**
     * Its listener asks for the next page through loadMaps(false) as the user scrolls.
     */
    private DynamicLoadingScrollView scrollView;

    private View rootView;
    /**
     * Null while no banner space is in mapsLayout. addAdSpace adds one only when this is null and
     * removeAdSpace sets it back to null, so at most one is shown.
     */
    private View bannerSpace;
    /**
     * True while a page query is in flight. loadMaps returns early and refreshMaps skips its
     * reload while it is set, and each completion path clears it.
     */
    private boolean loadingMaps = false;
    private boolean pendingRequest = false;
    /**
     * While true, scroll paging goes to loadNextSearchPage instead of the sorted list.
     */
    private boolean searchActive = false;
    /**
     * The prefix whose upper bound loadNextSearchPage reuses.
     */
    private String searchName;

    // Firebase variables
    private com.google.firebase.firestore.FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private com.google.firebase.storage.FirebaseStorage storage;
    private com.crashlytics.android.Crashlytics crashlytics;
    private FirebaseAnalytics analytics;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    // User variables
    private com.google.firebase.auth.FirebaseUser user;

    // Information variables
    private ArrayList<MapInfo> mapItems;
    /**
     * Cursor for startAfter: the document of the last card added in sorted or search mode.
     */
    private com.google.firebase.firestore.DocumentSnapshot lastDocument;
    /**
     * Cursor into "maps-infos" for the next page of the rating sort.
     */
    private com.google.firebase.firestore.DocumentSnapshot lastRatingDocument;
    /**
     * Default sort of level 1 with isEnabled false, which loadMaps reads as "time" in descending
     * order. It is copied into AppConfig.sortState only when that is still null.
     */
    private StateHolder filterState;

    /**
     * Set in onAttach and used as the context for toasts, intents, dialogs and analytics.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.map_list, container, false);

        // Order matters: the views, mapItems and firestore must exist before fetchRemoteConfig's
        // completion calls refreshMaps, which uses all three.
        bindViews();
        initSettings();
        initFirebase();
        createDirectories();
        fetchRemoteConfig();
        updateNoMediaFile();

        // Built here but registered in onStart and removed in onStop. A signed-in user marks the
        // session and loads the profile, while a signed-out state changes nothing here.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // Keeps the auth field on the instance that delivered the event.
                auth = firebaseAuth;
                user = firebaseAuth.getCurrentUser();

                AppLog.log("onAuthStateChanged() called; ");
                if (user != null) {
                    UserSession.setLoggedIn(true);
                    initUser();
                }
            }
        };

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log("onAttach() called");
        super.onAttach(activity);
        // Stored for later callbacks, which may run when getActivity is not at hand.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here. Every item is still passed to the superclass.
        if (item.getItemId() == R.id.mainFilter) {
            showFilterDialog();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does not reload directly. The reload happens in fetchRemoteConfig's completion, which calls
     * refreshMaps(false), so the spinner set here stays on until that page arrives.
     */
    public void refresh() {
        AppLog.log("refresh() called");
        refreshLayout.setRefreshing(true);
        fetchRemoteConfig();
    }


    /**
     * Replaces the list with maps whose name starts with the given text, and sets search mode so
     * that scrolling continues this query.
     */
    public void search(final String name) {
        this.searchName = name;
        this.searchActive = true;
        // A cursor from the earlier list would page this search from the wrong place.
        lastDocument = null;
        mapsLayout.removeAllViews();
        refreshLayout.setRefreshing(true);

        firestore.collection("verified-maps")
                .orderBy("name")
                .startAt(name)
                .endAt(name + '\uF8FF')
                .limit(AppConfig.pageSizeLoad * 2)
        .get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                // Stopped before the result is checked, so the spinner ends on failure as well.
                refreshLayout.setRefreshing(false);
                if (task.isSuccessful()) {
                    // An empty result leaves the list empty and shows the no-results toast.
                    if (task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot doc : task.getResult()) {
                            MapInfo mapInfo = MapInfo.fromMap(doc.getData());
                            if (mapInfo != null) {
                                mapInfo.loadRatingThresholds();
                                mapItems.add(mapInfo);
                                addMapItem(mapInfo, mapsLayout, doc);
                                // Updated on every added card, so it ends on the last one, where
                                // loadNextSearchPage resumes.
                                lastDocument = doc;
                            }
                        }
                    }
                    else {
                        Toast.makeText(activity, MapListFragment.this.getString(R.string.main_search_no_results), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // On failure searchActive stays true, so a later scroll still pages the
                    // search.
                    AppLog.log(task.getException());
                    Toast.makeText(activity, MapListFragment.this.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Leaves search mode and reloads the sorted list without fetching remote config. While a page
     * is loading, refreshMaps does nothing, so the search cards stay on screen.
     */
    public void clearSearch() {
        this.searchActive = false;
        refreshMaps(false);
    }

    /**
     * Next page of the current search. It keeps the same upper bound but uses
     * startAfter(lastDocument) instead of startAt, so no card repeats.
     */
    private void loadNextSearchPage() {
        firestore.collection("verified-maps")
                .orderBy("name")
                .startAfter(lastDocument)
                .endAt(searchName + '\uF8FF')
                .limit(AppConfig.pageSizeRefresh)
                .get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                // A failed page adds nothing, but the flag is still cleared below so a later
                // scroll tries again.
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot doc : task.getResult()) {
                        // addMapItem skips a null MapInfo, so an unreadable document adds no card.
                        MapInfo mapInfoNew = MapInfo.fromMap(doc.getData());
                        mapItems.add(mapInfoNew);
                        addMapItem(mapInfoNew, mapsLayout, doc);
                        lastDocument = doc;
                    }
                }
                loadingMaps = false;
                refreshLayout.setRefreshing(false);
            }
        });
        // Scroll events until this page arrives load nothing more. Set after the query is built,
        // which throws while no search result is shown yet.
        loadingMaps = true;

    }

    /**
     * Reloads the maps list, or fetches the remote config first
     * @param updateRemoteConfig is true if the remote config should be fetched before reloading
     */
    public void refreshMaps(boolean updateRemoteConfig) {
        AppLog.log("refresh() called; callRemoteConfigRefresh: " + updateRemoteConfig);
        refreshLayout.setRefreshing(true);
        // With true, the reload is deferred: fetchRemoteConfig's completion comes back here with
        // false.
        if (updateRemoteConfig) {
            fetchRemoteConfig();
        }
        else {
            // While a page is in flight the reload is skipped, so cards from two queries never
            // mix. The spinner set above is then cleared by that page's completion.
            if (!loadingMaps) {
                // a reload shows the sorted list, so it leaves search mode
                searchActive = false;
                mapsLayout.removeAllViews();
                mapItems.clear();
                // true selects the first-page query with no cursor.
                loadMaps(true);
            }
        }
    }

    /**
     * Loads new portion of maps and add it to
     * the linear layout.
     */
    private void loadMaps(final boolean loadNew) {
        AppLog.log("loadNewMaps() called; launch: " + loadNew);
        // Prevents overlapping page queries. Scroll events during a load are dropped rather than
        // queued.
        if (loadingMaps) {
            return;
        }
        // In search mode loadNextSearchPage sets and clears loadingMaps itself.
        if (searchActive) {
            loadNextSearchPage();
            return;
        }
        // Taken out first so it can be appended again below this page's cards once they arrive.
        removeAdSpace();
        loadingMaps = true;

        // pageSizeLoad for the first page and pageSizeRefresh for later ones.
        int pageSize = AppConfig.pageSizeLoad;
        if (!loadNew) {
            pageSize = AppConfig.pageSizeRefresh;
        }

        // getLevel chooses the ordering, with 0 to 3 mapping to a field and 4 to the rating sort
        // below. isEnabled chooses the direction: true is ascending and false is descending.
        StateHolder state = AppConfig.sortState;
        if (state.getLevel() != 4) {
            String fieldName = "";
            Query.Direction direction;
            if (!state.isEnabled()) {
                direction = Query.Direction.DESCENDING;
            }
            else {
                direction = Query.Direction.ASCENDING;
            }

            // Any level outside 0 to 4 leaves fieldName empty.
            switch (state.getLevel()) {
                case 0: fieldName = "name"; break;
                case 1: fieldName = "time"; break;
                case 2: fieldName = "likes"; break;
                case 3: fieldName = "downloads"; break;
            }

            // First page: no cursor, so the query starts at the top of the chosen order.
            if (loadNew) {
                firestore.collection("verified-maps")
                        .orderBy(fieldName, direction)
                        .limit(pageSize)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot doc : task.getResult()) {

                                        // Each document is guarded on its own. If fromMap returns
                                        // null, the loadRatingThresholds call throws, so that
                                        // document is logged and skipped while the rest of the
                                        // page is still added.
                                        try {
                                            MapInfo mapInfo = MapInfo.fromMap(doc.getData());
                                            mapInfo.loadRatingThresholds();
                                            mapItems.add(mapInfo);
                                            addMapItem(mapInfo, mapsLayout, doc);
                                            lastDocument = doc;
                                        } catch (Exception e) {
                                            AppLog.log(e);
                                        }

                                    }
                                    // The banner is appended only when the page had documents, so
                                    // an exhausted list ends without one.
                                    if (task.getResult().size() > 0) {
                                        addAdSpace();
                                    }
                                }
                                // Cleared on success and on failure, so a failed page does not
                                // block later scrolls.
                                loadingMaps = false;
                                refreshLayout.setRefreshing(false);
                            }
                        });
            } else {
                // Later pages resume after the last card in the same order and direction.
                firestore.collection("verified-maps")
                        .orderBy(fieldName, direction)
                        .startAfter(lastDocument)
                        .limit(AppConfig.pageSizeRefresh)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot doc : task.getResult()) {
                                        MapInfo mapInfoNew = MapInfo.fromMap(doc.getData());
                                        mapItems.add(mapInfoNew);
                                        addMapItem(mapInfoNew, mapsLayout, doc);
                                        lastDocument = doc;
                                    }
                                    if (task.getResult().size() > 0) {
                                        addAdSpace();
                                    }
                                }
                                loadingMaps = false;
                                refreshLayout.setRefreshing(false);
                            }
                        });
            }
        }
        else {
            // Rating sort: the ordering comes from "maps-infos", and the map data comes from
            // "verified-maps" documents with the same ids.
            if (loadNew) {

                Query.Direction direction;
                if (!state.isEnabled()) {
                    direction = Query.Direction.DESCENDING;
                }
                else {
                    direction = Query.Direction.ASCENDING;
                }

                // Only ids and the cursor are taken here. The cards are built by loadMapsList once
                // every map on the page has been fetched.
                firestore.collection("maps-infos")
                        .orderBy("rating", direction)
                        .limit(AppConfig.pageSizeLoad)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    ArrayList<String> ids = new ArrayList<>();
                                    for (QueryDocumentSnapshot doc: task.getResult()) {
                                        long docRating = ((Long) doc.getData().get("rating"));
                                        ids.add(doc.getId());
                                        // Left on the page's last document, where the next rating
                                        // page starts after.
                                        lastRatingDocument = doc;
                                    }

                                    // On this path loadingMaps stays true until loadMapsList has
                                    // finished every fetch.
                                    loadMapsList(ids);
                                    // Added before the cards arrive. loadMapsList removes it and
                                    // appends it again below them.
                                    if (task.getResult().size() > 0) {
                                        addAdSpace();
                                    }
                                }
                                else {
                                    // loadMapsList is not called on failure, so the loading state
                                    // is cleared here.
                                    AppLog.log(task.getException());
                                    loadingMaps = false;
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        });
            }
            else {

                Query.Direction direction;
                if (!state.isEnabled()) {
                    direction = Query.Direction.DESCENDING;
                }
                else {
                    direction = Query.Direction.ASCENDING;
                }

                // Same rating order as the first page, resumed after lastRatingDocument.
                firestore.collection("maps-infos")
                        .orderBy("rating", direction)
                        .startAfter(lastRatingDocument)
                        .limit(AppConfig.pageSizeRefresh)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    ArrayList<String> ids = new ArrayList<>();
                                    for (QueryDocumentSnapshot doc: task.getResult()) {
                                        long docRating = ((Long) doc.getData().get("rating"));
                                        ids.add(doc.getId());
                                        lastRatingDocument = doc;
                                    }

                                    loadMapsList(ids);
                                    if (task.getResult().size() > 0) {
                                        addAdSpace();
                                    }
                                }
                                else {
                                    AppLog.log(task.getException());
                                    loadingMaps = false;
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Adds space in the list for the banner advertise
     */
    private void addAdSpace() {
        AppLog.log("addAdSpace() called");
        try {
            AppLog.log("adding...");
            // The null check keeps a single banner space. A second call while one is shown does
            // nothing.
            if (bannerSpace == null) {
                AppLog.log("now adding...");
                // Inflated against mapsLayout for its layout parameters but not attached; addView
                // then appends it after every card present.
                bannerSpace = activity.getLayoutInflater().
                        inflate(R.layout.banner_space, mapsLayout, false);
                mapsLayout.addView(bannerSpace);
                AppLog.log("added");
            }
        }
        catch (Exception e) {
            AppLog.log(e);
        }
    }

    /**
     * Removes previously added layout from the linear container
     */
    private void removeAdSpace() {
        try {
            mapsLayout.removeView(bannerSpace);
            // Reset so the next addAdSpace inflates a new view instead of skipping.
            bannerSpace = null;
        }
        catch (Exception e) {
            AppLog.log(e);
        }
    }

    /**
     * Loads map data by ids and then sorts it by their like percentage
     * @param ids the ids of maps in the firestore
     */
    private void loadMapsList(final List<String> ids) {
        AppLog.log("loadMapsList() called; ids count: " + ids.size());
        // mapInfos and infoDocs grow together in arrival order, so index i of both lists describes
        // the same map.
        final ArrayList<MapInfo> mapInfos = new ArrayList<>();
        final ArrayList<com.google.firebase.firestore.DocumentSnapshot> infoDocs = new ArrayList<>();


        // An empty page (past the last map) has no completion below to end the load.
        if (ids.isEmpty()) {
            loadingMaps = false;
            refreshLayout.setRefreshing(false);
        }
        // All fetches start at once, and their completions can arrive in any order, which is why
        // the page is sorted before it is shown.
        for (int i = 0; i < ids.size(); i++) {
            final int index = i;
            // Removals below shift the list, so each completion keeps its own id, not its index.
            final String id = ids.get(i);
            AppLog.log("started loading document; index: " + i + "; id: " + ids.get(i));
            firestore.collection("verified-maps")
                    .document(ids.get(i))
                    .get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                    // A successful read that fromMap rejects, and a failed read, both shrink ids
                    // so the count check below can still be met.
                    if (task.isSuccessful()) {
                        AppLog.log("successfully loaded document; index: " + index + "; id: " + id);
                        MapInfo mapInfo = MapInfo.fromMap(task.getResult().getData());
                        AppLog.log("loaded map null: " + (mapInfo == null));
                        if (mapInfo != null) {
                            mapInfos.add(mapInfo);
                            infoDocs.add(task.getResult());
                        }
                        else {
                            ids.remove(id);
                        }
                    }
                    else {
                        // a map that could not be read drops out of the page, so the rest still shows
                        ids.remove(id);

                        // A failure clears the loading state at once instead of waiting for the
                        // rest of the page.
                        loadingMaps = false;
                        refreshLayout.setRefreshing(false);

                        AppLog.log("loading document failed ;index: " + index + "; id: " + id);
                        AppLog.log(task.getException());
                    }

                    // The page is complete when every id still in the list has a MapInfo. For
                    // example, with 5 ids and one failure, ids drops to 4 and the fourth
                    // successful map makes 4 == 4. The check also runs after a failure, so a page
                    // whose last completion fails is still drawn.
                    if (mapInfos.size() == ids.size()) {

                        AppLog.log("all maps loaded; quick sort by rating started");
                        // Sort the maps list first
                        quickSort(0, mapInfos.size() - 1, mapInfos, infoDocs);

                        // Reverse the list if descending order is selected
                        if (!AppConfig.sortState.isEnabled()) {
                            // Swaps index i with size - 1 - i over the first half, in both lists.
                            // With 5 entries, this swaps 0 with 4 and 1 with 3, and the middle
                            // entry stays in place.
                            for (int i = 0; i < mapInfos.size() / 2; i++) {
                                MapInfo info = mapInfos.get(i);
                                mapInfos.set(i, mapInfos.get(mapInfos.size() - 1 - i));
                                mapInfos.set(mapInfos.size() - 1 - i, info);

                                com.google.firebase.firestore.DocumentSnapshot doc = infoDocs.get(i);
                                infoDocs.set(i, infoDocs.get(infoDocs.size() - 1 - i));
                                infoDocs.set(infoDocs.size() - 1 - i, doc);
                            }
                        }

                        // Cards are appended in sorted order below any earlier pages.
                        for (int i = 0; i < mapInfos.size(); i++) {
                            addMapItem(mapInfos.get(i), mapsLayout, infoDocs.get(i));
                        }

                        // The banner moves below this page's cards only when at least one id is
                        // left in the page.
                        if (ids.size() > 0) {
                            // the space added when the ids arrived sits above this page's cards
                            removeAdSpace();
                            addAdSpace();
                        }

                        // Reached once per page, when the last outstanding fetch completes.
                        loadingMaps = false;
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }

    }

    /**
     * Sorts maps[lo..hi] in ascending order of getLikePercent. Every swap is repeated on infoDocs,
     * so index i of both lists still refers to the same map afterwards. The pivot value is the
     * integer mean of the two end values; for example 41 and 90 give 65.
     */
    private static void quickSort(int lo, int hi, ArrayList<MapInfo> maps,
                                  ArrayList<com.google.firebase.firestore.DocumentSnapshot> infoDocs) {
        // an empty page (every map failed to load) has nothing to sort
        if (hi < lo) {
            return;
        }
        // i scans rightward past values below the pivot, and j scans leftward past values above
        // it.
        int i = lo, j = hi;
        long pivot = (maps.get(lo).getLikePercent() + maps.get(hi).getLikePercent()) / 2;

        // Divide into two lists
        while (i < j) {
            while (maps.get(i).getLikePercent() < pivot) i++;
            while (maps.get(j).getLikePercent() > pivot) j--;
            if (i < j) {
                // Swap
                MapInfo tmp = maps.get(i);
                maps.set(i, maps.get(j));
                maps.set(j, tmp);

                com.google.firebase.firestore.DocumentSnapshot tmpDoc = infoDocs.get(i);
                infoDocs.set(i,  infoDocs.get(j));
                infoDocs.set(j, tmpDoc);

                // When a pivot-equal value lands at j after a swap, j steps past it. This keeps
                // the loop moving when both scans stop on values equal to pivot.
                if (maps.get(j).getLikePercent() == pivot) j--;
            }
        }
        // If the scan stopped on a value equal to the pivot, i steps over it, so the right part
        // starts after it.
        if (maps.get(i).getLikePercent() == pivot) i++;
        // Recurses only when the left part has at least two elements.
        if (j > lo) {
            quickSort(lo, j, maps, infoDocs);
        }
        // Recurses only when the right part has at least two elements.
        if (i < hi) {
            // Sort right part
            quickSort(i, hi, maps, infoDocs);
        }
    }

    /**
     * Shortens a count to millions with two decimals or thousands with one, through Math.round on
     * a scaled double. For example, 1,234,567 becomes 123.4567, rounds to 123 and prints as
     * "1.23M"; 15,360 becomes 153.6, rounds to 154 and prints as "15.4K"; 2,000,000 prints as
     * "2.0M" because the double keeps ".0"; 999 prints as "999".
     */
    private String formatCount(long downloads) {
        if (downloads >= 1000 * 1000) {
            double divisor = 1000 * 1000;
            double count = Math.round((double) downloads / divisor * 100);
            return (count/ 100) + "M";
        }
        else if (downloads >= 1000) {
            double divisor = 1000;
            double count = Math.round((double) downloads / divisor * 10);
            return (count / 10.0) + "K";
        }
        else {
            return downloads + "";
        }
    }

    /**
     * Builds a dialog from the current AppConfig.sortState and, on OK, replaces that state and
     * reloads.
     */
    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.main_filter_settings_title));

        LinearLayout filterLayout = (LinearLayout)
                getLayoutInflater().inflate(R.layout.filter, null);

        builder.setView(filterLayout);

        // Setup filter layout views
        final Switch invertSwitch =
                (Switch) filterLayout.findViewById(R.id.filterInvertSwitch);
        final Spinner sortSpinner =
                (Spinner) filterLayout.findViewById(R.id.filterSortTypeSpinner);

        int level = AppConfig.sortState.getLevel();
        boolean enabled = AppConfig.sortState.isEnabled();

        // The switch means the opposite of isEnabled for level 0 and the same for the other
        // levels. Since isEnabled means ascending, an unchecked switch gives ascending names but
        // descending order for every other field.
        if (level == 0) {
            invertSwitch.setChecked(!enabled);
        }
        else {
            invertSwitch.setChecked(enabled);
        }

        // The spinner position is used as the sort level, so its entries must follow level order 0
        // to 4.
        sortSpinner.setSelection(level);

        final AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new StateHolder replaces the shared AppConfig.sortState, which loadMaps and
                // loadMapsList read on their next call.
                StateHolder stateHolder = new StateHolder();
                int level = sortSpinner.getSelectedItemPosition();
                boolean checked = invertSwitch.isChecked();
                if (level == 0) {
                    stateHolder.setState(level, !checked);
                }
                else {
                    stateHolder.setState(level, checked);
                }
                // refresh also fetches remote config, and the reload with the new sort happens in
                // that completion.
                AppConfig.sortState = stateHolder;
                // Reload the maps with updated sort settings
                refresh();
            }
        });
        dialog.show();
    }

    /**
     * Creates a map card and adds it to the cards list.
     * Animation and other visual effects are executed there
     * @param mapInfo map information
     */
    private void addMapItem(MapInfo mapInfo, LinearLayout layout, com.google.firebase.firestore.DocumentSnapshot infoDoc) {
        // A null MapInfo adds nothing, which lets callers pass fromMap results without checking
        // them.
        AppLog.log("addMapItem() called; map null: " + (mapInfo == null));
        // Inflate new layout and add it to the linear layout
        if (mapInfo != null) {
            LinearLayout view =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.map_item, null);
            // The card is filled before it is added, so it first appears with its data and the
            // start of its fade-in.
            setupMapItem(view, mapInfo, infoDoc);
            layout.addView(view);
        }
    }

    private void bindViews() {
        // scrollView signals the bottom of the list, and refreshLayout signals a pull-to-refresh.
        mapsLayout = (LinearLayout)rootView.findViewById(R.id.mapsListLinearLayout);
        scrollView = (DynamicLoadingScrollView) rootView.findViewById(R.id.listScrollView);
        scrollView.setOnLoadMapsListener(new LoadMapsListener() {
            @Override
            public void onLoadMaps() {
                loadMaps(false);
            }
        });
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mapsSwipeRefreshLayout);
        setupRefreshListener();
    }

    private void initSettings() {
        // Initialize maps list
        mapItems = new ArrayList<>();

        // Initialize filter state to descending by time (default state)
        filterState = new StateHolder();
        filterState.setState(1, false);

        // Update filter state
        if (AppConfig.sortState == null) {
            AppConfig.sortState = filterState;
        }
    }

    private void initFirebase() {
        firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        storage = com.google.firebase.storage.FirebaseStorage.getInstance();
        crashlytics = com.crashlytics.android.Crashlytics.getInstance();
        // Uses the activity from onAttach, which must already be set.
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Fills a map card with the downloaded map data.
     * @param mapInfo is the information about the map
     * @param mapLayout is the layout of the map card
     */
    private void setupMapItem(LinearLayout mapLayout, final MapInfo mapInfo, final com.google.firebase.firestore.DocumentSnapshot infoDoc) {
        AppLog.log("setupMapItem() called; mapId: " + mapInfo.getMapId() +
                "; mapName:" + mapInfo.getName() +
                "; started loading map icon ");

        // The percentage shown on the card, while the tier chooses its background.
        int rating = mapInfo.getLikePercent();
        final int tier = mapInfo.getRatingTier();

        // The card's first child is the part that is clickable, fades in and gets the tier
        // background.
        LinearLayout container = (LinearLayout) mapLayout.getChildAt(0);
        TextView nameTextView = (TextView) mapLayout.findViewById(R.id.mapNameTextView);
        TextView shortDescTextView = (TextView) mapLayout.findViewById(R.id.mapShortDescTextView);
        TextView ratingTextView = (TextView) mapLayout.findViewById(R.id.mapRatingTextView);
        TextView downloadsTextView = (TextView) mapLayout.findViewById(R.id.mapDownloadsTextView);
        ImageView fakeIconImageView = (ImageView) mapLayout.findViewById(R.id.fakeMapIconImageView);
        ImageView mapIconImageView = (ImageView) mapLayout.findViewById(R.id.mapIconImageView);
        ImageView downloadsIconImageView = (ImageView) mapLayout.findViewById(R.id.mapDownloadsImageView);

        container.setClickable(true);
        container.setFocusable(true);
        // Starting at alpha 0 and animating to 1 fades each new card in.
        container.setAlpha(0);
        container.animate().alpha(1).start();
        // A click logs an analytics event and hands the map to MapActivity through AppConfig
        // static fields rather than intent extras.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log("onClick() called; mapName: " +
                        mapInfo.getName() + "; mapId: " + mapInfo.getMapId());
                Bundle bundle = new Bundle();
                bundle.putString("map_name", mapInfo.getName());
                bundle.putString("map_id", mapInfo.getMapId());
                bundle.putInt("map_rating", mapInfo.getLikePercent());
                bundle.putInt("map_quality", mapInfo.getRatingTier());
                bundle.putLong("map_downloads", mapInfo.getDownloads());
                analytics.logEvent("map_click", bundle);
                Intent intent = new Intent(activity, MapActivity.class);
                AppConfig.openedMap = mapInfo;
                AppConfig.openedMapDoc = infoDoc;
                startActivity(intent);
            }
        });

        // Tiers 1 to 3 choose a background, and any other tier keeps the layout's own.
        switch (tier) {
            case 1:
                container.setBackgroundResource(R.drawable.map_basic);
                break;
            case 2:
                container.setBackgroundResource(R.drawable.map_professional);
                break;
            case 3:
                container.setBackgroundResource(R.drawable.map_legendary);
                break;
            default:
                break;
        }

        if (!mapInfo.isDevStar()) {
            // Hide the developer label
            View promoteText = mapLayout.findViewById(R.id.mapDevLabelView);
            promoteText.setVisibility(View.INVISIBLE);
        }

        nameTextView.setText(mapInfo.getName());
        shortDescTextView.setText(mapInfo.getShortDescription());
        ratingTextView.setText(String.format(getString(R.string.main_map_item_rating), rating));
        // The count is shortened by formatCount first, for example 15,360 shows as "15.4K".
        downloadsTextView.setText(String.format(getString(R.string.main_map_downloads), formatCount(mapInfo.getDownloads())));

        // The icon loads through MapIconCache into the card's icon view.
        MapIconCache.loadIcon(mapInfo, mapIconImageView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AppConfig.storagePermissionGranted gates createDirectories and updateNoMediaFile, so it is set
        // before they are called.
        if (requestCode == 526) {
            // Only the first result is checked. An empty array, as when the request is
            // interrupted, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Mark storage permissions as granted so the directories can be created
                AppConfig.storagePermissionGranted = true;
                refresh();
                // createDirectories runs before updateNoMediaFile because the .nomedia file is
                // created inside a folder made there.
                createDirectories();
                updateNoMediaFile();
            }
        }
    }

    /**
     * A pull-to-refresh takes the same path as refresh, including the remote config fetch.
     */
    void setupRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Expects user to be non-null. The auth listener calls this only after its null check.
     */
    void initUser() {
        AppLog.log("initUser() called");
        // An unverified email skips the profile load and opens VerifyActivity instead.
        if (user.isEmailVerified()) {
            firestore.collection("users")
                    .document(user.getUid())
                    .get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        com.google.firebase.firestore.DocumentSnapshot doc = task.getResult();
                        AppLog.log( "user data loaded; document null: " + (doc == null));
                        if (doc != null) {
                            // UserSession is filled before the Crashlytics keys and analytics
                            // properties below, which read from it.
                            UserSession.fromMap(doc.getData());
                            UserSession.loadUser(user);

                            // Set firebase properties
                            setCrashlyticsKeys();
                            setAnalyticsUserProperties();
                        }
                    }
                    else {
                        Toast.makeText(activity, MapListFragment.this.getString(R.string.error), Toast.LENGTH_LONG).show();
                        AppLog.log("loading user data failed");
                        AppLog.log(task.getException());
                    }
                }
            });
        }
        else {
            // Open verify account activity
            startActivity(new Intent(activity, VerifyActivity.class));
        }
    }

    /**
     * Reads from UserSession, so it runs only after the profile has been loaded in initUser.
     */
    private void setAnalyticsUserProperties() {
        analytics.setUserProperty("email", UserSession.getEmail());
        analytics.setUserProperty("uid", UserSession.getUid());
        analytics.setUserProperty("theme", AppConfig.getThemeName());
        analytics.setUserProperty("status", AppConfig.getRankName(UserSession.getStatus()));

    }

    /**
     * Attaches the user's id and profile fields to crash reports, read from UserSession after the
     * profile load.
     */
    private void setCrashlyticsKeys() {
        crashlytics.setUserIdentifier(UserSession.getUid());
        crashlytics.setString("uid", UserSession.getUid());
        crashlytics.setString("email", UserSession.getEmail());
        crashlytics.setString("nickname", UserSession.getNickname());
        crashlytics.setLong("status", UserSession.getStatus());
    }

    /**
     * A .nomedia file in the icon cache folder keeps the Android media scanner from listing cached
     * icons. createNewFile needs the folder to exist, which createDirectories provides.
     */
    private void updateNoMediaFile() {
        AppLog.log("updateNoMediaFile() called; permissions granted: " + AppConfig.storagePermissionGranted);
        // Without the storage permission nothing is touched here. onRequestPermissionsResult calls
        // this again once it is granted.
        if (AppConfig.storagePermissionGranted) {
            File noMediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/.nomedia");
            AppLog.log("initialized .nomedia file; file exists: " + noMediaFile.exists());
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                    AppLog.log(".nomedia succesfully created");
                } catch (Exception e) {
                    AppLog.log(".nomedia creating failed");
                    AppLog.log(e);
                }
            }
        }
    }

    void createDirectories() {
        if (AppConfig.storagePermissionGranted) {
            // mkdirs also creates missing parent folders. Its result is ignored, so a folder that
            // already exists is fine.
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/").mkdirs();
            new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/Icons/.cache/").mkdirs();
        }
    }

    /**
     * Fetches remote config, copies the values into AppConfig, and then reloads the list whether
     * or not the fetch succeeded.
     */
    void fetchRemoteConfig() {
        AppLog.log("initRemoteConfigAndRefresh() called;");
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new
                com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);
        final long cacheExpiration;
        // The settings set just above turn developer mode off, so this takes the 3600-second
        // branch.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        else {
            cacheExpiration = 3600;
        }

        // Bundled defaults give values before any fetch has succeeded.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Fetch remote config
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.log("fetch succeeded");
                            // activateFetched makes the fetched values the ones that the get calls
                            // below return.
                            remoteConfig.activateFetched();

                            // These assignments run only on success. After a failed fetch,
                            // AppConfig keeps its earlier values.
                            AppConfig.mapFileExtension = remoteConfig.getString("file_map_extension");
                            AppConfig.qualityMinimumVotes = (int) remoteConfig.getLong("quality_minimum");
                            AppConfig.mapQualityBasic = (int) remoteConfig.getLong("map_quality_basic");

                            AppConfig.mapQualityProfessional = (int) remoteConfig.getLong("map_quality_professional");

                            AppConfig.mapQualityLegendary = (int) remoteConfig.getLong("map_quality_legendary");

                            AppConfig.statusNormal = (int) remoteConfig.getLong("donation_links_default");
                            AppConfig.statusMapper = (int) remoteConfig.getLong("donation_links_plus");
                            AppConfig.statusPro = (int) remoteConfig.getLong("donation_links_pro");
                            AppConfig.statusSpecial = (int) remoteConfig.getLong("donation_links_special");

                            // Comment settings
                            AppConfig.thumbSizeSmall = (int) remoteConfig.getLong("donation_comment_length_default");
                            AppConfig.thumbSizeMedium = (int) remoteConfig.getLong("donation_comment_length_plus");
                            AppConfig.thumbSizeLarge = (int) remoteConfig.getLong("donation_comment_length_pro");
                            AppConfig.imageMaxSide = (int) remoteConfig.getLong("donation_comment_length_special");
                        }
                        else {
                            AppLog.log("fetch failed");
                        }
                        // The list reloads on success and on failure alike.
                        refreshMaps(false);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop so the listener is active only while the fragment is
        // started. Firebase also calls it once on registration with the current state.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is created in onCreateView, so this null check covers a stop that happens
        // before any view exists.
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

}
