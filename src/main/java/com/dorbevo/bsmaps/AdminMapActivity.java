/*
 * Runs a moderator's page for one custom map. It shows the map chosen elsewhere
 * (AppConfig.openedMap and AppConfig.openedMapDoc), refreshes it from the Firestore
 * "verified-maps" collection, and lists reviews from that map's "reviews" subcollection under
 * "maps-infos". currentMap and mapDoc are the shared state that every loader and writer builds its
 * document paths from, so onCreate sets them, binds the views and calls initFirebase before any
 * query runs. Sending a review, liking and disliking all go through rateReview, which stores the
 * user's review; updateRates then changes the map's counts and reloads the page. The local buttons
 * install, delete and launch the map file under the custom maps folder on external storage, and
 * the options menu copies or moves the map document between the verified and blocked collections.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AdminMapActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set in initFirebase, which onCreate calls before any load. Every method that reads or writes
     * documents goes through this field.
     */
    private com.google.firebase.firestore.FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private com.google.firebase.auth.FirebaseUser currentUser;
    /**
     * The opened map's Firestore document. Only its id is used, as the key under "maps-infos" for
     * reviews and under "verified-maps" for the stored map.
     */
    private com.google.firebase.firestore.DocumentSnapshot mapDoc;
    private com.google.firebase.storage.FirebaseStorage storage;
    private Button installButton, playButton, deleteButton, cancelButton;
    private ProgressBar downloadProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView mapNameText, mapDescriptionText, mapLikesText, mapDislikesText, mapRatingText, authorText, downloadsText;
    /**
     * The map shown on the page. reloadMap replaces it with the stored copy, and falls back to
     * AppConfig.openedMap when the stored copy is gone, so the code that dereferences it keeps a
     * value.
     */
    private MapInfo currentMap;
    private UserProfile authorProfile;
    /**
     * The download in progress, if any. showInstallState and updateDownloadButtons(true) cancel it
     * with interruption.
     */
    private MapDownloadTask downloadTask;

    private ImageView mapIconImage, mapDevStarImage, donationImage;
    private TextView mapDevStarText;
    /**
     * The last decoded icon. cacheIcon writes it to disk and returns early while it is null.
     */
    private Bitmap iconBitmap;

    private LinearLayout reviewsLayout;
    private ArrayList<Comment> reviews;

    private boolean mapInstalled;

    /**
     * The signed-in user's review of this map. loadUserReview sets it asynchronously, either to
     * the stored review or to a new empty Comment, and until then the like, dislike and send
     * handlers return without doing anything.
     */
    private Comment userReview;

    /**
     * Cleared when a review write starts and set again by likeTimer's onFinish, so at most one
     * write is started per cooldown period.
     */
    private boolean canRate = true;
    private CountDownTimer likeTimer;
    /**
     * Milliseconds left in the cooldown, updated on every tick. Only the refusal toast in
     * rateReview reads it.
     */
    private long likeTimeLeft = 0L;

    /**
     * Cursor for the next review page: the last snapshot added by loadMapReviews. The non-launch
     * branch needs it to be set by an earlier page.
     */
    private com.google.firebase.firestore.DocumentSnapshot lastReviewSnapshot;
    /**
     * At most one review found by loadPointerReviews. The first review page starts after it.
     */
    private com.google.firebase.firestore.DocumentSnapshot pointerReviewSnapshot;

    /**
     * Built once in bindViews as a non-cancelable dialog and reused; showLoading and hideLoading
     * toggle it.
     */
    private AlertDialog loadingDialog;

    private LinearLayout reviewWriteLayout;
    private TextView reviewWriteAuthorText;
    private TextView reviewWriteCharsText;
    private EditText reviewWriteEditText;

    private AdView bannerAdView;

    //QUALITY
    private ImageView likesImage, dislikesImage;

    private FirebaseAnalytics analytics;

    /**
     * Opens ProfileActivity by handing the profile over through the static
     * AppConfig.currentProfile. The tap does nothing until loadAuthor has found a profile.
     */
    public void onOpenAuthorProfileClick(View v) {
        if (authorProfile != null) {
            AppConfig.currentProfile = authorProfile;
            Intent openProfileIntent = new Intent(this, ProfileActivity.class);
            startActivity(openProfileIntent);
        }
    }

    /**
     * Rebuilds the review list from scratch: it clears the container, adds a fresh write box,
     * recolors it for the map's tier, then reloads the pointer, the review pages and the user's
     * own review. The write box has to be added first, because loadUserReview later fills its
     * EditText.
     */
    private void resetReviews() {
        reviewsLayout.removeAllViews();
        addReviewWriteView();
        applyQualityTheme();
        loadPointerReviews(true);
        loadUserReview();
    }

    /**
     * Inflates the write box and adds it as the first child of reviewsLayout. The maximum message
     * length depends on the user's status, and the counter text shows "typed / limit" on every
     * change.
     */
    private void addReviewWriteView() {
        reviewWriteLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.review_write_item, null);
        reviewWriteEditText = (EditText) reviewWriteLayout.findViewById(R.id.reviewWriteMessageEditText);
        reviewWriteAuthorText = (TextView) reviewWriteLayout.findViewById(R.id.reviewWriteAuthorTextView);
        reviewWriteAuthorText.setText(UserSession.getNickname());
        reviewWriteCharsText = (TextView) reviewWriteLayout.findViewById(R.id.reviewWriteCharsTextView);
        // Status 9 or above gets AppConfig.imageMaxSide. Statuses 0 to 3 get the four AppConfig
        // values in order. Any other status, such as 4 to 8 or a negative value, gets 0, and a
        // LengthFilter of 0 lets no text be entered at all.
        final int limit;
        if (UserSession.getStatus() >= 9L) {
            limit = AppConfig.imageMaxSide;
        } else {
            switch ((int) UserSession.getStatus()) {
                case 0:
                    limit = AppConfig.thumbSizeSmall;
                    break;
                case 1:
                    limit = AppConfig.thumbSizeMedium;
                    break;
                case 2:
                    limit = AppConfig.thumbSizeLarge;
                    break;
                case 3:
                    limit = AppConfig.imageMaxSide;
                    break;
                default:
                    limit = 0;
                    break;
            }
        }
        // LengthFilter truncates typed or pasted text to limit characters, so the length seen in
        // onTextChanged never exceeds limit.
        InputFilter[] limitFilters = {new InputFilter.LengthFilter(limit)};
        reviewWriteEditText.setFilters(limitFilters);
        reviewWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full text is read from the EditText rather than from the changed span s, so
                // the counter always shows the whole length. For example, 37 characters with a
                // limit of 100 fill the format with "37" and "100".
                String text = reviewWriteEditText.getText().toString();
                reviewWriteCharsText.setText(String.format(getString(R.string.map_review_chars), "" + text.length(), "" + limit));
                // The dialog appears only at the cap, and only for limits below
                // AppConfig.imageMaxSide. So status 3 and status 9 or above never see it, while
                // the lower tiers see it each time an edit leaves the text at its maximum.
                if (text.length() >= limit && limit < AppConfig.imageMaxSide) {
                    showReviewLengthDialog();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The box is added without layout params, so the container's defaults apply. It is added
        // before any review rows, which are appended later by addReviewView.
        reviewsLayout.addView(reviewWriteLayout);
    }

    /**
     * The positive button opens SettingsActivity. Cancel simply closes the dialog.
     */
    private void showReviewLengthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_review_out_of_length_title));
        builder.setMessage(getString(R.string.map_review_out_of_length_message));
        builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent openSettingsIntent = new Intent(AdminMapActivity.this, SettingsActivity.class);
                startActivity(openSettingsIntent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Saves the text of the user's review with the rate it already has. Because the same value is
     * passed as the old rate, updateRates sees no change, and the like and dislike counts are not
     * touched.
     */
    public void onSendUserReviewClick(View v) {
        if (UserSession.isLoggedIn()) {
            if (userReview == null) {
                return;
            }
            // The message is set on userReview before the blank check, so a rejected blank text
            // still stays in the object that the next like or dislike will write.
            String comment = reviewWriteEditText.getText().toString();
            userReview.setMessage(comment);
            // Only space characters are removed before the check, so text made of tabs or newlines
            // counts as non-empty. "   " is rejected; " a " is sent.
            if (!comment.replace(" ","").equals("")) {
                rateReview(userReview, userReview.getRate());
            } else {
                Toast.makeText(this, getString(R.string.map_review_error_empty), Toast.LENGTH_LONG).show();
            }
        } else {
            showLoginDialog();
        }
    }

    /**
     * Sends a "map_comment" analytics event with the map's name, id, like percent, tier and
     * downloads, plus the review's rate and message. rateReview calls it after a successful write.
     */
    private void logCommentEvent(Comment comment) {
        Bundle params = new Bundle();
        params.putString("map_name", currentMap.getName());
        params.putString("map_id", currentMap.getMapId());
        params.putInt("map_rating", currentMap.getLikePercent());
        params.putInt("map_quality", currentMap.getRatingTier());
        params.putLong("map_downloads", currentMap.getDownloads());
        params.putInt("comment_rate", comment.getRate());
        params.putString("comment_value", comment.getMessage());
        analytics.logEvent("map_comment", params);
    }

    /**
     * First step of loading reviews. It fetches at most one review, ordered by message descending
     * and starting at the empty string, and keeps it as pointerReviewSnapshot. On success it
     * chains to loadMapReviews. On failure it shows a toast and the list stays empty.
     */
    private void loadPointerReviews(final boolean launch) {
        AppLog.log("preLoadMapReviews() called; launch: " + launch);
        firestore.collection("maps-infos")
                .document(mapDoc.getId())
                .collection("reviews")
                .orderBy("message", Query.Direction.DESCENDING)
                .startAt(new Object[]{""})
                .limit(1L)
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AppLog.log("loaded pointer reviews; count: " + task.getResult().size());
                            // With limit(1) the loop runs zero or one times. When nothing matches,
                            // pointerReviewSnapshot keeps whatever value it already had.
                            for (QueryDocumentSnapshot snapshot : task.getResult()) {
                                pointerReviewSnapshot = snapshot;
                            }
                            // Called only after the pointer query finishes, so the first page sees
                            // the pointer's final value.
                            loadMapReviews(launch);
                        } else {
                            Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.log("loading pointer reviews failed");
                            AppLog.log(task.getException());
                        }
                    }
                });
    }

    /**
     * Loads one page of reviews ordered newest first by time, with message as the tie-breaker.
     * launch selects the first page, which starts after the pointer and uses firstReviewPageSize;
     * any other value continues after lastReviewSnapshot and uses reviewPageSize.
     */
    private void loadMapReviews(final boolean launch) {
        AppLog.log("loadMapReviews() called; launch: " + launch);
        if (launch) {
            Query query = firestore.collection("maps-infos")
                    .document(mapDoc.getId())
                    .collection("reviews")
                    .orderBy("time", Query.Direction.DESCENDING)
                    .orderBy("message", Query.Direction.ASCENDING);
            // startAfter with a snapshot uses that document's values for the orderBy fields, time
            // and message. Without a pointer the page starts at the newest review.
            if (pointerReviewSnapshot != null) {
                query = query.startAfter(pointerReviewSnapshot);
            }
            // The first page uses firstReviewPageSize, and later pages use reviewPageSize.
            query.limit(AppConfig.firstReviewPageSize)
                    .get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                AppLog.log("reviews loaded; count: " + task.getResult().size());
                                Comment review;
                                // Each review row is appended in query order below the write box.
                                // The cursor advances only for snapshots that parse into a
                                // Comment.
                                for (QueryDocumentSnapshot snapshot: task.getResult()) {
                                    review = Comment.fromMap(snapshot.getData());
                                    if (review != null) {
                                        addReviewView(review);
                                        lastReviewSnapshot = snapshot;
                                    }
                                }
                            } else {
                                AppLog.log("loading reviews failed");
                                AppLog.log(task.getException());
                                Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            // The next page continues from the last review already shown and takes up to
            // AppConfig.reviewPageSize more, appending them after the existing rows.
            firestore.collection("maps-infos")
                    .document(mapDoc.getId())
                    .collection("reviews")
                    .orderBy("time", Query.Direction.DESCENDING)
                    .orderBy("message", Query.Direction.ASCENDING)
                    .startAfter(lastReviewSnapshot)
                    .limit(AppConfig.reviewPageSize)
                    .get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                Comment review;
                                for (QueryDocumentSnapshot snapshot: task.getResult()) {
                                    review = Comment.fromMap(snapshot.getData());
                                    addReviewView(review);
                                    lastReviewSnapshot = snapshot;
                                }
                            } else {
                                AppLog.log(task.getException());
                                Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Looks up the signed-in user's own review by its "uid" field. It fills the write box with
     * that review's message and tints the like or dislike icon to match its rate. If nothing is
     * found, or the query fails, userReview becomes a new empty Comment, which lets the like and
     * dislike handlers start working.
     */
    private void loadUserReview() {
        firestore.collection("maps-infos")
                .document(mapDoc.getId())
                .collection("reviews")
                .whereEqualTo("uid", UserSession.getUid())
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                        // If several documents match, each one overwrites userReview and the tints
                        // in turn, so the last one returned wins.
                        boolean hasUserComment = false;
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot snapshot: task.getResult()) {
                                hasUserComment = true;
                                userReview = Comment.fromMap(snapshot.getData());
                                reviewWriteEditText.setText(userReview.getMessage(), TextView.BufferType.EDITABLE);
                                //UPDATE LIKES
                                likesImage.setColorFilter(resolveThemeColor(R.attr.colorDefaultText));
                                dislikesImage.setColorFilter(resolveThemeColor(R.attr.colorDefaultText));
                                int userMapRate = userReview.getRate();
                                if (userMapRate > 0) {
                                    likesImage.setColorFilter(getQualityColor());
                                }
                                if (userMapRate < 0) {
                                    dislikesImage.setColorFilter(getQualityColor());
                                }
                            }
                        } else {
                            Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                            AppLog.log(task.getException());
                        }
                        // This runs after a failed query too, so a failure also leaves an empty
                        // Comment to rate with.
                        if (hasUserComment) {
                            AppLog.log("Already reviewed");
                        } else {
                            userReview = new Comment();
                            AppLog.log("No user review");
                        }
                    }
                });
    }

    /**
     * Fills textView with the nickname from "users/<uid>" once the read finishes. A failed read or
     * a missing profile leaves the view's text as it was.
     */
    private void loadAuthorName(String uid, final TextView textView) {
        firestore.collection("users")
                .document(uid)
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            UserProfile profile = UserProfile.fromMap(task.getResult().getData());
                            if (profile != null) {
                                textView.setText(profile.getNickname());
                            }
                        }
                    }
                });
    }

    /**
     * Builds one review row and appends it to reviewsLayout. The author name is filled in
     * asynchronously by loadAuthorName, and a tap on the name opens that author's profile.
     */
    private void addReviewView(final Comment review) {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.review_item, null);
        TextView authorView = (TextView) layout.findViewById(R.id.reviewAuthorTextView);
        authorView.setFocusable(true);
        authorView.setClickable(true);
        // A tap reads the author's user document, stores both the parsed profile and the raw
        // snapshot in AppConfig for ProfileActivity, and starts that activity. The loading dialog
        // covers the read.
        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = review.getAuthorUid();
                showLoading();
                firestore.collection("users")
                        .document(uid)
                        .get()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    com.google.firebase.firestore.DocumentSnapshot doc = task.getResult();
                                    AppConfig.currentProfile = UserProfile.fromMap(doc.getData());
                                    AppConfig.profileDoc = doc;
                                    Intent profileIntent = new Intent(AdminMapActivity.this, ProfileActivity.class);
                                    startActivity(profileIntent);
                                } else {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.log(task.getException());
                                }
                                // hideLoading runs on both the success and the failure path, so
                                // the non-cancelable dialog never stays up after the read.
                                hideLoading();
                            }
                        });
            }
        });
        TextView messageView = (TextView) layout.findViewById(R.id.reviewMessageTextView);
        // The row is added right after this call returns, so its author name appears later, once
        // the users read completes.
        loadAuthorName(review.getAuthorUid(), authorView);
        messageView.setText(review.getMessage());
        reviewsLayout.addView(layout);
    }

    public void onLikeClick(View v) {
        // Nothing to rate until loadUserReview has produced the user's review.
        if (userReview == null) {
            return;
        }
        // The old rate is captured before the review is changed, so updateRates can tell which
        // transition happened.
        int oldUserRate = userReview.getRate();
        userReview.setUpvoted();
        rateReview(userReview, oldUserRate);
    }

    /**
     * Same steps as onLikeClick, with setDownvoted in place of setUpvoted.
     */
    public void onDislikeClick(View v) {
        if (userReview == null) {
            return;
        }
        int oldUserRate = userReview.getRate();
        userReview.setDownvoted();
        rateReview(userReview, oldUserRate);
    }

    /**
     * Writes review to "maps-infos/<mapId>/reviews/<uid>", with the signed-in user's uid as the
     * document id. set replaces any earlier review by the same user, so each user has one review
     * document per map. When the write succeeds, the list is rebuilt, the event is logged and the
     * counts are updated.
     */
    private void rateReview(final Comment review, final int oldUserRate) {
        if (UserSession.isLoggedIn()) {
            // The author uid is stamped before the write, so the stored review carries the uid
            // that loadUserReview searches for.
            review.setAuthorUid(UserSession.getUid());
            if (canRate) {
                firestore.collection("maps-infos")
                        .document(mapDoc.getId())
                        .collection("reviews")
                        .document(UserSession.getUid())
                        .set(review.toMap())
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                AppLog.log("Succesfully updated review");
                                // These three calls run only after a successful write.
                                // resetReviews reloads the list, which includes the review just
                                // written.
                                resetReviews();
                                logCommentEvent(review);
                                updateRates(review, oldUserRate);
                            }
                        }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.log(e);
                        Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                    }
                });

                // The lock is set as soon as the write is started, not on success, so a failed
                // write still blocks rating for AppConfig.cooldownMillis ms.
                canRate = false;
                // A 1 ms tick interval keeps likeTimeLeft close to the real remaining time for the
                // refusal toast.
                likeTimer = new CountDownTimer(AppConfig.cooldownMillis, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        likeTimeLeft = millisUntilFinished;
                    }

                    @Override
                    public void onFinish() {
                        canRate = true;
                    }
                };
                likeTimer.start();
            } else {
                // a refused rating leaves the review's rate as it was
                userReview = new Comment(review.getAuthorUid(), review.getMessage(), oldUserRate);
                // Remaining seconds are rounded to the nearest whole number. For example, 2,400 ms
                // left gives round(2.4) = 2, and 1,500 ms gives 2.
                Toast.makeText(
                        this,
                        String.format(
                                getString(R.string.map_review_like_dislike_time_limit),
                                "" + (Math.round(likeTimeLeft / 1000.0F))
                        ),
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            showLoginDialog();
        }
    }

    /**
     * Picks the dialog theme from the app's theme mode and the map's rating tier. Tiers other than
     * 1 to 3 keep the plain dark or light app theme. OK opens SignInActivity.
     */
    private void showLoginDialog() {
        int alertTheme;
        if (AppConfig.themeMode == 1) {
            alertTheme = R.style.AppThemeDark;
            switch (currentMap.getRatingTier()) {
                case 1:
                    alertTheme = R.style.MapQualityBasicAlertDialogThemeDark;
                    break;
                case 2:
                    alertTheme = R.style.MapQualityProfessionalAlertDialogThemeDark;
                    break;
                case 3:
                    alertTheme = R.style.MapQualityLegendaryAlertDialogThemeDark;
                    break;
            }
        } else {
            alertTheme = R.style.AppThemeLight;
            switch (currentMap.getRatingTier()) {
                case 1:
                    alertTheme = R.style.MapQualityBasicAlertDialogThemeLight;
                    break;
                case 2:
                    alertTheme = R.style.MapQualityProfessionalAlertDialogThemeLight;
                    break;
                case 3:
                    alertTheme = R.style.MapQualityLegendaryAlertDialogThemeLight;
                    break;
            }
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, alertTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(getString(R.string.login_need_title));
        builder.setMessage(getString(R.string.login_comment_need_message));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent signInIntent = new Intent(AdminMapActivity.this, SignInActivity.class);
                startActivity(signInIntent);
            }
        });
        builder.create().show();
    }

    /**
     * Turns a change in the user's rate into count changes on the stored map in "verified-maps".
     * It reads the current document, adjusts likes and dislikes, writes the whole map back, then
     * saves the rating and reloads the page. Nothing happens when the rate did not change.
     */
    private void updateRates(final Comment updatedReview, final int oldUserRate) {
        final int newUserRate = updatedReview.getRate();
        AppLog.log("updateRates() called; oldRate: " + oldUserRate + "; review hashMap: " + updatedReview.toMap().toString());
        // Equal rates come from sending only text (see onSendUserReviewClick), and they skip the
        // read and write entirely.
        if (oldUserRate != newUserRate) {
            firestore.collection("verified-maps")
                    .document(mapDoc.getId())
                    .get()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                // The counts come from the freshly read document, not from
                                // currentMap, so changes made since the page opened are kept in
                                // the increment.
                                MapInfo storedMap = MapInfo.fromMap(task.getResult().getData());
                                // A map removed since the page opened has no counts to change.
                                if (storedMap == null) {
                                    showMapDeleted();
                                    return;
                                }
                                // A previously positive rate moves one vote from likes to
                                // dislikes, whatever the new rate is. For example, 10 likes and 4
                                // dislikes become 9 and 5.
                                if (oldUserRate > 0) {
                                    storedMap.setLikes(storedMap.getLikes() - 1);
                                    storedMap.setDislikes(storedMap.getDislikes() + 1);
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.map_rate_dislike), Toast.LENGTH_LONG).show();
                                }
                                // A previously negative rate moves one vote back to likes. For
                                // example, 10 likes and 4 dislikes become 11 and 3.
                                if (oldUserRate < 0) {
                                    storedMap.setDislikes(storedMap.getDislikes() - 1);
                                    storedMap.setLikes(storedMap.getLikes() + 1);
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.map_rate_like), Toast.LENGTH_LONG).show();
                                }
                                // From zero, a positive new rate adds a like. Any other new rate
                                // adds a dislike; since the rates differ here, that means a
                                // negative one. For example, 10 and 4 become 11 and 4, or 10 and
                                // 5.
                                if (oldUserRate == 0) {
                                    if (newUserRate > 0) {
                                        storedMap.setLikes(storedMap.getLikes() + 1);
                                        Toast.makeText(AdminMapActivity.this, getString(R.string.map_rate_like), Toast.LENGTH_LONG).show();
                                    } else {
                                        storedMap.setDislikes(storedMap.getDislikes() + 1);
                                        Toast.makeText(AdminMapActivity.this, getString(R.string.map_rate_dislike), Toast.LENGTH_LONG).show();
                                    }
                                }
                                // The map is written back whole with set under its own id, so
                                // every field in storedMap replaces the stored document.
                                firestore.collection("verified-maps")
                                        .document(storedMap.getMapId())
                                        .set(storedMap.toMap())
                                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // The page reloads only after the count write
                                                    // succeeds, so the shown likes and dislikes come
                                                    // from the stored document. The rating is saved
                                                    // from the counts just written.
                                                    syncRating(storedMap);
                                                    reloadMap();
                                                    AppLog.log("updated rate");
                                                } else {
                                                    AppLog.log("rate updating failed");
                                                    AppLog.log(task.getException());
                                                }
                                            }
                                        });
                            } else {
                                AppLog.log(task.getException());
                                Toast.makeText(
                                        AdminMapActivity.this,
                                        getString(R.string.error),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    });
        }
    }

    /**
     * Resolves a theme attribute in the activity's current theme, following references. For color
     * attributes, data holds the resolved ARGB value.
     */
    private int resolveThemeColor(int attr) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Tiers 1 to 3 map to their fixed color resources. Any other tier uses the theme's
     * colorAccent. Used to tint the liked or disliked icon.
     */
    private int getQualityColor() {
        int quality = currentMap.getRatingTier();
        int color = resolveThemeColor(R.attr.colorAccent);
        switch(quality) {
            case 1: color = getResources().getColor(R.color.mapQualityBasic);break;
            case 2: color = getResources().getColor(R.color.mapQualityProfessional);break;
            case 3: color = getResources().getColor(R.color.mapQualityLegendary);break;
        }
        return color;
    }

    /**
     * Recolors the action bar, status bar and controls for rating tiers 1 to 3. For any other tier
     * every color stays -1, the check below fails and nothing is changed.
     */
    private void applyQualityTheme() {
        int quality = currentMap.getRatingTier();
        // -1 serves as the marker for "no tier color" in the check below.
        int qualityColor = -1;
        int statusBarColor = -1;
        ColorStateList buttonColor = null;
        switch (quality) {
            case 1:
                qualityColor = getResources().getColor(R.color.mapQualityBasic);
                statusBarColor = getResources().getColor(R.color.mapQualityBasicPressed);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonColor = getColorStateList(R.color.basic_tint);
                }
                break;
            case 2:
                qualityColor = getResources().getColor(R.color.mapQualityProfessional);
                statusBarColor = getResources().getColor(R.color.mapQualityProfessionalPressed);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonColor = getColorStateList(R.color.professional_tint);
                }
                break;
            case 3:
                qualityColor = getResources().getColor(R.color.mapQualityLegendary);
                statusBarColor = getResources().getColor(R.color.mapQualityLegendaryPressed);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonColor = getColorStateList(R.color.legendary_tint);
                }
                break;
        }
        // The action bar color applies on every API level. The status bar color needs Lollipop or
        // later, and the control tints need Marshmallow or later, because only then is buttonColor
        // set.
        if (qualityColor != -1) {
            //toolbar
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(qualityColor));
            //status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
                // Each tinted view here has to exist already, including reviewWriteEditText from
                // addReviewWriteView. mutate() gives the edit box's background its own drawable
                // state before it is filtered.
                if (buttonColor != null) {
                    installButton.setBackgroundTintList(buttonColor);
                    playButton.setBackgroundTintList(buttonColor);
                    deleteButton.setTextColor(qualityColor);
                    cancelButton.setTextColor(qualityColor);
                    downloadProgressBar.getIndeterminateDrawable().setColorFilter(qualityColor, PorterDuff.Mode.SRC_IN);
                    mapDevStarImage.setColorFilter(qualityColor, PorterDuff.Mode.SRC_IN);
                    mapDevStarText.setTextColor(qualityColor);
                    reviewWriteEditText.getBackground().mutate().setColorFilter(qualityColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sends the given map's like percent, stored under "rating" in the "maps-infos" document for
     * this map id.
     */
    private void syncRating(MapInfo map) {
        // getLikePercent is computed from the map passed in, so callers pass the copy they have
        // just read or written.
        int mapRating = map.getLikePercent();
        HashMap<String, Object> ratingMap = new HashMap<>();
        ratingMap.put("rating", mapRating);
        // set without merge options replaces the document's fields with this single field.
        // Subcollections such as "reviews" are stored separately and stay as they are.
        firestore.collection("maps-infos")
                .document(map.getMapId())
                .set(ratingMap)
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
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

    /**
     * Reads the map as it is stored now in "verified-maps" under getMapId(), saves its rating and
     * writes it back with its score. A map that is not there, such as a blocked one, is not written.
     */
    private void syncMapScore() {
        // The success listener is the only one attached, so a failed read is silently ignored.
        firestore.collection("verified-maps")
                .document(currentMap.getMapId())
                .get()
                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onSuccess(com.google.firebase.firestore.DocumentSnapshot snapshot) {
                        MapInfo stored = MapInfo.fromMap(snapshot.getData());
                        if (stored != null) {
                            syncRating(stored);
                            syncMapScore(stored);
                        }
                    }
                });
    }

    /**
     * The computed score is only logged here. The document under the map's id is then replaced
     * with map.toMap(), and the outcome is logged.
     */
    private void syncMapScore(MapInfo map) {
        long score = map.calculateScore();
        AppLog.log(map.getName() + " score: " + score);
        firestore.collection("verified-maps")
                .document(map.getMapId())
                .set(map.toMap())
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.log("updated map score");
                        } else {
                            AppLog.log("map score updating failed");
                            AppLog.log(task.getException());
                        }
                    }
                });
    }

    /**
     * Does nothing until loadAuthor has found the author's profile.
     */
    public void onDonationClick(View v) {
        if (authorProfile != null) {
            showDonationDialog();
        }
    }

    /**
     * Fills the author's nickname into the donation message format. The only button just closes
     * the dialog.
     */
    private void showDonationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.map_author_donation_title));
        builder.setMessage(String.format(getString(R.string.map_author_donation_message), authorProfile.getNickname()));
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Hides the donation icon when the author's status is 0. No branch here makes it visible
     * again.
     */
    private void updateDonationVisibility() {
        if ((int)authorProfile.getStatus() == 0) {
            donationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the counts and texts of currentMap into the page. The rating line uses the like
     * percent as its format argument and the map's own rating color.
     */
    private void bindMapInfo() {
        mapNameText.setText(currentMap.getName());
        mapDescriptionText.setText(currentMap.getMain());
        mapLikesText.setText("" + currentMap.getLikes());
        mapDislikesText.setText("" + currentMap.getDislikes());
        mapRatingText.setText(String.format(getString(R.string.main_map_item_rating), currentMap.getLikePercent()));
        mapRatingText.setTextColor(currentMap.getRatingColor());
        downloadsText.setText("" + currentMap.getDownloads());
    }

    /**
     * Replaces the name and description with the deleted-map message and blanks the vote and
     * rating texts.
     */
    private void showMapDeleted() {
        mapNameText.setText(getString(R.string.map_deleted_message));
        mapDescriptionText.setText(getString(R.string.map_deleted_message));
        mapLikesText.setText("");
        mapDislikesText.setText("");
        mapRatingText.setText("");
    }

    /**
     * Reads the author's user document into authorProfile, which the profile and donation handlers
     * need. A missing profile shows the not-found text and turns off the author link; a failed
     * read shows a toast.
     */
    private void loadAuthor() {
        firestore.collection("users")
                .document(currentMap.getAuthorId())
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            authorProfile = UserProfile.fromMap(task.getResult().getData());
                            if (authorProfile != null) {
                                authorText.setText(authorProfile.getNickname());
                                updateDonationVisibility();
                            } else {
                                authorText.setText(getString(R.string.not_found));
                                authorText.setClickable(false);
                                authorText.setFocusable(false);
                            }
                        } else {
                            AppLog.log(task.getException());
                            Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * INVISIBLE keeps the star's space in the layout, whereas GONE would collapse it.
     */
    void hideDevStar() {
        mapDevStarImage.setVisibility(View.INVISIBLE);
        mapDevStarText.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the buttons to the not-installed layout: Install fades in over 250 ms, and Cancel
     * and the progress bar fade out. Any running download is cancelled first.
     */
    void showInstallState() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        installButton.setClickable(true);
        installButton.animate().setDuration(250).alpha(1.0f).start();
        cancelButton.setClickable(false);
        cancelButton.animate().setDuration(250).alpha(0.0f).start();
        downloadProgressBar.animate().setDuration(250).alpha(0.0f).start();
    }

    /**
     * The reverse of showInstallState: Cancel and the spinner fade in, Install fades out and stops
     * taking clicks.
     */
    void showDownloadingState() {
        cancelButton.setClickable(true);
        cancelButton.animate().setDuration(250).alpha(1.0f).start();
        downloadProgressBar.animate().setDuration(250).alpha(1.0f).start();
        installButton.setClickable(false);
        installButton.animate().setDuration(250).alpha(0.0f).start();
    }

    /**
     * Rechecks the files on disk. If the map is present, Delete and Play are shown and Cancel and
     * the progress bar are hidden; otherwise the page goes back to the install layout.
     */
    void updateActionButtons() {
        mapInstalled = isMapDownloaded(currentMap.getName());
        if (mapInstalled) {
            deleteButton.setClickable(true);
            deleteButton.animate().setDuration(255).alpha(1.0f).start();
            playButton.setClickable(true);
            playButton.animate().setDuration(255).alpha(1.0f).start();
            cancelButton.setClickable(false);
            cancelButton.animate().setDuration(255).alpha(0.0f).start();
            downloadProgressBar.animate().setDuration(255).alpha(0.0f).start();
        } else {
            showInstallState();
        }
    }

    /**
     * Looks up every view the handlers use and creates the reusable loading dialog. It must run
     * after setContentView and before any method that touches these fields.
     */
    void bindViews() {
        bannerAdView = (AdView) findViewById(R.id.mapBannerAdView);
        bannerAdView.setVisibility(View.GONE);
        installButton = (Button) findViewById(R.id.pageInstallButton);
        mapNameText = (TextView) findViewById(R.id.pageMapName);
        mapDevStarImage = (ImageView) findViewById(R.id.pageMapDevStarImageView);
        mapDevStarText = (TextView) findViewById(R.id.pageMapDevStar);
        mapDescriptionText = (TextView) findViewById(R.id.pageMapDescription);
        mapLikesText = (TextView) findViewById(R.id.pageMapLikes);
        mapDislikesText = (TextView) findViewById(R.id.pageMapDislikes);
        cancelButton = (Button) findViewById(R.id.pageCancelButton);
        mapRatingText = (TextView) findViewById(R.id.pageMapRating);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        donationImage = (ImageView) findViewById(R.id.pageAuthorDonationImageView);
        // Pulling to refresh reloads the map; reloadMap stops the spinner when its read completes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMap();
            }
        });
        downloadProgressBar = (ProgressBar) findViewById(R.id.pageDownloadProgressBar);
        cancelButton = (Button) findViewById(R.id.pageCancelButton);
        playButton = (Button) findViewById(R.id.pagePlayButton);
        deleteButton = (Button) findViewById(R.id.pageDeleteButton);
        authorText = (TextView) findViewById(R.id.pageMapAuthor);
        mapIconImage = (ImageView) findViewById(R.id.pageMapIconImageView);
        reviewsLayout = (LinearLayout) findViewById(R.id.pageReviewsLinearLayout);
        downloadsText = (TextView) findViewById(R.id.pageDownloadsTextView);
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_loading)
                .setView(getLayoutInflater().inflate(R.layout.loading_bar, null))
                .setCancelable(false)
                .create();
        likesImage = (ImageView) findViewById(R.id.pageLikesImageView);
        dislikesImage = (ImageView) findViewById(R.id.pageDislikesImageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.admin_map, menu);
        return true;
    }

    /**
     * Every branch falls through to super, so the return value comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.mapShare:
                shareMap();
                break;
            case R.id.adminMapVerify:
                verifyMap();
                break;
            case R.id.adminMapBlock:
                showBlockDialog();
                break;
            case R.id.adminMapDelete:
                showDeleteDialog();
                break;
            case R.id.adminMapStar:
                starMap();
                break;
            case R.id.adminMapUnblock:
                showUnblockDialog();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // finish() runs here for the Up arrow before the base handler is called.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the dynamic link's text through the system chooser as plain text.
     */
    private void shareMap() {
        Uri link = buildShareLink();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link.toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.map_share_using)));
    }

    /**
     * Builds a Firebase Dynamic Link locally from the map id, with Android parameters for this
     * app's package. buildDynamicLink returns the long link without a network request.
     */
    public Uri buildShareLink() {
        String linkString = "https://www.maps.example/map/" + currentMap.getMapId();
        Uri link = Uri.parse(linkString);
        return com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(link)
                .setDomainUriPrefix("https://links.maps.example")
                .setAndroidParameters(new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder("com.dorbevo.bsmaps").build())
                .buildDynamicLink()
                .getUri();
    }

    /**
     * Downloads run only while AppConfig.storagePermissionGranted is set, the same flag that gates every file
     * check in this class.
     */
    public void onDownloadClick(View v) {
        // Without storage permission the tap does nothing and shows no message.
        if (AppConfig.storagePermissionGranted) {
            showDownloadingState();
            logDownloadEvent();
            // The task is bound to the application context, so it does not hold the activity.
            // onPostExecute runs on the main thread once the task finishes.
            downloadTask = new MapDownloadTask(getApplicationContext(), currentMap) {
                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Success is judged by whether the file is on disk, not by the task's result.
                    // isMapDownloaded also creates the ".txt" id file when it is missing.
                    if (isMapDownloaded(currentMap.getName())) {
                        AppLog.log("map downloading complete; mapName: " + currentMap.getName() + "; mapId: " + currentMap.getMapId());
                        firestore.collection("verified-maps")
                                .document(currentMap.getMapId())
                                .get()
                                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            final MapInfo newestMap = MapInfo.fromMap(task.getResult().getData());
                                            // A map removed meanwhile has no count to update.
                                            if (newestMap == null) {
                                                return;
                                            }
                                            // Read-modify-write on the latest stored map. For
                                            // example, a stored count of 41 is written back as 42.
                                            // The local currentMap is not updated.
                                            newestMap.setDownloads(newestMap.getDownloads() + 1);
                                            firestore.collection("verified-maps")
                                                    .document(currentMap.getMapId())
                                                    .set(newestMap.toMap())
                                                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                AppLog.log("downloads parameter updated");
                                                            } else {
                                                                AppLog.log("downloads parameter updating failed");
                                                                AppLog.log(task.getException());
                                                            }
                                                        }
                                                    });
                                        } else {
                                            AppLog.log("loading newest document failed");
                                            AppLog.log(task.getException());
                                        }
                                    }
                                });
                    } else {
                        // When the file is still missing, the buttons return to the install layout
                        // without cancelling any task.
                        updateDownloadButtons(false);
                    }
                    updateActionButtons();
                }
            };
            // The task runs only after onPostExecute is defined, so every completion reaches the
            // checks above.
            downloadTask.execute();
        }
    }

    /**
     * Sends a "map_download" analytics event with the map's name, id, like percent, tier and
     * downloads, counted before this download.
     */
    private void logDownloadEvent() {
        Bundle params = new Bundle();
        params.putString("map_name", currentMap.getName());
        params.putString("map_id", currentMap.getMapId());
        params.putInt("map_rating", currentMap.getLikePercent());
        params.putInt("map_quality", currentMap.getRatingTier());
        params.putLong("map_downloads", currentMap.getDownloads());
        analytics.logEvent("map_download", params);
    }

    /**
     * Cancelling goes through showInstallState, which cancels the task and restores the Install
     * button.
     */
    public void onCancelDownloadClick(View v) {
        showInstallState();
    }

    /**
     * Deletes the map file and its ".txt" id file from the custom maps folder, then reloads the
     * page whatever the outcome.
     */
    public void onDeleteClick(View v) {
        boolean mapDeleted = false;
        boolean idDeleted = false;
        if (AppConfig.storagePermissionGranted) {
            File mapsDir = new File(Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps");
            String mapPath = Environment.getExternalStorageDirectory() + "/Block Strike/Custom Maps/" + currentMap.getName();
            File mapFile = new File(mapPath + "." + AppConfig.mapFileExtension);
            File idFile = new File(mapPath + ".txt");
            // Both paths must resolve inside the maps folder before anything is deleted. A map
            // name such as "../x" escapes the folder, and then neither file is touched.
            if (isInsideFolder(mapsDir, mapFile) && isInsideFolder(mapsDir, idFile)) {
                if (mapFile.exists()) {
                    mapDeleted = mapFile.delete();
                }
                if (idFile.exists()) {
                    idDeleted = idFile.delete();
                }
            }
        }
        // The error shows unless both files were actually deleted. That includes a file that was
        // already missing (its flag stays false) and the case where storagePermissionGranted is off.
        if (!mapDeleted || !idDeleted) {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
        reloadMap();
    }

    /**
     * The file is overwritten with the map name in the platform default charset. It returns true
     * once the name is written and the stream closes.
     */
    private boolean writeAutoStartFile() {
        // The outer try handles failures in creating the file and shows a toast. The inner try
        // handles failures in opening the stream and only logs them.
        try {
            // This fixed file sits in the custom maps folder next to the maps. onPlayClick writes
            // it right before launching the game.
            File autoStartFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/AutoStartCustom.txt");
            if (!autoStartFile.exists()) {
                autoStartFile.createNewFile();
            }
            try {
                FileOutputStream out = new FileOutputStream(autoStartFile);
                boolean written = false;
                try {
                    out.write(currentMap.getName().getBytes());
                    written = true;
                } catch (Exception e) {
                    AppLog.log(e);
                } finally {
                    // The return sits inside finally, so it runs after a successful close and
                    // reports whether the write succeeded. If close throws, control leaves the
                    // finally block and the method falls through to return false.
                    try {
                        out.close();
                        return written;
                    } catch (Exception e) {
                        AppLog.log(e);
                    }
                }
            } catch (Exception e) {
                AppLog.log(e);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
            AppLog.log(e);
        }
        return false;
    }

    /**
     * Writes the auto-start file and then launches the game app. If that app has no launch intent,
     * a dialog themed by the map's tier offers its store page. If writing fails, a short error
     * toast is shown instead.
     */
    public void onPlayClick(View v) {
        if (writeAutoStartFile()) {
            // getLaunchIntentForPackage returns null when no such package with a launcher activity
            // is installed.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.rexetstudio.blockstrike");
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                AlertDialog.Builder builder;
                int alertTheme = R.style.AppThemeLight;
                if (AppConfig.themeMode == 1) {
                    alertTheme = R.style.AppThemeDark;
                    switch (currentMap.getRatingTier()) {
                        case 1:
                            alertTheme = R.style.MapQualityBasicAlertDialogThemeDark;
                            break;
                        case 2:
                            alertTheme = R.style.MapQualityProfessionalAlertDialogThemeDark;
                            break;
                        case 3:
                            alertTheme = R.style.MapQualityLegendaryAlertDialogThemeDark;
                            break;
                    }
                } else {
                    switch (currentMap.getRatingTier()) {
                        case 1:
                            alertTheme = R.style.MapQualityBasicAlertDialogThemeLight;
                            break;
                        case 2:
                            alertTheme = R.style.MapQualityProfessionalAlertDialogThemeLight;
                            break;
                        case 3:
                            alertTheme = R.style.MapQualityLegendaryAlertDialogThemeLight;
                            break;
                    }
                }
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, alertTheme);
                builder = new AlertDialog.Builder(ctw);
                builder.setTitle(getResources().getString(R.string.error));
                builder.setMessage(getResources().getString(R.string.no_game));
                builder.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the package's store page with ACTION_VIEW, in whichever app
                        // handles that web link.
                        Intent openMarketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.rexetstudio.blockstrike"));
                        startActivity(openMarketIntent);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets to the opened map and document, hides the download progress, then replaces currentMap
     * with the stored copy from "verified-maps" and redraws the page and reviews.
     * updateDownloadButtons(false) leaves any running download alone.
     */
    void reloadMap() {
        currentMap = AppConfig.openedMap;
        mapDoc = AppConfig.openedMapDoc;
        mapInstalled = isMapDownloaded(currentMap.getName());
        cancelButton.setClickable(false);
        cancelButton.setAlpha(0f);
        downloadProgressBar.setAlpha(0f);
        updateDownloadButtons(false);
        firestore.collection("verified-maps")
                .document(mapDoc.getId())
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // On a failed read, currentMap keeps the opened map set above, and
                            // only the refresh spinner is stopped.
                            currentMap = MapInfo.fromMap(task.getResult().getData());
                            if (currentMap != null) {
                                bindMapInfo();
                                resetReviews();
                                applyQualityTheme();
                            } else {
                                showMapDeleted();
                                // The page's actions keep working on the opened map.
                                currentMap = AppConfig.openedMap;
                            }
                        }
                        // Runs after both success and failure, so the pull-to-refresh spinner
                        // always stops.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Themes are set before super.onCreate and setContentView so the inflated layout uses them.
     * The quality theme replaces the dark or light one for rated maps. Views, Firebase and mapDoc
     * are then set up before any loading starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //CRASHLYTICS
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        // themeMode 1 selects the dark theme. The light theme also asks for a light navigation bar
        // on Android O or later.
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // AppConfig.openedMap has to be set by the screen that opens this activity, since it is
        // dereferenced right away.
        currentMap = AppConfig.openedMap;
        if (currentMap.getRatingTier() > 0) {
            setTheme(R.style.MapActivityQualityTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        TimeSyncTask.startSync(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindViews();
        // Firebase has to be ready before bindMapInfo's followers below start their reads.
        initFirebase();
        updateDownloadButtons(true);
        reviews = new ArrayList<>();
        // mapDoc must be set before the review loads below, since every review query is built from
        // it.
        mapDoc = AppConfig.openedMapDoc;
        mapInstalled = isMapDownloaded(currentMap.getName());
        // Keeps UserSession's logged-in flag in step with FirebaseAuth whenever this listener is
        // called.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                auth = firebaseAuth;
                currentUser = auth.getCurrentUser();
                if (currentUser != null) {
                    UserSession.setLoggedIn(true);
                } else UserSession.setLoggedIn(false);
            }
        };
        bindMapInfo();
        loadAuthor();
        loadMapIcon();
        // With AppConfig.premium set, the score sync, the review box and all review loads are
        // skipped.
        if (!AppConfig.premium) {
            syncMapScore();
            addReviewWriteView();
            loadPointerReviews(true);
            loadUserReview();
        }
        // finish() does not stop this method, so the lines below still run before the activity
        // closes.
        if (UserSession.getStatus() == 0L) {
            finish();
        }
        if (!currentMap.isDevStar()) {
            hideDevStar();
        }
        applyQualityTheme();
    }

    /**
     * Asks for a reason first. Text that is empty after removing spaces shows a toast and goes no
     * further; otherwise the timed confirmation opens.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_delete));
        View layout = getLayoutInflater().inflate(R.layout.admin_reason, null);
        alert.setView(layout);
        final EditText reasonEdit = (EditText) layout.findViewById(R.id.adminReasonEditText);
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.setPositiveButton(getString(R.string.admin_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String reason = reasonEdit.getText().toString();
                if (!reason.replace(" ","").equals("")) {
                    confirmDelete(reason);
                } else {
                    Toast.makeText(AdminMapActivity.this, getString(R.string.admin_reason_empty), Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.create().show();
    }

    /**
     * A non-cancelable confirmation whose delete button stays disabled for 5 seconds. On confirm
     * it copies the map to "blocked-maps" with meta "DEL" and the reason, and only after that copy
     * succeeds deletes it from "verified-maps".
     */
    private void confirmDelete(final String reason) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_delete));
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.map_publish_last_confirmation_5_sec, null);
        alert.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = alert.create();
        dialog.show();
        // getButton returns a button only after show(), which is why the dialog is shown first.
        final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setClickable(false);
        ok.setEnabled(false);
        // A click listener set directly on the button replaces the dialog's own handler, so the
        // dialog stays open after the delete starts and Cancel closes it.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMap.setMeta("DEL");
                currentMap.setReason(getString(R.string.admin_reason) + ":" + reason);
                // The copy goes first, so a failed copy leaves the map still in "verified-maps".
                firestore.collection("blocked-maps").document(currentMap.getMapId()).set(currentMap.toMap())
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    firestore.collection("verified-maps").document(currentMap.getMapId()).delete()
                                            .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        Toast.makeText(AdminMapActivity.this, getString(R.string.admin_delete_success), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                                        AppLog.log(task.getException());
                                                    }
                                                }
                                            });
                                } else {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.log(task.getException());
                                }
                            }
                        });
            }
        });
        // Only onFinish matters: after 5,000 ms it enables the button and relabels it with the
        // delete string.
        new CountDownTimer(5000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                ok.setClickable(true);
                ok.setEnabled(true);
                ok.setText(R.string.delete);
            }
        }.start();
    }
    /**
     * Same reason prompt as showDeleteDialog, leading to confirmBlock.
     */
    private void showBlockDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_block));
        View layout = getLayoutInflater().inflate(R.layout.admin_reason, null);
        alert.setView(layout);
        final EditText reasonEdit = (EditText) layout.findViewById(R.id.adminReasonEditText);
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.setPositiveButton(getString(R.string.admin_block), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String reason = reasonEdit.getText().toString();
                if (!reason.replace(" ","").equals("")) {
                    confirmBlock(reason);
                } else {
                    Toast.makeText(AdminMapActivity.this, getString(R.string.admin_reason_empty), Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.create().show();
    }

    /**
     * Same 5-second confirmation as confirmDelete. It writes the map to "blocked-maps" with meta
     * "BAN", a block time of -1 and the reason, then removes it from "verified-maps" after that
     * write succeeds.
     */
    private void confirmBlock(final String reason) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_block));
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.map_publish_last_confirmation_5_sec, null);
        alert.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = alert.create();
        dialog.show();
        final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setClickable(false);
        ok.setEnabled(false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks a block without end
                currentMap.setBlockTime(-1L);
                currentMap.setMeta("BAN");
                currentMap.setReason(getString(R.string.admin_reason) + ":" + reason);
                firestore.collection("blocked-maps").document(currentMap.getMapId()).set(currentMap.toMap())
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    firestore.collection("verified-maps").document(currentMap.getMapId()).delete()
                                            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(AdminMapActivity.this, getString(R.string.admin_block_success), Toast.LENGTH_LONG).show();
                                                }
                                            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Toast.makeText(AdminMapActivity.this,
                                                    getString(R.string.error_occured),
                                                    Toast.LENGTH_LONG).show();
                                            AppLog.log(e);
                                        }
                                    });
                                } else {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.log(task.getException());
                                }
                            }
                        });
            }
        });
        new CountDownTimer(5000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                ok.setClickable(true);
                ok.setEnabled(true);
                ok.setText(getString(R.string.admin_block));
            }
        }.start();
    }

    /**
     * After a yes/no prompt, writes currentMap to "verified-maps" with meta "VER". Any copy in
     * "blocked-maps" is left in place.
     */
    private void verifyMap() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_verify));
        alert.setMessage(getString(R.string.admin_verify_message));
        alert.setNegativeButton(getString(R.string.no), null);
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentMap.setMeta("VER");
                firestore.collection("verified-maps").document(currentMap.getMapId()).set(currentMap.toMap())
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.admin_verify_success), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.log(task.getException());
                                }
                            }
                        });
            }
        });
        alert.create().show();
    }

    /**
     * After a yes/no prompt, sets the dev star on currentMap and rewrites its "verified-maps"
     * document. The page's star is not redrawn until the map is reloaded.
     */
    private void starMap() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_star));
        alert.setMessage(getString(R.string.admin_star_message));
        alert.setNegativeButton(getString(R.string.no), null);
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentMap.setDevStar(true);
                firestore.collection("verified-maps").document(currentMap.getMapId())
                        .set(currentMap.toMap())
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.admin_star_success), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AdminMapActivity.this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                                    AppLog.log(task.getException());
                                }
                            }
                        });
            }
        });
        alert.create().show();
    }

    /**
     * After a yes/no prompt, writes the map back to "verified-maps" with meta "VER", then deletes
     * its "blocked-maps" copy once that write succeeds. So a failed write leaves the block in
     * place.
     */
    private void showUnblockDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.admin_unblock));
        alert.setMessage(getString(R.string.admin_unblock_message));
        alert.setNegativeButton(getString(R.string.no), null);
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentMap.setMeta("VER");
                firestore.collection("verified-maps").document(currentMap.getMapId())
                        .set(currentMap.toMap())
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    firestore.collection("blocked-maps").document(currentMap.getMapId()).delete()
                                            .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        Toast.makeText(AdminMapActivity.this,
                                                                getString(R.string.admin_unblock_success),
                                                                Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(AdminMapActivity.this,
                                                                getString(R.string.error_occured),
                                                                Toast.LENGTH_LONG).show();
                                                        AppLog.log(task.getException());
                                                    }
                                                }
                                            });
                                } else {
                                    Toast.makeText(AdminMapActivity.this,
                                            getString(R.string.error_occured),
                                            Toast.LENGTH_LONG).show();
                                    AppLog.log(task.getException());
                                }
                            }
                        });
            }
        });
        alert.create().show();
    }

    /**
     * Returns false whenever storagePermissionGranted is off, so the icon is always downloaded in that case.
     */
    private boolean isIconCached() {
        // The cache path is the icons ".cache" folder plus the map id with ".png".
        boolean result = false;
        if (AppConfig.storagePermissionGranted) {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/" + currentMap.getMapId() + ".png");
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves iconBitmap as a full-quality PNG under the map id. An existing file is never
     * overwritten, and any file error is logged and skipped.
     */
    private void cacheIcon() {
        AppLog.log("cacheIcon() called");
        // Bytes that did not decode give no bitmap, and no cache file is made for them.
        if (iconBitmap == null) {
            return;
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/Icons/.cache/" + currentMap.getMapId() + ".png");
        if (!file.exists()) {
            try {
                file.createNewFile();
                OutputStream os = new FileOutputStream(file);
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            } catch (Exception e) {
                AppLog.log(e);
            }
        }
    }

    /**
     * Downloads the icon from storage "maps-icons/<iconName>.png", shows it and saves it to disk
     * when the disk copy is missing. When the disk copy exists, MapIconCache is asked for it, and
     * the icon is downloaded again only if MapIconCache has none.
     */
    void loadMapIcon() {
        AppLog.log("loadMapIcon() called; isIconCached(): " + isIconCached());
        if (!isIconCached()) {
            AppLog.log("started downloading icon");
            // getBytes fails when the file is larger than the 1 MiB cap (1024 × 1024 bytes), and
            // the failure is only logged.
            storage
                    .getReference()
                    .child("maps-icons/" + currentMap.getIconName() + ".png")
                    .getBytes(1024 * 1024)
                    .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            AppLog.log("downloaded icon");
                            // decodeByteArray returns null for bytes that are not an image. The
                            // view is then cleared and cacheIcon writes nothing.
                            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            mapIconImage.setImageBitmap(bm);
                            iconBitmap = bm;
                            cacheIcon();
                        }

                    })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            AppLog.log("icon downloading failed");
                            AppLog.log(e);
                        }
                    });
        } else {
            if (MapIconCache.isCached(currentMap)) {
                mapIconImage.setImageBitmap(MapIconCache.loadCachedIcon(currentMap));
            } else {
                AppLog.log("started downloading icon");
                storage
                        .getReference()
                        .child("maps-icons/" + currentMap.getIconName() + ".png")
                        .getBytes(1024 * 1024)
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                AppLog.log("downloaded icon");
                                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                mapIconImage.setImageBitmap(bm);
                                iconBitmap = bm;
                                cacheIcon();
                            }

                        })
                        .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                AppLog.log("icon downloading failed");
                                AppLog.log(e);
                            }
                        });
            }
        }
    }

    /**
     * Gets the default Firebase instances. It has to run before any method that uses firestore,
     * storage or analytics.
     */
    void initFirebase() {
        firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        storage = com.google.firebase.storage.FirebaseStorage.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Reports false whenever storagePermissionGranted is off, whatever is on disk. This also has a side
     * effect: when the map file exists but its ".txt" companion does not, the companion is created
     * holding the current map id. The method still returns true if writing that companion fails.
     */
    boolean isMapDownloaded(String mapName) {
        if (!AppConfig.storagePermissionGranted) {
            return false;
        }
        File mapsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps");
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/" + mapName + "." + AppConfig.mapFileExtension);
        // The map name is part of the path, so a name that resolves outside the maps folder is
        // reported as not downloaded.
        if (!isInsideFolder(mapsDir, file)) {
            return false;
        }
        if (file.exists()) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Block Strike/Custom Maps/" + mapName + ".txt");
            // The id file is written from currentMap's id, not from mapName, so callers pass
            // currentMap's name.
            if (!file.exists() && isInsideFolder(mapsDir, file)) {
                try {
                    file.createNewFile();
                    OutputStream os = new FileOutputStream(file);
                    os.write(currentMap.getMapId().getBytes());
                    os.close();
                } catch (Exception e) {
                    AppLog.log(e);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * is appended so that a sibling such as "Custom Maps2/a" does not match the base "Custom
     * Maps". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            AppLog.log(e);
            return false;
        }
    }

    void showLoading() {
        loadingDialog.show();
    }

    /**
     * hide() keeps the dialog alive, so showLoading can show the same instance again.
     */
    void hideLoading() {
        loadingDialog.hide();
    }

    /**
     * Sets Delete, Play and Install to match whether the map file is on disk, and always fades out
     * Cancel and the progress bar. killTask cancels a running download only when the map is
     * already present.
     */
    void updateDownloadButtons(boolean killTask) {
        cancelButton.setClickable(false);
        cancelButton.animate().setDuration(250).alpha(0.0f).start();
        downloadProgressBar.animate().setDuration(250).alpha(0.0f).start();
        if (!isMapDownloaded(currentMap.getName())) {
            deleteButton.setClickable(false);
            deleteButton.setAlpha(0f);
            playButton.setClickable(false);
            playButton.setAlpha(0f);
            downloadProgressBar.setAlpha(0f);
            installButton.setClickable(true);
            installButton.animate().setDuration(250).alpha(1.0f).start();
        } else {
            if (killTask && (downloadTask != null)) {
                downloadTask.cancel(true);
            }
            deleteButton.setClickable(true);
            deleteButton.animate().setDuration(250).alpha(1.0f).start();
            playButton.setClickable(true);
            playButton.animate().setDuration(250).alpha(1.0f).start();
            installButton.setClickable(false);
            installButton.animate().setDuration(250).alpha(0.0f).start();
        }
    }
}
