/*
 * Shows one user's profile, taken from the static AppConfig.currentProfile, which has to be set
 * before this screen starts. onCreate fills in the nickname, info and donation icon and downloads
 * the avatar from Firebase Storage. It also loads that user's maps from the verified-maps
 * collection, newest first, in pages. The scroll view's listener asks for further pages, with
 * lastDocument as the paging cursor and isLoading keeping one query in flight. Tapping a map
 * stores it and its snapshot in AppConfig.openedMap and openedMapDoc before MapActivity starts,
 * the same handoff LinksHandlerActivity uses.
 */
package com.dorbevo.bsmaps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

import io.fabric.sdk.android.Fabric;

public class ProfileActivity extends AppCompatActivity {
    private UserProfile profileUser;

    private ImageView avatarImageView;
    private TextView nicknameTextView;
    private TextView infoTextView;
    private LinearLayout mapsListLayout;
    private ImageView donationImageView;
    private ImageView fakeAvatarImageView;
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private FirebaseStorage storage;
    private String emptyText = "";
    private String defaultAvatarName = "test.png";
    /**
     * Collects maps from pages after the first; the first page only adds views.
     */
    private ArrayList<MapInfo> loadedMaps = new ArrayList<>();
    private DynamicLoadingScrollView mapsScrollView;
    /**
     * Snapshot of the last map added to the list; later pages start after it, and it stays null
     * until a map is added.
     */
    private DocumentSnapshot lastDocument;
    /**
     * True while a query is in flight; loadMaps ignores calls until the completion callback clears
     * it.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics()); // Init crashlytics
        // The theme has to be picked before super.onCreate and setContentView so the layout is
        // inflated with it.
        if(AppConfig.themeMode == 1){
            setTheme(R.style.AppThemeDark);
        }
        else{
            setTheme(R.style.AppThemeLight);
            // Light navigation bar
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        TimeSyncTask.startSync(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show back button
        // Get user from the statically stored current user
        profileUser = AppConfig.currentProfile;

        AppLog.log("pUser null: " + (profileUser == null));
        // bindViews must run before anything touches the views, and initFirebaseClients before
        // loadMaps and loadUserAvatar, which use firestore and storage at once.
        bindViews();
// Init firebase clients
        initFirebaseClients();
// Display user's information
        displayUserInfo();
        // true selects the first page, sized by AppConfig.pageSizeLoad.
        loadMaps(true);
// Load user's avatar as a bitmap
        loadUserAvatar();
        applyActionBarColor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Is it my own profile?
        if(profileUser.getUid().equals(UserSession.getUid())){
            getMenuInflater().inflate(R.menu.profile, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Home finishes rather than navigating up, returning to whichever screen opened the
            // profile.
            case android.R.id.home: // Back button
                finish();
                break;
            case R.id.profileEditInfo: // "Edit" button
                startActivity(new Intent(this, ProfileSettingsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void loadUserAvatar(){
        AppLog.log("loadUserAvatar() called");
        // Avatars are stored as users-avatars/<uid>.png; getBytes reports failure if the file
        // exceeds the 1048576-byte limit (1 MiB), and the placeholder view is then left as it is.
        StorageReference storageReference = storage.getReference().child("users-avatars/" + profileUser.getUid() + ".png");
        storageReference.getBytes(1048576).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // decodeByteArray returns null for bytes it cannot decode, which leaves the avatar
                // view empty while the crossfade still runs.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                avatarImageView.setImageBitmap(bitmap);
// Crossfade animation
                fakeAvatarImageView.animate().setDuration(250).alpha(0f).start();
                avatarImageView.animate().setDuration(250).alpha(1f).start();
                AppLog.log("avatar downloaded");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                AppLog.log("icon downloading failed");
                AppLog.log(e);
            }
        });
    }

    public void onDonationClick(View view){
        showDonationDialog();
    }

    private void showDonationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_author_donation_title));
        String formatString = getString(R.string.map_author_donation_message);
        // The nickname fills the placeholder in the localized message; the OK button has no
        // listener and only closes the dialog.
        String message = String.format(formatString, profileUser.getNickname());
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.create().show();
    }

    private void displayUserInfo(){
        try{
            nicknameTextView.setText(profileUser.getNickname());
            // Turns literal backslash-n pairs in the stored info into real line breaks, so a\nb
            // shows as two lines. A null info throws on replace, and the catch then shows a toast
            // and skips the donation update.
            infoTextView.setText(profileUser.getInfo().replace("\\n", "\n"));
            updateDonationVisibility();
        }
        catch (Exception e){
            Toast.makeText(this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            AppLog.log(e);
        }
    }

    private void loadMaps(boolean launch){
        AppLog.log("loadNewMaps called; launch: " + launch);
        // Calls made while a query is in flight are dropped; the scroll view is enabled again when
        // that query completes.
        if(!isLoading) {
            isLoading = true;
            // launch picks the first-page size; later pages use pageSizeRefresh.
            int loadCount = launch ? AppConfig.pageSizeLoad : AppConfig.pageSizeRefresh;
            if(launch){
                firestore.collection("verified-maps")
                        .orderBy("time", Query.Direction.DESCENDING)
                        .whereEqualTo("author-uid", profileUser.getUid())
                        .limit(loadCount)
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) { // Done successfully
                            QuerySnapshot querySnapshot = task.getResult();
                            // Each document is parsed in its own try, so one bad document is
                            // skipped without ending the page, including a null MapInfo, which
                            // fails at calculateScore. lastDocument advances only past documents
                            // that were added.
                            for (QueryDocumentSnapshot document : querySnapshot) {
                                try {
                                    MapInfo mapInfo = MapInfo.fromMap(document.getData());
                                    mapInfo.calculateScore();
                                    addMapItem(mapInfo, mapsListLayout, document);
                                    lastDocument = document;
                                } catch (Exception e) {
                                    AppLog.log(e);
                                }
                            }
                        } else { // Error occured
                            AppLog.log(task.getException());
                        }
                        // Reset on both success and failure so the next scroll can try again.
                        isLoading = false;
                        mapsScrollView.setCanReact(true);
                    }
                });
            }
            else if(lastDocument == null){
                // No map was accepted yet, so the scroll loads the first page again.
                isLoading = false;
                // isLoading is cleared first, otherwise the recursive call would stop at the guard
                // above.
                loadMaps(true);
            }
            else{
                firestore.collection("verified-maps")
                        .orderBy("time", Query.Direction.DESCENDING)
                        .whereEqualTo("author-uid", profileUser.getUid())
                        .startAfter(lastDocument)
                        .limit(AppConfig.pageSizeRefresh)
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) { // Done successfully
                            QuerySnapshot querySnapshot = task.getResult();
                            for (QueryDocumentSnapshot document : querySnapshot) {
                                MapInfo mapInfo = MapInfo.fromMap(document.getData());
                                loadedMaps.add(mapInfo);
                                addMapItem(mapInfo, mapsListLayout, document);
                                // In this path the cursor moves past every returned document,
                                // including ones whose MapInfo is null and that addMapItem skips.
                                lastDocument = document;
                            }
                        } else { // Error occured
                            AppLog.log(task.getException());
                        }
                        isLoading = false;
                        mapsScrollView.setCanReact(true);
                    }
                });
            }
        }
    }

    private void addMapItem(MapInfo map, LinearLayout layout, DocumentSnapshot doc){
        if(map != null) {
            AppLog.log("addMapItem() called; map null: " + (map == null));
            // Inflated without a parent, so the item root's XML layout params are not applied and
            // addView gives it default LinearLayout params.
            LinearLayout mapViewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.map_item, null);
            bindMapView(mapViewLayout, map, doc);
            layout.addView(mapViewLayout);
        }else{
            AppLog.log("map hashMap() info: " + map);
        }
    }

    private void bindMapView(LinearLayout layout, final MapInfo map, final DocumentSnapshot doc){
        int rating = map.getLikePercent();
        int tier = map.getRatingTier();
        // Relies on the item layout's first child being the LinearLayout that serves as the
        // clickable card background.
        LinearLayout backLayout = (LinearLayout) layout.getChildAt(0);
        TextView mapNameTextView = (TextView) layout.findViewById(R.id.mapNameTextView);
        TextView mapShortDescTextView = (TextView) layout.findViewById(R.id.mapShortDescTextView);
        TextView mapRatingTextView = (TextView) layout.findViewById(R.id.mapRatingTextView);
        TextView mapDownloadsTextView = (TextView) layout.findViewById(R.id.mapDownloadsTextView);
        ImageView fakeMapImageView = (ImageView) layout.findViewById(R.id.fakeMapIconImageView);
        ImageView mapImageView = (ImageView) layout.findViewById(R.id.mapIconImageView);
        backLayout.setClickable(true);
        backLayout.setFocusable(true);
// Crossfade animation for background
        backLayout.setAlpha(0f);
        backLayout.animate().alpha(1f).start();
// click listener
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Open the map
                Intent intent = new Intent(ProfileActivity.this, MapActivity.class);
                AppConfig.openedMap = map;
                AppConfig.openedMapDoc = doc;
                startActivity(intent);
            }
        });
// Define map rating symbol
        switch (tier){
            case 1: backLayout.setBackgroundResource(R.drawable.map_basic); break;
            case 2: backLayout.setBackgroundResource(R.drawable.map_professional); break;
            case 3: backLayout.setBackgroundResource(R.drawable.map_legendary); break;
        }
// Is it an official map?
        if(!map.isDevStar()){
            // INVISIBLE keeps the label's space, so the text lines up the same as on official
            // maps.
            layout.findViewById(R.id.mapDevLabelView).setVisibility(View.INVISIBLE);
        }
// Initialize field views
        mapNameTextView.setText(map.getName());
        mapShortDescTextView.setText(map.getShortDescription());
        mapRatingTextView.setText(String.format(getString(R.string.main_map_item_rating), rating));
        // formatCount shortens the count, so 1500 downloads show as 1.5K.
        mapDownloadsTextView.setText(String.format(getString(R.string.main_map_downloads), formatCount(map.getDownloads())));
// Load the icon through the icon cache
        MapIconCache.loadIcon(map, mapImageView);
    }

    private void applyActionBarColor(){
        // Checks the signed-in session's status, not the viewed profile's; any non-zero status
        // recolors the action bar, and on Lollipop and later the status bar, with the accent
        // colors.
        if(UserSession.getStatus() != 0L){
            int color = getResources().getColor(R.color.darkAccent);
            int dark = getResources().getColor(R.color.darkAccentDark);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // setStatusBarColor only takes effect with the system-bar-backgrounds flag added
                // just above.
                window.setStatusBarColor(dark);
            }
        }
    }

    /**
     * Millions keep two decimals and thousands one, by rounding the scaled value: 1234567 gives
     * 123.4567, rounded to 123, so 1.23M; 1500 gives 15, so 1.5K; 1000 shows as 1.0K because a
     * double prints with .0; below 1000 the plain number is returned.
     */
    private String formatCount(long downloads){
        if(downloads >= 1000000){
            return ((double) Math.round((double) downloads / 1_000_000.0 * 100.0)) / 100.0 + "M";
        }
        else{
            if(downloads >= 1000){
                return ((double) Math.round((double) downloads / 1000.0* 10.0)) / 10.0 + "K";
            }
            else{
                return downloads + "";
            }
        }
    }

    private void updateDonationVisibility(){
        // The status is narrowed to int before the check; only 0 hides the icon, and other values
        // keep the layout's visibility.
        if((int)profileUser.getStatus() == 0) {
            donationImageView.setVisibility(View.GONE);
        }
    }

    private void initFirebaseClients(){
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        storage = FirebaseStorage.getInstance();
    }

    private void bindViews(){
        avatarImageView = (ImageView) findViewById(R.id.profileAvatarImageView);
        fakeAvatarImageView = (ImageView) findViewById(R.id.profileFakeAvatarImageView);
        nicknameTextView = (TextView) findViewById(R.id.profileNicknameTextView);
        infoTextView = (TextView) findViewById(R.id.profileInfoTextView);
        mapsListLayout = (LinearLayout) findViewById(R.id.profileMapsListLinearLayout);
        donationImageView = (ImageView)findViewById(R.id.profileDonationImageView);
// DynamicLoadingScrollView
        mapsScrollView = (DynamicLoadingScrollView) findViewById(R.id.profileMapsScrollView);
        // The scroll view calls this when it wants more maps. Reacting is turned off right after
        // the request, and the query's completion callback, which runs later, turns it back on.
        mapsScrollView.setOnLoadMapsListener(new LoadMapsListener() {
            @Override
            public void onLoadMaps() {
                loadMaps(false);
                mapsScrollView.setCanReact(false);
            }
        });
    }
}
