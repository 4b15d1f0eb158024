/*
 * Shows the signed-in user's profile screen: nickname and info from the Firestore "users"
 * document, an avatar from Firebase Storage, and the user's maps from "verified-maps", newest
 * first, paged as the list scrolls. onCreateView picks the signed-in or the empty layout from
 * UserSession. An auth listener, registered between onStart and onStop, swaps the layout in place
 * and reloads everything when the Firebase user signs in or out. Each load is asynchronous and
 * writes into view fields that bindViews sets, so bindViews must run on the current layout before
 * a load starts. Map items and the blocked-maps notice pass their selection to the next activity
 * through static AppConfig fields.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

public class ProfileFragment extends androidx.fragment.app.Fragment {

    private String placeholderText = "";
    private String defaultAvatarName = "test.png";
    /**
     * True while a maps query is in flight; loadNewMaps returns at once while it is set, and each
     * completion listener clears it.
     */
    private boolean loadingMaps = false;
    private DynamicLoadingScrollView mapsScrollView;
    /**
     * Filled only by later pages; maps from the first page are not stored here.
     */
    private ArrayList<MapInfo> loadedMaps = new ArrayList<>();
    /**
     * Paging cursor: the last document added, which the next page starts after. It stays null
     * until a page has added a document.
     */
    private com.google.firebase.firestore.DocumentSnapshot lastMapDoc;
    private LinearLayout mapsLayout;
    private View rootView;
    /**
     * Set in onAttach; used as the context for toasts, inflation and intents.
     */
    private Activity activity;
    private TextView nicknameTextView;
    private TextView infoTextView;
    private ImageView avatarImageView;
    private ImageView fakeAvatarImageView;
    private FirebaseAuth.AuthStateListener authListener;
    private com.google.firebase.firestore.FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private com.google.firebase.auth.FirebaseUser currentUser;
    private com.google.firebase.storage.FirebaseStorage storage;

    /**
     * Picks the layout from the session flag and starts the first loads. It then builds the auth
     * listener that onStart() registers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log("onCreateView() called");
        // Must come first: the loads below use firestore and storage, and onStart uses auth.
        initServices();

        if (UserSession.isLoggedIn()) {
            rootView = inflater.inflate(R.layout.profile_my, container, false);
            // View fields are bound before any load so that the asynchronous results have views to
            // fill.
            bindViews();
            loadUserInfo();
            loadNewMaps(true);
            loadUserAvatar();
        } else {
            rootView = inflater.inflate(R.layout.profile_empty, container, false);
        }

        // The listener is created only here. onStart() registers it and onStop() removes it.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // FirebaseAuth also calls the listener once when it is registered, so each onStart
                // rebuilds the layout and reruns the loads.
                auth = firebaseAuth;
                currentUser = firebaseAuth.getCurrentUser();
                AppLog.log("onAuthStateChanged() called; user null: " + (currentUser == null));

                try {
                    if (currentUser != null) {
                        // Updates the session flag that onCreateView reads, then rebuilds the
                        // signed-in layout and rebinds its view fields before loading into them.
                        UserSession.setLoggedIn(true);
                        showLayout(R.layout.profile_my);
                        bindViews();
                        loadUserInfo();
                        loadUserAvatar();
                        loadNewMaps(true);
                    } else {
                        UserSession.setLoggedIn(false);
                        showLayout(R.layout.profile_empty);
                    }
                } catch (Exception e) {
                    // Errors from rebuilding the layout or starting the loads are logged, not
                    // rethrown.
                    AppLog.log(e);
                }
            }
        };

        return rootView;
    }

    /**
     * Replaces all children of the getView() group with the given layout. It is inflated without a
     * parent, so the layout root's layout params are not applied.
     */
    private void showLayout(int layout) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(layout, null);
        // The cast needs the fragment's root view to be a ViewGroup; it is the same view as
        // rootView, so bindViews then finds the new children.
        ViewGroup frame = (ViewGroup) getView();
        frame.removeAllViews();
        frame.addView(layoutView);
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log("onAttach() called");
        super.onAttach(activity);
        // Kept for later callbacks, which need a context even while the fragment is only partly
        // set up.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log("onCreate() called");
        super.onCreate(savedInstanceState);
    }

    private void onBlockedMapsExists(final MapInfo map, final com.google.firebase.firestore.DocumentSnapshot doc) {
        AppLog.log("onBlcokedMapsExists() called;");

        // Long snackbar whose action opens BlockedMapsActivity for the given map.
        Snackbar.make(rootView, getString(R.string.profile_blocked_maps), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.profile_blocked_maps_view), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLog.log("showing blocked maps");
                        // Static fields carry the selection to the started activity, so they are
                        // set before startActivity.
                        AppConfig.selectedMap = map;
                        AppConfig.selectedMapDoc = doc;
                        AppConfig.busy = true;
                        AppLog.log("starting activity...");
                        Intent intent = new Intent(activity, BlockedMapsActivity.class);
                        ProfileFragment.this.startActivity(intent);
                    }
                }).show();
    }

    public void loadBlockedMaps() {
        // Looks up at most one blocked map of this user whose meta is "BAN". A match shows the
        // snackbar; a failed query shows an error toast.
        firestore.collection("blocked-maps").whereEqualTo("author-uid", UserSession.getUid()).whereEqualTo("meta", "BAN").limit(1L).get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            boolean exists = false;
                            MapInfo requiredMap = null;
                            com.google.firebase.firestore.DocumentSnapshot requiredDoc = null;
                            for (QueryDocumentSnapshot doc : task.getResult()) {
                                // Takes the first document and stops, so only one map is ever
                                // passed on.
                                if (doc != null) {
                                    exists = true;
                                    requiredDoc = doc;
                                    requiredMap = MapInfo.fromMap(doc.getData());
                                    break;
                                }
                            }
                            if (exists) {
                                onBlockedMapsExists(requiredMap, requiredDoc);
                            }
                        } else {
                            Toast.makeText(activity, ProfileFragment.this.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.log(task.getException());
                        }
                    }
                });
    }

    void loadUserAvatar() {
        AppLog.log("loadUserAvatar() called");
        // Create a storage reference from our app
        storage.getReference().child("users-avatars/" + UserSession.getUid() + ".png")
                .getBytes(1024 * 1024).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] imageBytes) {
                Bitmap avatarBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                avatarImageView.setImageBitmap(avatarBitmap);
                // Cross-fades over 250 ms: the placeholder fades out while the downloaded image
                // fades in.
                fakeAvatarImageView.animate().setDuration(250).alpha(0.0f).start();
                avatarImageView.animate().setDuration(250).alpha(1.0f).start();
                AppLog.log("avatar downloaded");
            }
        }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                AppLog.log("icon downloading failed");
                AppLog.log(exception);
            }
        });
    }


    private void loadUserInfo() {
        try {
            // Shows the session nickname at once; the Firestore profile below replaces it when it
            // arrives.
            nicknameTextView.setText(UserSession.getNickname());
        } catch (Exception e) {
            AppLog.log(e);
        }

        // Without a uid there is no document to read, so only the session nickname is shown.
        if (UserSession.getUid() != null) {
            firestore.collection("users").document(UserSession.getUid()).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            // A document that does not exist has null data, so fromMap returns
                            // null and the error toast is shown.
                            final UserProfile profile = UserProfile.fromMap(task.getResult().getData());

                            if (profile != null) {
                                nicknameTextView.setText(profile.getNickname());
                                // Stored text keeps line breaks as a backslash followed by n; each
                                // such pair becomes a real newline, so "a\nb" written that way
                                // shows as two lines.
                                infoTextView.setText(profile.getInfo().replace("\\n", "\n"));
                                AppLog.log("loaded user info");
                            } else {
                                Toast.makeText(activity, ProfileFragment.this.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                AppLog.log(task.getException());
                            }
                        } else {
                            AppLog.log("user info is empty");
                            Toast.makeText(activity, ProfileFragment.this.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.log(task.getException());
                        }
                    } else {
                        Toast.makeText(activity, ProfileFragment.this.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                        AppLog.log(task.getException());
                    }
                }
            });
        }
    }

    /**
     * With launch true, loads the newest AppConfig.pageSizeLoad (10) maps of this author by
     * descending time. With launch false, loads the next AppConfig.pageSizeRefresh (5) after
     * lastMapDoc, or the first page again while no earlier page has set the cursor.
     */
    private void loadNewMaps(final boolean launch) {
        AppLog.log("loadNewMaps called; launch: " + launch);
        // Guards against overlapping queries, such as two scroll triggers before the first page
        // returns. The flag is cleared only in the completion listeners or just before the nested
        // call below.
        if (!loadingMaps) {
            loadingMaps = true;
        } else {
            return;
        }

        // pageSize is read only by the first-page query; the cursor query uses
        // AppConfig.pageSizeRefresh directly.
        int pageSize = AppConfig.pageSizeLoad;
        if (!launch) {
            pageSize = AppConfig.pageSizeRefresh;
        }
        if (launch) {
            firestore.collection("verified-maps").orderBy("time", com.google.firebase.firestore.Query.Direction.DESCENDING)
                    .whereEqualTo("author-uid", UserSession.getUid())
                    .limit(pageSize).get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot qds : task.getResult()) {
                                    // Each document is handled on its own: one that fails to
                                    // parse, score or bind is logged and skipped, and lastMapDoc
                                    // does not move to it.
                                    try {
                                        MapInfo mapInfo = MapInfo.fromMap(qds.getData());
                                        mapInfo.calculateScore();

                                        addMapItem(mapInfo, mapsLayout, qds);
                                        // Advances on every added document, so after the loop it
                                        // points at the oldest map shown, where the next page
                                        // starts.
                                        lastMapDoc = qds;
                                    } catch (Exception e) {
                                        AppLog.log(e);
                                    }
                                }
                            } else {
                                AppLog.log(task.getException());
                            }
                            // Runs after success and failure alike, so a failed query leaves
                            // neither loading blocked nor the scroll trigger off.
                            loadingMaps = false;
                            mapsScrollView.setCanReact(true);
                        }
                    });
        } else if (lastMapDoc == null) {
            // No map was added yet, so the scroll loads the first page again.
            loadingMaps = false;
            // The flag was just cleared because this nested call would otherwise hit the guard and
            // return without loading anything.
            loadNewMaps(true);
        } else {
            // Next page: the same author and order, resuming after lastMapDoc and limited to
            // pageSizeRefresh (5).
            firestore.collection("verified-maps").orderBy("time", com.google.firebase.firestore.Query.Direction.DESCENDING)
                    .whereEqualTo("author-uid", UserSession.getUid())
                    .startAfter(lastMapDoc).limit(AppConfig.pageSizeRefresh).get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot qds : task.getResult()) {
                                    // No per-document catch here: a null from fromMap is added to
                                    // loadedMaps and skipped by addMapItem, and the cursor still
                                    // moves past that document.
                                    MapInfo mapInfo = MapInfo.fromMap(qds.getData());

                                    loadedMaps.add(mapInfo);
                                    addMapItem(mapInfo, mapsLayout, qds);

                                    lastMapDoc = qds;
                                }
                            } else {
                                AppLog.log(task.getException());
                            }
                            loadingMaps = false;
                            mapsScrollView.setCanReact(true);
                        }
                    });
        }
    }

    private void addMapItem(final MapInfo map, LinearLayout parent, final com.google.firebase.firestore.DocumentSnapshot qds) {
        // A null map is only logged and adds no item.
        if (map != null) {
            AppLog.log("addMapItem() called; map null: " + (map == null));
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent and then added with addView, so the list's default layout
            // params apply to the item.
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.map_item, null);
            bindMapItem(view, map, qds);
            parent.addView(view);
        } else {
            AppLog.log("map hashMap() info: " + map);
        }
    }

    private void bindMapItem(LinearLayout itemView, final MapInfo map, final com.google.firebase.firestore.DocumentSnapshot qds) {
        int rating = map.getLikePercent();
        int level = map.getRatingTier();

        // The card is the item's first child; its background, fade and click handling are set, not
        // the item's.
        LinearLayout mapCard = (LinearLayout) itemView.getChildAt(0);
        TextView nameTextView = (TextView) itemView.findViewById(R.id.mapNameTextView);
        TextView descTextView = (TextView) itemView.findViewById(R.id.mapShortDescTextView);
        TextView ratingTextView = (TextView) itemView.findViewById(R.id.mapRatingTextView);
        TextView downloadsTextView = (TextView) itemView.findViewById(R.id.mapDownloadsTextView);
        ImageView fakeMapIconImageView = (ImageView) itemView.findViewById(R.id.fakeMapIconImageView);
        ImageView mapIconImageView = (ImageView) itemView.findViewById(R.id.mapIconImageView);

        mapCard.setClickable(true);
        mapCard.setFocusable(true);

        // Starts fully transparent and fades in with the default animation duration.
        mapCard.setAlpha(0.0f);
        mapCard.animate().alpha(1.0f).start();

        mapCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MapActivity.class);
                // The map and its document go to MapActivity through static AppConfig fields, set
                // before the start call.
                AppConfig.openedMap = map;
                AppConfig.openedMapDoc = qds;
                ProfileFragment.this.startActivity(intent);
            }
        });

        // Tiers 1 to 3 pick the basic, professional or legendary background; any other tier keeps
        // the layout's own.
        switch (level) {
            case 1:
                mapCard.setBackgroundResource(R.drawable.map_basic);
                break;
            case 2:
                mapCard.setBackgroundResource(R.drawable.map_professional);
                break;
            case 3:
                mapCard.setBackgroundResource(R.drawable.map_legendary);
                break;
        }

        if (!map.isDevStar()) {
            // INVISIBLE keeps the label's space, so items without the label keep the same layout.
            itemView.findViewById(R.id.mapDevLabelView).setVisibility(View.INVISIBLE);
        }

        nameTextView.setText(map.getName());
        descTextView.setText(map.getShortDescription());
        ratingTextView.setText(String.format(getString(R.string.main_map_item_rating), rating));
        downloadsTextView.setText(String.format(getString(R.string.main_map_downloads), formatCount(map.getDownloads())));

        MapIconCache.loadIcon(map, mapIconImageView);
    }

    /**
     * Rounds millions to two decimals and thousands to one. For example, 1234567 / 1000000 * 100 =
     * 123.46, which rounds to 123 and gives 1.23M, and 1500 gives 15 / 10 = 1.5K. 2000 gives 2.0K,
     * because a double prints its decimal, and 999 stays 999.
     */
    private String formatCount(long count) {
        String roundCount;
        if (count >= 1000000) {
            double value = count;

            value = Math.round(value/1000000.0*100.0);
            value /= 100.0;

            roundCount = value + "M";

        } else if (count >= 1000) {
            double value = count;
            value = Math.round(value/1000.0*10.0);
            value /= 10.0;
            roundCount = value + "K";
        } else {
            roundCount = count + "";
        }

        return roundCount;
    }

    private void initServices() {
        firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();

        storage = com.google.firebase.storage.FirebaseStorage.getInstance();
    }

    private void bindViews() {
        avatarImageView = (ImageView) rootView.findViewById(R.id.profileAvatarImageView);
        fakeAvatarImageView = (ImageView) rootView.findViewById(R.id.profileFakeAvatarImageView);
        nicknameTextView = (TextView) rootView.findViewById(R.id.profileNicknameTextView);
        infoTextView = (TextView) rootView.findViewById(R.id.profileInfoTextView);

        mapsLayout = (LinearLayout) rootView.findViewById(R.id.profileMapsListLinearLayout);
        mapsScrollView = (DynamicLoadingScrollView) rootView.findViewById(R.id.profileMapsScrollView);
        // Each scroll trigger loads the next page and then turns triggers off; the completion
        // listener in loadNewMaps turns them back on.
        mapsScrollView.setOnLoadMapsListener(new LoadMapsListener() {
            @Override
            public void onLoadMaps() {
                loadNewMaps(false);
                mapsScrollView.setCanReact(false);
            }
        });
    }

    /**
     * Starts listening to auth changes; onStop() removes the same listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

}
