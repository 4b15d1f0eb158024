/*
 * Shows one custom map taken from AppConfig.openedMap and AppConfig.openedMapDoc, with its
 * description, counts, author, icon and reviews, and lets the user install, play, delete, rate,
 * review, report and share it. onCreate binds views and gets the Firebase singletons first, then
 * starts Firestore reads whose callbacks fill the views later. Rating goes from the like, dislike
 * and send handlers through submitLikeDislike, which writes the user's review and then has
 * updateMapRates adjust the map's like and dislike counts. Whether a map file exists under the
 * external-storage Custom Maps folder decides which of the install, cancel, play and delete
 * buttons can be clicked. The canRate and canReport flags are shared by the handlers and reset by
 * countdown timers.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents page with playstore-like information like rating, description, custom icon and download buttons
 */
public class MapActivity extends AppCompatActivity {

    // server-configured fields
    private MapInfo map; // holds main information about currently opened map
    /**
     * Its id names the map's document in both the maps-infos and verified-maps collections, so
     * every review, rating and reload path is built from it.
     */
    private com.google.firebase.firestore.DocumentSnapshot mapDoc; // reference to this map document
    /**
     * Stays null until the loadAuthor callback finds a profile, so the author-profile and donation
     * handlers check it before use.
     */
    private UserProfile author; // who created this map
    // loaded reviews
    private ArrayList<Comment> reviews;
    // to keep track of firestore cursor position
    private com.google.firebase.firestore.DocumentSnapshot reviewCursor;
    // to keep track of firestore cursor position
    private com.google.firebase.firestore.DocumentSnapshot lastReviewDoc;
    // current user's review contains his rate and message he entered
    private Comment userReview;
    // in this EditText view user can write his review message
    private EditText reviewWriteMessage;
    // this view shows how many chars user has consumed
    // and how many left
    private TextView reviewWriteChars;
    // contains EditText view which user uses to write
    // and TextView which shows how many chars used and left
    private LinearLayout reviewWriteLayout;
    // simple TextView to show author name above EditText
    private TextView reviewWriteAuthor;
    // contains all reviews
    private LinearLayout reviewsLayout;
    // Firebase server and user stuff
    private com.google.firebase.firestore.FirebaseFirestore firestore;
    /**
     * Set once by initFirebase from the platform singletons before any Firestore read in onCreate
     * runs.
     */
    private FirebaseAnalytics analytics;
    private com.google.firebase.storage.FirebaseStorage storage;
    private FirebaseAuth auth;
    private com.google.firebase.auth.FirebaseUser currentUser;
    /**
     * When called, it copies the auth instance and current user into the fields above and mirrors
     * the login state into UserSession.
     */
    private FirebaseAuth.AuthStateListener authListener;

    /**
     * Cleared as soon as a rating is sent and set back only by likeCooldownTimer, so a second
     * rating within AppConfig.cooldownMillis is refused.
     */
    private boolean canRate = true;
    /**
     * Cleared after each report and set back only when reportCooldownTimer finishes.
     */
    private boolean canReport = true;


    private MapDownloadTask downloadTask; // custom AsyncTask wrapper responsible for downloading
    // SwipeRefreshLayout allows user to reload map firestore information
    private SwipeRefreshLayout refreshLayout;
    // shown to users without status or not logged in
    private AdView bannerAd;
    /**
     * Built once in bindViews and not cancelable by the user, so every show must be matched by
     * hideLoading.
     */
    private AlertDialog loadingDialog;
    private ProgressBar downloadProgress;
    private Button installButton;
    private Button cancelButton;
    private Button playButton;
    private Button deleteButton;
    /**
     * Buttons in this activity are never removed from the layout; they are hidden by fading alpha
     * to 0 and turning off clickability together.
     */
    private TextView mapNameText;
    // description text view
    private TextView descriptionText;
    private TextView likesText;
    private TextView dislikesText;
    // dev star image and label
    private ImageView devStarImage;
    private TextView devStarText;

    private ImageView donationImage;

    private TextView authorNameText;
    private ImageView mapIcon;
    private TextView downloadsText;
    private TextView ratingText;
    private TextView authorLinksLabel;
    // contains author link items
    private LinearLayout authorLinksLayout;
    /**
     * Refreshed from the disk check in onCreate, updateDownloadButtons and reloadMap.
     */
    private boolean mapDownloaded;
    private ImageView likesImage;
    private ImageView dislikesImage;
    private CountDownTimer reportCooldownTimer;
    private CountDownTimer likeCooldownTimer;
    /**
     * Milliseconds of rating cooldown still left, rewritten on every timer tick and read only to
     * build the "wait" message.
     */
    private long likeCooldownLeft = 0;

    /**
     * The theme has to be chosen before super.onCreate and setContentView, because views inflated
     * afterwards take their colours from it; that is also why map is read from AppConfig this
     * early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // AppConfig.openedMap must be set by whoever starts this activity, since its rating tier
        // is read on the next line.
        map = AppConfig.openedMap;
        // Any tier above 0 applies the quality theme over the dark or light base chosen above.
        if (map.getRatingTier() > 0) {
            setTheme(R.style.MapActivityQualityTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        TimeSyncTask.startSync(getApplicationContext());
        // Views are bound before anything else touches them; updateActionButtons and the Firestore
        // callbacks below all write to these fields.
        bindViews();
        initFirebase();
        // Runs while downloadTask is still null, so it only sets the button state from whether the
        // map file already exists.
        updateActionButtons(true);
        reviews = new ArrayList<>();
        // mapDoc must be set before the review and author loads below, which build their Firestore
        // paths from its id.
        mapDoc = AppConfig.openedMapDoc;
        mapDownloaded = isMapDownloaded(map.getName());
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                auth = firebaseAuth;
                currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    UserSession.setLoggedIn(true);
                } else {
                    UserSession.setLoggedIn(false);
                }
            }
        };
        displayMapInfo();
        loadAuthor();
        loadMapIcon();
        // Score saving and the review section run only for non-premium users; premium users get
        // the admin menu instead.
        if (!AppConfig.premium) {
            saveMapScore();
            addReviewWriteView();
            preloadReviews(true);
            loadUserReview();
        }
        // A status of 0 or a logged-out user gets the banner; bindViews hid it beforehand.
        if (UserSession.getStatus() == 0 || !UserSession.isLoggedIn()) {
            loadAd();
        }
        if (!map.isDevStar()) {
            hideDevStar();
        }
        // Runs last so the tier colours reach views created above, including the review box from
        // addReviewWriteView.
        applyQualityTheme();
    }

    private void loadAd() {
        // With ads turned off in AppConfig the banner stays hidden as bindViews left it.
        if (AppConfig.adsEnabled) {
            bannerAd.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            // On a device registered for test ads a toast says so before the request is sent.
            if (adRequest.isTestDevice(MapActivity.this)) {
                Toast.makeText(MapActivity.this, MapActivity.this.getString(R.string.main_ad_test_device), Toast.LENGTH_LONG).show();
            }
            AppLog.log("loadAd() called");
            bannerAd.loadAd(adRequest);
        }
    }

    public void reportMap() {
        // to avoid report spamming
        if (canReport && !AppConfig.premium) {
            // The report count is raised on the in-memory map and the whole of map.toMap() is
            // written to verified-maps under the id from parseMapIdFromTxt.
            map.setReports(map.getReports() + 1);
            firestore.collection("verified-maps").document(map.parseMapIdFromTxt()).set(map.toMap()).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    if (task.isSuccessful()) {
                        Toast.makeText(MapActivity.this, getString(R.string.map_report_sent), Toast.LENGTH_LONG).show();
                        AppLog.log("reported succesfully");
                    } else {
                        Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                        AppLog.log("reporting failed");
                    }
                }
            });
            // The flag is cleared when the write is started, not when it succeeds, so a failed
            // report also starts the cooldown.
            canReport = false;
            // The one-second tick does nothing; only onFinish matters, re-enabling reports after
            // AppConfig.cooldownMillis.
            reportCooldownTimer = new CountDownTimer(AppConfig.cooldownMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    canReport = true;
                }
            };
            reportCooldownTimer.start();
        } else {
            Toast.makeText(MapActivity.this, getString(R.string.map_report_already_sent), Toast.LENGTH_LONG).show();
        }
    }

    public void onOpenAuthorProfileClick(View view) {
        if (author != null) {
            // The profile is handed to ProfileActivity through a static AppConfig field rather
            // than through intent extras.
            AppConfig.currentProfile = author;
            startActivity(new Intent(MapActivity.this, ProfileActivity.class));
        }
    }

    private void reloadReviews() {
        // Clearing the layout also removes the write box, so it is added again first to keep it
        // above the reviews, and the theme is reapplied to tint the new EditText.
        reviewsLayout.removeAllViews();
        addReviewWriteView();
        applyQualityTheme();
        preloadReviews(true);
        // Reloading the user's own review refills the write box text and recolours the like and
        // dislike icons after the rebuild.
        loadUserReview();
    }

    private void addReviewWriteView() {
        reviewWriteLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.review_write_item, null);
        reviewWriteMessage = reviewWriteLayout.findViewById(R.id.reviewWriteMessageEditText);
        reviewWriteAuthor = reviewWriteLayout.findViewById(R.id.reviewWriteAuthorTextView);
        reviewWriteAuthor.setText(UserSession.getNickname());
        reviewWriteChars = reviewWriteLayout.findViewById(R.id.reviewWriteCharsTextView);
        // max review length depends on user status
        int maxSize = 0;
        // The length limit is picked from the user's status: 9 or higher, or exactly 3, gets
        // AppConfig.imageMaxSide, and 0, 1 and 2 get the small, medium and large thumb sizes. A
        // status from 4 to 8 matches no case and leaves maxSize at 0, so the LengthFilter then
        // accepts no characters.
        if (UserSession.getStatus() >= 9) {
            maxSize = AppConfig.imageMaxSide;
        } else {
            switch ((int) UserSession.getStatus()) {
                case 0: {
                    maxSize = AppConfig.thumbSizeSmall;
                    break;
                }
                case 1: {
                    maxSize = AppConfig.thumbSizeMedium;
                    break;
                }
                case 2: {
                    maxSize = AppConfig.thumbSizeLarge;
                    break;
                }
                case 3: {
                    maxSize = AppConfig.imageMaxSide;
                    break;
                }
            }
        }
        // Copied into a final local so the anonymous TextWatcher below can capture it.
        final int maxReviewLength = maxSize;
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxSize);
        reviewWriteMessage.setFilters(filterArray);
        reviewWriteMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int messageLength = reviewWriteMessage.getText().toString().length();
                // The counter shows used and allowed characters, e.g. "12" and "200" for a
                // 12-character message under a 200 limit.
                reviewWriteChars.setText(String.format(getString(R.string.map_review_chars), "" + messageLength, "" + maxReviewLength));
                // The upgrade dialog appears only when the limit is below imageMaxSide, so users
                // whose limit is already imageMaxSide never see it while typing.
                if (messageLength >= maxReviewLength && maxReviewLength < AppConfig.imageMaxSide) {
                    showOutOfLengthDialog();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });
        reviewsLayout.addView(reviewWriteLayout);
    }

    private void showOutOfLengthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_review_out_of_length_title));
        builder.setMessage(getString(R.string.map_review_out_of_length_message));
        // The positive button opens SettingsActivity, where the purchase screen is reached.
        builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(MapActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onSendUserReviewClick(View view) {
        if (UserSession.isLoggedIn()) {
            // userReview stays null until the loadUserReview callback has run, so an early tap
            // does nothing.
            if (userReview == null) {
                return;
            }
            String message = reviewWriteMessage.getText().toString();
            // The message is stored on userReview before the blank check, so a rejected blank
            // message still replaces the one held in memory.
            userReview.setMessage(message);
            // Only spaces are stripped for the check, e.g. "   " is rejected but a message of tabs
            // or line breaks is not.
            if (message.replace(" ", "").equals("")) {
                Toast.makeText(this, getString(R.string.map_review_error_empty), Toast.LENGTH_LONG).show();
            } else {
                // The current rate is passed as the old rate, so updateMapRates sees no change and
                // leaves the map counts alone; only the review text is saved.
                submitLikeDislike(userReview, userReview.getRate());
            }
        } else { // if not logged in tell user that we need him to login
            showLoginRequiredDialog();
        }
    }


    private void addAuthorLink(String link) {
        AppLog.log("addAuthorLinkView() called; link: " + link);
        // Each link gets its own inflated row; reloadMap clears authorLinksLayout before
        // displayMapInfo adds rows again, which keeps links from doubling.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.map_link_item, null);
        TextView linkView = layout.findViewById(R.id.mapLinkTextView);
        linkView.setText(link);
        authorLinksLayout.addView(layout);
    }


    /**
     * Sends the map's current counts, tier and the full review text and rate as one analytics
     * event after a successful review write.
     */
    private void logCommentEvent(Comment comment) {
        Bundle bundle = new Bundle();
        bundle.putString("map_name", map.getName());
        bundle.putString("map_id", map.getMapId());
        bundle.putInt("map_rating", map.getLikePercent());
        bundle.putInt("map_quality", map.getRatingTier());
        bundle.putLong("map_downloads", map.getDownloads());
        bundle.putInt("comment_rate", comment.getRate());
        bundle.putString("comment_value", comment.getMessage());
        analytics.logEvent("map_comment", bundle);
    }

    private void preloadReviews(final boolean launch) {
        AppLog.log("preLoadMapReviews() called; launch: " + launch);
        // Fetches at most one review from a descending-by-message query that starts at the empty
        // string and keeps it in reviewCursor as the point the first page starts after. An empty
        // result leaves reviewCursor as it was, and loadMapReviews is called only when the query
        // succeeds.
        firestore.collection("maps-infos").document(mapDoc.getId()).collection("reviews")
                .orderBy("message", Query.Direction.DESCENDING).startAt(new Object[]{""})
                .limit(1L).get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AppLog.log("loaded pointer reviews; count: " + task.getResult().size());
                            for (QueryDocumentSnapshot pointerSnapshot : task.getResult()) {
                                reviewCursor = pointerSnapshot;
                            }
                            loadMapReviews(launch);
                        } else {
                            Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.log("loading pointer reviews failed");
                            AppLog.error(task.getException());
                        }

                    }
                });

    }

    private void loadMapReviews(final boolean launch) {
        AppLog.log("loadMapReviews() called; launch: " + launch);
        if (launch) {
            // The page order is newest time first, with message as a tiebreak, and startAfter
            // skips the cursor review itself when one was found.
            Query next = firestore.collection("maps-infos")
                    .document(mapDoc.getId()).collection("reviews")
                    .orderBy("time", Query.Direction.DESCENDING)
                    .orderBy("message", Query.Direction.ASCENDING);
            if (reviewCursor != null) {
                next = next.startAfter(reviewCursor);
            }
            next.limit(AppConfig.firstReviewPageSize)
                    .get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        AppLog.log("reviews loaded; count: " + task.getResult().size());
                        // Reviews that Comment.fromMap cannot build are skipped and do not move
                        // lastReviewDoc, so the next page starts after the last shown review.
                        for (QueryDocumentSnapshot snapshot : task.getResult()) {
                            Comment comment = Comment.fromMap(snapshot.getData());
                            if (comment != null) {
                                addReviewView(comment);
                                lastReviewDoc = snapshot;
                            }
                        }
                    } else {
                        AppLog.log("loading reviews failed");
                        AppLog.error(task.getException());
                        Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // A later page continues from lastReviewDoc with AppConfig.reviewPageSize, so it
            // relies on a first page having set that cursor.
            firestore.collection("maps-infos")
                    .document(mapDoc.getId()).collection("reviews")
                    .orderBy("time", Query.Direction.DESCENDING)
                    .orderBy("message", Query.Direction.ASCENDING)
                    .startAfter(lastReviewDoc)
                    .limit(AppConfig.reviewPageSize)
                    .get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot snapshot : task.getResult()) {
                                    Comment comment = Comment.fromMap(snapshot.getData());
                                    addReviewView(comment);
                                    lastReviewDoc = snapshot;
                                }
                            } else {
                                AppLog.error(task.getException());
                                Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }

    }

    private void loadUserReview() {
        // Looks up the signed-in user's own review by its uid field to fill the write box and show
        // which way the user has already rated.
        firestore.collection("maps-infos").document(mapDoc.getId())
                .collection("reviews")
                .whereEqualTo("uid", UserSession.getUid())
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                        boolean reviewFound = false;
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot snapshot : task.getResult()) {
                                userReview = Comment.fromMap(snapshot.getData());
                                reviewWriteMessage.setText(userReview.getMessage(), TextView.BufferType.EDITABLE);
                                // Both icons are reset to the plain text colour first, then only
                                // the one matching the sign of the rate gets the quality colour; a
                                // rate of 0 leaves both plain.
                                likesImage.setColorFilter(resolveThemeColor(R.attr.colorDefaultText));
                                dislikesImage.setColorFilter(resolveThemeColor(R.attr.colorDefaultText));
                                int rate = userReview.getRate();
                                if (rate > 0)
                                    likesImage.setColorFilter(getQualityColor());
                                if (rate < 0)
                                    dislikesImage.setColorFilter(getQualityColor());
                                reviewFound = true;
                            }
                        } else {
                            Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.error(task.getException());
                        }
                        // When nothing is found or the read fails, an empty Comment is created so
                        // the like, dislike and send handlers can still proceed.
                        if (reviewFound) {
                            AppLog.log("Already reviewed");
                        } else {
                            userReview = new Comment();
                            AppLog.log("No user review");
                        }
                    }
                });
    }

    private void loadReviewerName(String uid, final TextView nameTV) {
        // The name is filled in after the review row is already on screen; on failure or a missing
        // profile the row keeps its layout default.
        firestore.collection("users").document(uid).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    UserProfile profile = UserProfile.fromMap(task.getResult().getData());
                    if (profile != null) {
                        nameTV.setText(profile.getNickname());
                    }
                }
            }
        });
    }

    private void addReviewView(final Comment comment) {
        LinearLayout reviewView = (LinearLayout) getLayoutInflater().inflate(R.layout.review_item, null);
        TextView authorText = reviewView.findViewById(R.id.reviewAuthorTextView);
        authorText.setFocusable(true);
        authorText.setClickable(true);
        authorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uid = comment.getAuthorUid();
                // The blocking loading dialog covers the profile read, and hideLoading runs on
                // both outcomes so it never stays up.
                showLoading();
                firestore.collection("users").document(uid).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            com.google.firebase.firestore.DocumentSnapshot snapshot = task.getResult();
                            // The profile and its snapshot are passed to ProfileActivity through
                            // static AppConfig fields.
                            AppConfig.currentProfile = UserProfile.fromMap(snapshot.getData());
                            AppConfig.profileDoc = snapshot;
                            Intent intent = new Intent(MapActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.error(task.getException());
                        }
                        hideLoading();
                    }
                });
            }
        });
        TextView message = reviewView.findViewById(R.id.reviewMessageTextView);
        loadReviewerName(comment.getAuthorUid(), authorText);
        message.setText(comment.getMessage());
        reviewsLayout.addView(reviewView);
    }

    public void onLikeClick(View view) {
        // Nothing to rate until loadUserReview has produced the user's review.
        if (userReview == null) {
            return;
        }
        // The rate is read before setUpvoted changes it, so submitLikeDislike can tell whether the
        // vote actually changed.
        int oldRate = this.userReview.getRate();
        this.userReview.setUpvoted();
        submitLikeDislike(userReview, oldRate);
    }

    public void onDislikeClick(View view) {
        if (userReview == null) {
            return;
        }
        // Same capture-then-change order as onLikeClick, for a downvote.
        int oldRate = this.userReview.getRate();
        userReview.setDownvoted();
        submitLikeDislike(userReview, oldRate);
    }

    private void submitLikeDislike(final Comment comment, final int oldRate) {
        if (UserSession.isLoggedIn()) {
            // The author uid is set on every send so the stored review always belongs to the
            // current user.
            comment.setAuthorUid(UserSession.getUid());
            // to avoid spamming likes and dislikes
            if (canRate) {
                // The review document id is the user's uid, so each user has one review per map
                // and every send overwrites it.
                firestore.collection("maps-infos").document(mapDoc.getId()).collection("reviews").document(UserSession.getUid()).set(comment.toMap()).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        AppLog.log("Succesfully updated review");
                        // Only after a successful write are the reviews rebuilt, the event logged
                        // and the map counts adjusted.
                        reloadReviews();
                        logCommentEvent(comment);
                        updateMapRates(comment, oldRate);
                    }
                })
                        .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                AppLog.error(e);
                                Toast.makeText(MapActivity.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            }
                        });
                // The flag drops when the write is started, so a failed write also starts the
                // cooldown.
                canRate = false;
                // Ticks every millisecond only to keep likeCooldownLeft current for the refusal
                // message.
                likeCooldownTimer = new CountDownTimer(AppConfig.cooldownMillis, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        likeCooldownLeft = millisUntilFinished;
                    }

                    @Override
                    public void onFinish() {
                        canRate = true;
                    }
                };
                likeCooldownTimer.start();
            } else {
                // a refused rating leaves the review's rate as it was
                userReview = new Comment(comment.getAuthorUid(), comment.getMessage(), oldRate);
                // Remaining time is rounded to whole seconds, e.g. 4600 ms left shows 5 and 1400
                // ms shows 1.
                String msgAnswerTime = String.format(getString(R.string.map_review_like_dislike_time_limit), "" + Math.round(likeCooldownLeft / 1000F));
                Toast.makeText(MapActivity.this, msgAnswerTime, Toast.LENGTH_LONG).show();
            }
        } else { // if not logged in tell user that we need him to login
            showLoginRequiredDialog();
        }
    }

    private void showLoginRequiredDialog() {
        Context wrapper = null;
        // The light app theme is the default; dark mode switches to the dark one, and tiers 1 to 3
        // replace either with that tier's alert-dialog style in the same mode.
        int theme = R.style.AppThemeLight;
        if (AppConfig.themeMode == 1) {
            theme = R.style.AppThemeDark;
            switch (map.getRatingTier()) {
                case 1: {
                    theme = R.style.MapQualityBasicAlertDialogThemeDark;
                    break;
                }
                case 2: {
                    theme = R.style.MapQualityProfessionalAlertDialogThemeDark;
                    break;
                }
                case 3: {
                    theme = R.style.MapQualityLegendaryAlertDialogThemeDark;
                    break;
                }
            }
        } else {
            switch (map.getRatingTier()) {
                case 1: {
                    theme = R.style.MapQualityBasicAlertDialogThemeLight;
                    break;
                }
                case 2: {
                    theme = R.style.MapQualityProfessionalAlertDialogThemeLight;
                    break;
                }
                case 3: {
                    theme = R.style.MapQualityLegendaryAlertDialogThemeLight;
                    break;
                }
            }
        }
        // Wrapping the activity in a ContextThemeWrapper styles only this dialog and leaves the
        // activity's own theme unchanged.
        wrapper = new ContextThemeWrapper(MapActivity.this, theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(getString(R.string.login_need_title));
        builder.setMessage(getString(R.string.login_comment_need_message));
        // will show dialog with Log In activity switcher
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            Intent intent = new Intent(MapActivity.this, SignInActivity.class);
            startActivity(intent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateMapRates(final Comment review, final int oldRate) {
        final int newRate = review.getRate();
        AppLog.log("updateRates() called; oldRate: " + oldRate + "; review hashMap: " + review.toMap().toString());
        // An unchanged rate, as when only the message was edited, skips the whole count update.
        if (oldRate != newRate) {
            firestore.collection("verified-maps").document(mapDoc.getId()).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                    if (task.isSuccessful()) {

                        com.google.firebase.firestore.DocumentSnapshot mapSnapshot = task.getResult();
                        // compare with the newest map from server, not to overwrite someone's like/dislike
                        MapInfo mapToUpdate = MapInfo.fromMap(mapSnapshot.getData());
                        // A map removed since the page opened has no counts to change.
                        if (mapToUpdate == null) {
                            showDeletedMap();
                            return;
                        }
                        // A change away from a positive rate moves one count from likes to
                        // dislikes, e.g. likes 10 and dislikes 3 become 9 and 4.
                        if (oldRate > 0) {
                            mapToUpdate.setLikes(mapToUpdate.getLikes() - 1);
                            mapToUpdate.setDislikes(mapToUpdate.getDislikes() + 1);
                            Toast.makeText(MapActivity.this, getString(R.string.map_rate_dislike), Toast.LENGTH_LONG).show();
                        }
                        // A change away from a negative rate moves one count from dislikes to
                        // likes.
                        if (oldRate < 0) {
                            mapToUpdate.setDislikes(mapToUpdate.getDislikes() - 1);
                            mapToUpdate.setLikes(mapToUpdate.getLikes() + 1);
                            Toast.makeText(MapActivity.this, getString(R.string.map_rate_like), Toast.LENGTH_LONG).show();
                        }
                        // A first vote adds to just one side; since the rates differ here, a
                        // newRate of 0 cannot reach this branch.
                        if (oldRate == 0) {
                            // post like
                            if (newRate > 0) {
                                mapToUpdate.setLikes(mapToUpdate.getLikes() + 1);
                                Toast.makeText(MapActivity.this, getString(R.string.map_rate_like), Toast.LENGTH_LONG).show();
                            } else { // or dislike
                                mapToUpdate.setDislikes(mapToUpdate.getDislikes() + 1);
                                Toast.makeText(MapActivity.this, getString(R.string.map_rate_dislike), Toast.LENGTH_LONG).show();
                            }
                        }
                        // The counts are floored at 0, so a stored count that is already 0 never
                        // goes negative after a decrement.
                        if (mapToUpdate.getLikes() < 0) {
                            mapToUpdate.setLikes(0);
                        }
                        if (mapToUpdate.getDislikes() < 0) {
                            mapToUpdate.setDislikes(0);
                        }
                        firestore.collection("verified-maps").document(mapToUpdate.getMapId()).set(mapToUpdate.toMap()).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // the rating is saved from the counts just written
                                    saveRating(mapToUpdate);
                                    reloadMap();
                                    AppLog.log("updated rate");
                                } else {
                                    AppLog.log("rate updating failed");
                                    AppLog.error(task.getException());
                                }
                            }
                        });
                    } else {
                        AppLog.error(task.getException());
                        Toast.makeText(MapActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private int resolveThemeColor(int resId) {
        // Resolves a theme attribute against the current theme and returns its raw data, which is
        // the colour value for colour attributes.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    private int getQualityColor() {
        int qualityTier = map.getRatingTier();
        // Tiers 1 to 3 use their fixed quality colours; any other tier falls back to the theme
        // accent.
        int qualityColor = resolveThemeColor(R.attr.colorAccent);
        switch (qualityTier) {

            case 1:
                qualityColor = getResources().getColor(R.color.mapQualityBasic);
                break;
            case 2:
                qualityColor = getResources().getColor(R.color.mapQualityProfessional);
                break;
            case 3:
                qualityColor = getResources().getColor(R.color.mapQualityLegendary);
                break;

        }
        return qualityColor;
    }

    private void applyQualityTheme() {
        int qualityTier = map.getRatingTier();
        // A value of -1 means no tier colour was chosen, which is how tier 0 leaves the bars and
        // buttons unchanged.
        int colorPrimary = -1, colorPrimaryDark = -1;
        ColorStateList tint = null;
        switch (qualityTier) {

            case 1:
                // basic
                colorPrimary = getResources().getColor(R.color.mapQualityBasic);
                colorPrimaryDark = getResources().getColor(R.color.mapQualityBasicPressed);
                // Colour state lists are read only on API 23 and up, so on older devices tint
                // stays null and the buttons are not recoloured.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    tint = getColorStateList(R.color.basic_tint);
                break;
            case 2:
                // professional
                colorPrimary = getResources().getColor(R.color.mapQualityProfessional);
                colorPrimaryDark = getResources().getColor(R.color.mapQualityProfessionalPressed);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    tint = getColorStateList(R.color.professional_tint);
                break;
            case 3:
                // legendary
                colorPrimary = getResources().getColor(R.color.mapQualityLegendary);
                colorPrimaryDark = getResources().getColor(R.color.mapQualityLegendaryPressed);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    tint = getColorStateList(R.color.legendary_tint);
                break;

        }
        if (colorPrimary != -1) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorPrimary));
            // Setting the status bar colour needs API 21 and the flag that lets the window draw
            // system bar backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(colorPrimaryDark);
                if (tint != null) {
                    installButton.setBackgroundTintList(tint);
                    playButton.setBackgroundTintList(tint);
                    deleteButton.setTextColor(colorPrimary);
                    cancelButton.setTextColor(colorPrimary);
                    downloadProgress.getIndeterminateDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    devStarImage.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    devStarText.setTextColor(colorPrimary);
                    // mutate() gives this EditText its own background drawable state, so the
                    // filter does not spread to other fields sharing the same drawable.
                    reviewWriteMessage.getBackground().mutate().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    // rating is percent of likes comparing to rate count
    private void saveRating(MapInfo map) {
        // Only a rating field is written to maps-infos; because set is called without merge
        // options, the document ends up holding just that field, while the reviews subcollection
        // under it lives at its own path.
        int rating = map.getLikePercent();
        HashMap<String, Object> data = new HashMap<>();
        data.put("rating", rating);
        firestore.collection("maps-infos").document(map.getMapId()).set(data).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AppLog.log("succesfully updated rating");
            }
        })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.log("error updating rating");
                    }
                });
    }

    // the rating and score are saved from the map as it is stored now, and only while it is in
    // verified-maps
    private void saveMapScore() {
        // Only the success listener is attached, so a failed read or a map missing from
        // verified-maps saves nothing and shows nothing.
        firestore.collection("verified-maps").document(map.parseMapIdFromTxt()).get().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onSuccess(com.google.firebase.firestore.DocumentSnapshot snapshot) {
                MapInfo stored = MapInfo.fromMap(snapshot.getData());
                if (stored != null) {
                    saveRating(stored);
                    saveMapScore(stored);
                }
            }
        });
    }

    private void saveMapScore(MapInfo map) {
        // The score is computed and logged, then the document is rewritten with map.toMap() under
        // the id from parseMapIdFromTxt.
        long score = map.calculateScore();
        AppLog.log(map.getName() + " score: " + score);
        firestore.collection("verified-maps").document(map.parseMapIdFromTxt()).set(map.toMap())
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.log("updated map score");
                        } else {
                            AppLog.log("map score updating failed");
                            AppLog.error(task.getException());
                        }

                    }
                });
    }

    public void onDonationClick(View view) {
        // Does nothing until loadAuthor has produced a profile.
        if (author != null) {
            showDonationDialog();
        }
    }

    private void showDonationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_author_donation_title));
        // Only reached with author already loaded, since onDonationClick checks it first.
        builder.setMessage(String.format(getString(R.string.map_author_donation_message), author.getNickname()));
        builder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateDonationVisibility() {
        // Authors with status 0 have the donation icon hidden; nothing here shows it again.
        if ((int) author.getStatus() == 0) {
            donationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Simply shows server-configured map info from already-loaded map
     */
    private void displayMapInfo() {
        mapNameText.setText(map.getName());
        descriptionText.setText(map.getMain());
        // Counts are turned into text by string concatenation, so a setText(int) call is never
        // made with them.
        likesText.setText("" + map.getLikes());
        dislikesText.setText("" + map.getDislikes());
        ratingText.setText(String.format(getString(R.string.main_map_item_rating), map.getLikePercent()));
        ratingText.setTextColor(map.getRatingColor());
        downloadsText.setText("" + map.getDownloads());
        String[] links = map.getLinks();
        int linksLength = links.length;
        // The joined string is built only for the log line below.
        String joinedLinks = "";
        for (int i = 0; i < links.length; i++) {
            joinedLinks += "" + links[i] + " ";
        }
        AppLog.log("links length: " + links.length + "; s: " + joinedLinks);
        // Null, empty and literal "null" entries are skipped and subtracted from linksLength, e.g.
        // ["a", "", "null"] shows one link and keeps the label.
        for (int i = 0; i < links.length; i++) {
            String link = links[i];
            if (link != null && !link.equals("") && !link.equals("null")) {
                addAuthorLink(link);
            } else {
                linksLength--;
            }
        }
        // The label is hidden only when no usable link is left.
        if (linksLength == 0) {
            authorLinksLabel.setVisibility(View.GONE);
        }
    }

    private void showDeletedMap() {

        // Replaces the name and description and blanks the counts; downloads, links and buttons
        // keep their old values.
        mapNameText.setText(getString(R.string.map_deleted_deleted));
        descriptionText.setText(getString(R.string.map_deleted_message));
        likesText.setText("");
        dislikesText.setText("");
        ratingText.setText("");
    }

    private void loadAuthor() {
        // On a successful read with no profile the author name shows "not found" and stops
        // reacting to taps; a failed read leaves it unchanged.
        firestore.collection("users").document(map.getAuthorId()).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    author = UserProfile.fromMap(task.getResult().getData());
                    if (author != null) {
                        authorNameText.setText(author.getNickname());
                        updateDonationVisibility();
                    } else {
                        authorNameText.setText(getString(R.string.not_found));
                        authorNameText.setClickable(false);
                        authorNameText.setFocusable(false);
                    }
                }
            }
        });
    }

    /**
     * Hides the dev star image and label
     */
    void hideDevStar() {
        // INVISIBLE rather than GONE keeps the star's space in the layout, so neighbouring views
        // do not shift.
        devStarImage.setVisibility(View.INVISIBLE);
        devStarText.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels map downloading (if task is in progress)
     * Shows "Install" button
     * Hides "Cancel" button
     */
    void showInstallButton() {
        // cancel(true) may interrupt the running download, and a cancelled AsyncTask skips
        // onPostExecute, so the download-count update in onDownloadClick does not run.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        installButton.setClickable(true); // show "Install" button
        installButton.animate().setDuration(250).alpha(1).start();
        cancelButton.setClickable(false); // hide "Cancel" button
        cancelButton.animate().setDuration(250).alpha(0).start();
        downloadProgress.animate().setDuration(250).alpha(0).start();
    }

    /**
     * Hides "Install" button
     * Shows "Cancel" button
     * Called when "Install" clicked
     */
    void showCancelButton() {
        // The reverse of showInstallButton; it does not start the download itself.
        cancelButton.setClickable(true);
        cancelButton.animate().setDuration(250).alpha(1).start();
        downloadProgress.animate().setDuration(250).alpha(1).start();
        // hide "Install" button
        installButton.setClickable(false);
        installButton.animate().setDuration(250).alpha(0).start();
    }

    /**
     * Shows/hides "Install" button depending on is map downloaded
     */

    void updateDownloadButtons() {
        // The file is checked again so the buttons follow the disk rather than a stale flag; when
        // it is missing, showInstallButton also cancels any running task.
        mapDownloaded = isMapDownloaded(map.getName());
        if (mapDownloaded) {
            // show "playButton/delete" buttons
            deleteButton.setClickable(true);
            deleteButton.animate().setDuration(255).alpha(1).start();
            playButton.setClickable(true);
            playButton.animate().setDuration(255).alpha(1).start();
            // hide "Cancel" button
            cancelButton.setClickable(false);
            cancelButton.animate().setDuration(255).alpha(0).start();
            downloadProgress.animate().setDuration(255).alpha(0).start();
        } else {
            showInstallButton();
        }
    }

    /**
     * Binds helper object fields to page views from layout XML
     */
    void bindViews() {
        // The banner starts hidden and is shown only by loadAd.
        bannerAd = findViewById(R.id.mapBannerAdView);
        bannerAd.setVisibility(View.GONE);
        authorLinksLayout = findViewById(R.id.mapAuthorLinksLinearLayout);
        authorLinksLabel = findViewById(R.id.mapAuthorLinksTextView);
        installButton = findViewById(R.id.pageInstallButton);
        mapNameText = findViewById(R.id.pageMapName);
        devStarImage = findViewById(R.id.pageMapDevStarImageView);
        devStarText = findViewById(R.id.pageMapDevStar);
        descriptionText = findViewById(R.id.pageMapDescription);
        likesText = findViewById(R.id.pageMapLikes);
        dislikesText = findViewById(R.id.pageMapDislikes);
        cancelButton = findViewById(R.id.pageCancelButton);
        ratingText = findViewById(R.id.pageMapRating);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        donationImage = findViewById(R.id.pageAuthorDonationImageView);
        // A swipe calls reloadMap, which clears the refresh spinner in its Firestore callback.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes page by swiping on screen top
                reloadMap();
            }
        });
        downloadProgress = findViewById(R.id.pageDownloadProgressBar);
        cancelButton = findViewById(R.id.pageCancelButton);
        playButton = findViewById(R.id.pagePlayButton);
        deleteButton = findViewById(R.id.pageDeleteButton);
        authorNameText = findViewById(R.id.pageMapAuthor);
        mapIcon = findViewById(R.id.pageMapIconImageView);
        reviewsLayout = findViewById(R.id.pageReviewsLinearLayout);
        downloadsText = findViewById(R.id.pageDownloadsTextView);
        // Built here once and reused by showLoading and hideLoading; setCancelable(false) keeps
        // back presses from closing it.
        loadingDialog = new AlertDialog.Builder(MapActivity.this)
                .setTitle(R.string.login_loading)
                .setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false)
                .create();
        likesImage = findViewById(R.id.pageLikesImageView);
        dislikesImage = findViewById(R.id.pageDislikesImageView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {// Inflate the menu; this adds items to the action bar if it is present.
        // Premium users get the admin menu; everyone else gets the normal menu with share and
        // report.
        if (!AppConfig.premium) {
            getMenuInflater().inflate(R.menu.map, menu);
        } else {
            getMenuInflater().inflate(R.menu.admin_map, menu);
        }

        return true;
    }


    /**
     * Provides action bar menu buttons functionality
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {

            // The home arrow closes the activity rather than navigating up through a parent.
            case android.R.id.home: {
                finish();
                break;

            }
            case R.id.mapShare: {
                shareMap();
                // share map using a dynamic link
                break;
            }
            case R.id.mapReport: {
                reportMap();
                // report to admins that something in map is wrong
                break;
            }

        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void shareMap() {
        // The share text is the dynamic link's URI, built on the device from the map id.
        Uri uri = buildShareUri();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.map_share_using)));
    }

    public Uri buildShareUri() {
        Uri link = Uri.parse("https://www.mapshare.example/map/" + map.getMapId());
        // buildDynamicLink assembles a long link locally without a network call, so it returns at
        // once with the map id in the deep link and the package name as Android parameters.
        return com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(link)
                .setDomainUriPrefix("https://links.mapshare.example")
                .setAndroidParameters(new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder("com.example.mapshare").build())
                .buildDynamicLink().getUri();
    }

    /**
     * Starts downloading the map with a MapDownloadTask
     */
    public void onDownloadClick(View view) {
        // Without storage permission the tap is ignored silently.
        if (!AppConfig.storagePermissionGranted) {
            return;
        }
        showCancelButton();
        // The event carries the download count from before this download.
        logDownloadEvent();
        downloadTask = new MapDownloadTask(getApplicationContext(), map) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void v) {
                // onPostExecute runs on the UI thread after a download that was not cancelled, so
                // the views and Firestore can be used here directly.
                super.onPostExecute(v);
                // check if map downloaded
                if (MapActivity.this.isMapDownloaded(MapActivity.this.map.getName())) {
                    AppLog.log("map downloading complete; mapName: " + MapActivity.this.map.getName() + "; mapId: " + MapActivity.this.map.getMapId());
                    MapActivity.this.firestore.collection("verified-maps").document(MapActivity.this.map.getMapId())
                            .get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                // The counter is raised on a fresh read so downloads by others are
                                // kept, e.g. 41 stored becomes 42.
                                MapInfo newest = MapInfo.fromMap(task.getResult().getData());
                                // A map removed meanwhile has no count to update.
                                if (newest == null) {
                                    return;
                                }
                                long newestDownloads = newest.getDownloads();
                                newestDownloads++;
                                newest.setDownloads(newestDownloads);
                                MapActivity.this.firestore.collection("verified-maps")
                                        .document(MapActivity.this.map.getMapId())
                                        .set(newest.toMap())
                                        // update downloads firestore parameter
                                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    AppLog.log("downloads parameter updated");
                                                } else {
                                                    AppLog.log("downloads parameter updating failed");
                                                    AppLog.error(task.getException());
                                                }
                                            }
                                        });
                            } else {
                                AppLog.log("loading newest document failed");
                                AppLog.error(task.getException());
                            }
                        }
                    });
                } else {
                    // will show install button
                    MapActivity.this.updateActionButtons(false);
                }
                // Always runs last so the buttons match what is on disk whatever happened above.
                MapActivity.this.updateDownloadButtons();
            }
        };
        downloadTask.execute();

    }

    /**
     * Logs the map's current counts and tier as one analytics event when a download starts.
     */
    private void logDownloadEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("map_name", map.getName());
        bundle.putString("map_id", map.getMapId());
        bundle.putInt("map_rating", map.getLikePercent());
        bundle.putInt("map_quality", map.getRatingTier());
        bundle.putLong("map_downloads", map.getDownloads());

        analytics.logEvent("map_download", bundle);
    }

    /**
     * Cancels map downloading process
     */
    public void onCancelDownloadClick(View view) {
        // Cancelling is the same as going back to the install state, which also cancels the
        // running task.
        showInstallButton();


    }

    /**
     * Deletes the downloaded map and its info file
     */
    public void onDeleteClick(View view) {

        // The toast shows unless both files were deleted, so no permission, a missing info file or
        // any failed delete all report an error even if the map itself is gone.
        boolean mapDeleted = false;
        boolean infoDeleted = false;
        if (AppConfig.storagePermissionGranted) {
            String path = "";
            path += Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/" + map.getName();
            File mapsFolder = new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps");
            File mapToDelete = new File(path + "." + AppConfig.mapFileExtension);
            File mapInfoToDelete = new File(path + ".txt");
            // Each file is deleted only when its canonical path is inside the Custom Maps folder,
            // so a name containing "../" cannot point elsewhere.
            if (mapToDelete.exists() && isInsideFolder(mapsFolder, mapToDelete)) {
                mapDeleted = mapToDelete.delete();
            }
            if (mapInfoToDelete.exists() && isInsideFolder(mapsFolder, mapInfoToDelete)) {
                infoDeleted = mapInfoToDelete.delete();
            }
        }
        if (mapDeleted == false || infoDeleted == false) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
        // check if map removed and rebuild UI
        reloadMap();
    }


    private boolean writeAutoStartFile() {
        // The auto-start file in the Custom Maps folder is overwritten with the map name, in the
        // platform default charset, so the game can pick which map to open.
        try {
            File autoStartFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/AutoStartCustom.txt");
            if (!autoStartFile.exists()) {
                autoStartFile.createNewFile();
            }
            try {
                FileOutputStream autoStartOutput = new FileOutputStream(autoStartFile);
                try {
                    // true is returned only when both the write and the close succeed.
                    autoStartOutput.write(map.getName().getBytes());
                } catch (Throwable ignored) {
                    // a failed write fails the start, so the game does not start with a wrong map
                    autoStartOutput.close();
                    return false;
                }
                autoStartOutput.close();
                return true;
            } catch (Exception e) {
                AppLog.error(e);
                return false;
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            AppLog.error(e);
            return false;
        }
    }

    /**
     * Builds and writes AutoStartCustom.txt file
     * Launches Block Strike if the game is installed
     * Shows error dialog with "install" switcher if game not installed
     */

    public void onPlayClick(View view) {
        // The game is launched only after the auto-start file is written, so it starts with this
        // map selected.
        if (writeAutoStartFile()) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.rexetstudio.blockstrike");
            // A null launch intent means the game's package is not installed, which leads to a
            // dialog offering its store page.
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                // The dialog theme is chosen the same way as in showLoginRequiredDialog: dark or
                // light, with the map's tier style over it.
                int theme = R.style.AppThemeLight;
                if (AppConfig.themeMode == 1) {
                    theme = R.style.AppThemeDark;
                    switch (map.getRatingTier()) {
                        case 1: {
                            theme = R.style.MapQualityBasicAlertDialogThemeDark;
                            break;
                        }
                        case 2: {
                            theme = R.style.MapQualityProfessionalAlertDialogThemeDark;
                            break;
                        }
                        case 3: {
                            theme = R.style.MapQualityLegendaryAlertDialogThemeDark;
                            break;
                        }
                    }
                } else {
                    switch (map.getRatingTier()) {
                        case 1: {
                            theme = R.style.MapQualityBasicAlertDialogThemeLight;
                            break;
                        }
                        case 2: {
                            theme = R.style.MapQualityProfessionalAlertDialogThemeLight;
                            break;
                        }
                        case 3: {
                            theme = R.style.MapQualityLegendaryAlertDialogThemeLight;
                            break;
                        }
                    }
                }
                Context context = new ContextThemeWrapper(MapActivity.this, theme);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.error));
                builder.setMessage(getResources().getString(R.string.no_game));
                builder.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.rexetstudio.blockstrike"));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads map info and reviews from Firestore
     */
    void reloadMap() {
        // Starts again from the copies in AppConfig, so changes made to map on this page are
        // dropped before the fresh read.
        map = AppConfig.openedMap;
        mapDoc = AppConfig.openedMapDoc;
        mapDownloaded = isMapDownloaded(map.getName());
        cancelButton.setClickable(false);
        cancelButton.setAlpha(0f);
        downloadProgress.setAlpha(0f);
        // Links are cleared here because displayMapInfo adds them again in the callback.
        authorLinksLayout.removeAllViews();
        updateActionButtons(false);
        firestore.collection("verified-maps").document(mapDoc.getId()).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    // The freshly read map replaces the field, so the info, reviews and theme are
                    // rebuilt from stored data.
                    map = MapInfo.fromMap(task.getResult().getData());
                    if (map != null) {
                        displayMapInfo();
                        reloadReviews();
                        applyQualityTheme();
                    } else {
                        showDeletedMap();
                        // The page's actions keep working on the opened map.
                        map = AppConfig.openedMap;
                    }
                }
                // Runs after every read, successful or not, so the swipe spinner always stops.
                refreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Loads map icon into the icon view
     */
    void loadMapIcon() {
        // isIconCached is used only for the log line; MapIconCache does the loading.
        AppLog.log("loadMapIcon() called; isIconCached(): " + isIconCached());
        MapIconCache.loadIcon(map, mapIcon);
    }

    private boolean isIconCached() {
        boolean exists = false;
        if (AppConfig.storagePermissionGranted) {
            String path = "";
            // The cached icon is looked for as .cache/<mapId>.png under the Icons folder; without
            // storage permission the answer is always false.
            path += Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/Icons/" + ".cache/" + map.getMapId() + ".png";
            File iconFile = new File(path);
            if (iconFile.exists()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Checks if map is downloaded in map directory
     * If not found simply returns false
     * If map found but map info file doesn't, creates map info file
     */
    boolean isMapDownloaded(String mapName) {
        // Without storage permission the map always counts as not downloaded.
        boolean downloaded = false;
        if (AppConfig.storagePermissionGranted) {
            File mapsFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps");
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/" + mapName + "." + AppConfig.mapFileExtension;
            File mapFile = new File(path);
            // A map counts as downloaded when its file exists inside the Custom Maps folder,
            // whether or not the info file could be created.
            if (mapFile.exists() && isInsideFolder(mapsFolder, mapFile)) {
                File infoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/" + mapName + ".txt");
                // A missing info file is created holding the id of the map field, not one derived
                // from mapName, so callers pass map.getName().
                if (!infoFile.exists() && isInsideFolder(mapsFolder, infoFile)) {
                    try {
                        infoFile.createNewFile();
                        OutputStream output = new FileOutputStream(infoFile);
                        output.write(map.getMapId().getBytes());
                        output.close();
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }
                downloaded = true;
            }
        }
        return downloaded;
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, and the separator appended keeps a
            // sibling such as "Custom Maps2" from matching "Custom Maps". An IOException counts as
            // outside.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Shows loading dialog with spinner + "Loading ..."
     */
    void showLoading() {
        loadingDialog.show();
    }

    /**
     * Hides loading dialog with spinner + "Loading ..."
     */
    void hideLoading() {
        // hide() keeps the dialog object, so showLoading can show it again.
        loadingDialog.hide();
    }

    /**
     * Shows "Install" or delete/play buttons depending on whether the map file exists
     */
    void updateActionButtons(boolean clickCancelInstead) {
        // The cancel button and progress bar are always hidden first, so whatever was on screen
        // before, only one button set ends up visible.
        cancelButton.setClickable(false);
        cancelButton.animate().setDuration(250).alpha(0).start();
        downloadProgress.animate().setDuration(250).alpha(0).start();
        // When the map is missing, delete, play and progress drop to alpha 0 at once, and only
        // install fades in.
        if (!isMapDownloaded(map.getName())) {
            deleteButton.setClickable(false);
            deleteButton.setAlpha(0f);
            playButton.setClickable(false);
            playButton.setAlpha(0f);
            downloadProgress.setAlpha(0f);
            installButton.setClickable(true);
            installButton.animate().setDuration(250).alpha(1).start();
        } else {
            // A running download is cancelled only when clickCancelInstead is true and the file
            // already exists.
            if (clickCancelInstead && downloadTask != null)
                downloadTask.cancel(true);
            deleteButton.setClickable(true);
            deleteButton.animate().setDuration(250).alpha(1).start();
            playButton.setClickable(true);
            playButton.animate().setDuration(250).alpha(1).start();
            installButton.setClickable(false);
            installButton.animate().setDuration(250).alpha(0).start();
        }

    }

    /**
     * Initializes Firebase objects
     */
    void initFirebase() {
        firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        // The current user is read once here; later sign-ins reach the fields only through
        // authListener.
        currentUser = auth.getCurrentUser();
        storage = com.google.firebase.storage.FirebaseStorage.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
    }

}
