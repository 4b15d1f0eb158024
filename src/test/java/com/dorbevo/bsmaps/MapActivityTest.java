/*
 * Robolectric tests of MapActivity against Firestore, Firebase Storage and a local Drive server.
 * storeDust seeds verified-maps/m1 and its author's user document. Reviews go under
 * maps-infos/m1/reviews, keyed by the reviewer's uid. Icons go into storage under the map id, and
 * Drive files are named by the map id. open mirrors how the lists open the page: it initialises
 * the icon cache, reads the document, puts it and its MapInfo in AppConfig, builds the page and
 * idles. Results are read back from the stored documents, the view texts, the latest toast and the
 * latest dialog. Downloads run off the main thread, so those tests poll with short sleeps until a
 * count or a button changes.
 */
package com.dorbevo.bsmaps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.instacart.library.truetime.TrueTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map page: info, icon, reviews, likes, review, report, share, download, delete, play. */
public class MapActivityTest extends AppHarness {
    /**
     * The map id serves as the document id, the reviews subcollection key, the icon name in
     * storage and the Drive file name.
     */
    private static final String ID = "m1";
    private static final String REVIEWS = "maps-infos/" + ID + "/reviews";
    private static final String GAME = "com.rexetstudio.blockstrike";

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /**
     * Returns null once a document is deleted, which the removed-map test relies on.
     */
    private static Map<String, Object> stored(String path, String id) {
        return await(db().collection(path).document(id).get()).getData();
    }

    /**
     * A complete users document: the nickname is what the page shows as author or reviewer.
     */
    private static void storeUser(String uid, String nickname) {
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("nickname", nickname);
        user.put("status", 1L);
        user.put("mapper", true);
        user.put("info", "");
        user.put("last-publications", "");
        await(db().collection("users").document(uid).set(user));
    }

    /** A review as the page writes it, under the reviewer's uid. */
    private static void storeReview(String uid, String message, int rate) {
        // The document id is the uid, so each user has at most one review and storing again
        // replaces it.
        await(db().collection(REVIEWS).document(uid).set(new Comment(uid, message, rate).toMap()));
    }

    /** verified-maps/m1 "Dust" by "Mapper": 3 likes, 1 dislike, 7 downloads, published 5 h ago. */
    private MapInfo storeDust() throws InterruptedException {
        // TrueTime is synced first because the publish time below is computed from it.
        syncTime();
        storeUser("author1", "Mapper");
        // 5 * 3600000 ms is five hours; 3 likes and 1 dislike give the 75% rating checked later.
        return storeMap("verified-maps", ID, "Dust", 3, 1, 7, TrueTime.now().getTime() - 5 * 3600000L, "author1");
    }

    /** Signs in and loads the session as MainActivity does for a signed-in user. */
    private FirebaseUser signInSession() {
        FirebaseUser user = signIn("me@example.com", "Me", 1);
        // Loads the profile from the stored user document, then the auth user, then sets the
        // signed-in flag.
        UserSession.fromMap(stored("users", user.getUid()));
        UserSession.loadUser(user);
        UserSession.setLoggedIn(true);
        return user;
    }

    /** Storage permission granted: MainActivity sets the flag and makes the folders. */
    private File grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The flag is set here as well, because the page is opened without going through
        // MainActivity.
        AppConfig.storagePermissionGranted = true;
        File maps = new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps");
        // Makes the custom-maps folder together with the Icons/.cache folder that the icon cache
        // writes into.
        new File(maps, "Icons/.cache").mkdirs();
        return maps;
    }

    /** Opens the page as the lists do: the map read from its document, both put in AppConfig. */
    private MapActivity open() {
        MapIconCache.initialize(app); // SplashActivity does this at launch
        AppConfig.openedMapDoc = await(db().collection("verified-maps").document(ID).get());
        AppConfig.openedMap = MapInfo.fromMap(AppConfig.openedMapDoc.getData());
        // setup runs create, start and resume; the idle that follows delivers the page's queued
        // queries.
        MapActivity page = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        return page;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MapActivity page, int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    /** "author: message" of each listed review, after the write box. */
    private static List<String> listedReviews(MapActivity page) {
        LinearLayout reviews = page.findViewById(R.id.pageReviewsLinearLayout);
        List<String> listed = new ArrayList<>();
        // Starts at 1 because child 0 is the write box.
        for (int i = 1; i < reviews.getChildCount(); i++) {
            View review = reviews.getChildAt(i);
            listed.add(text(review, R.id.reviewAuthorTextView) + ": " + text(review, R.id.reviewMessageTextView));
        }
        return listed;
    }

    private static View writeBox(MapActivity page) {
        return ((LinearLayout) page.findViewById(R.id.pageReviewsLinearLayout)).getChildAt(0);
    }

    private static void clickSend(MapActivity page, String message) {
        View box = writeBox(page);
        ((EditText) box.findViewById(R.id.reviewWriteMessageEditText)).setText(message);
        // The send button is the second child of the write box's third child, so this depends on
        // the layout keeping that order.
        View send = ((LinearLayout) ((LinearLayout) box).getChildAt(2)).getChildAt(1);
        send.performClick();
        idle();
    }

    /** The page's dialogs are framework AlertDialogs. */
    private static AlertDialog pageDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static long count(String field) {
        // Firestore returns whole-number fields as Long.
        return (Long) stored("verified-maps", ID).get(field);
    }

    /** The rating the maps tab's rating sort reads. */
    private static int storedRating() {
        // Read through Number so it works whatever numeric type the rating was stored as.
        return ((Number) stored("maps-infos", ID).get("rating")).intValue();
    }

    @Test
    public void pageShowsTheMapItsAuthorIconAndNonEmptyLinks() throws Exception {
        File maps = grantStorage();
        MapInfo dust = storeDust();
        // The empty middle link is dropped, so two rows are expected and the second row holds the
        // third link.
        dust.setLinks(new String[]{"https://video.example/dust", "", "https://forum.example/dust"});
        await(db().collection("verified-maps").document(ID).set(dust.toMap()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 256-pixel-wide icon, so a width of 256 shows the downloaded icon is displayed and
        // cached.
        Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        await(FirebaseStorage.getInstance().getReference().child("maps-icons/" + ID + ".png").putBytes(png.toByteArray()));

        MapActivity page = open();
        assertEquals("Dust", text(page, R.id.pageMapName));
        assertEquals("Dust main", text(page, R.id.pageMapDescription));
        assertEquals("3", text(page, R.id.pageMapLikes));
        assertEquals("1", text(page, R.id.pageMapDislikes));
        // 3 likes out of 3 + 1 votes gives 75%.
        assertEquals("Rating 75%", text(page, R.id.pageMapRating));
        // 75 %: red falls by 5 per percent above 50
        assertEquals(Color.rgb(130, 255, 0), ((TextView) page.findViewById(R.id.pageMapRating)).getCurrentTextColor());
        assertEquals("7", text(page, R.id.pageDownloadsTextView));
        assertEquals("Mapper", text(page, R.id.pageMapAuthor));
        Bitmap icon = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.pageMapIconImageView)).getDrawable()).getBitmap();
        assertEquals(256, icon.getWidth());
        // The cache file is named by the MD5 of the map name plus .png.
        assertTrue(new File(maps, "Icons/.cache/" + HashUtil.md5("Dust") + ".png").isFile());
        LinearLayout links = page.findViewById(R.id.mapAuthorLinksLinearLayout);
        assertEquals(2, links.getChildCount());
        assertEquals("https://forum.example/dust", text(links.getChildAt(1), R.id.mapLinkTextView));
        assertEquals(View.VISIBLE, page.findViewById(R.id.mapAuthorLinksTextView).getVisibility());

        // a map without links hides the label
        dust.setLinks(new String[]{""});
        await(db().collection("verified-maps").document(ID).set(dust.toMap()));
        page = open();
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.mapAuthorLinksLinearLayout)).getChildCount());
        assertEquals(View.GONE, page.findViewById(R.id.mapAuthorLinksTextView).getVisibility());
    }

    @Test
    public void reviewsListTextReviewsByMessageAndTheOwnReviewFillsTheBox() throws Exception {
        storeDust();
        FirebaseUser me = signInSession();
        storeUser("u1", "Alice");
        storeUser("u3", "Carol");
        storeReview("u1", "Great map", 1);
        storeReview("u2", "", 1); // ratings without text are not listed
        storeReview("u9", "", -1);
        storeReview("u3", "Awful", -1);
        storeReview(me.getUid(), "Mine", 1);

        MapActivity page = open();
        View box = writeBox(page);
        assertEquals("Me", text(box, R.id.reviewWriteAuthorTextView));
        assertEquals("Mine", text(box, R.id.reviewWriteMessageEditText));
        // Only reviews with text are listed, ordered by message ("Awful" < "Great map" < "Mine");
        // the user's own review also appears in the write box with their nickname.
        assertEquals(Arrays.asList("Carol: Awful", "Alice: Great map", "Me: Mine"), listedReviews(page));
    }

    @Test
    public void withoutTextlessReviewsTheFirstFiveTextReviewsAreListed() throws Exception {
        storeDust();
        // Stored out of order; sorting by message lists a to e and leaves out the sixth, f.
        for (String name : new String[]{"f", "b", "e", "a", "d", "c"}) {
            storeUser("u" + name, name.toUpperCase());
            storeReview("u" + name, "review " + name, 1);
        }
        MapActivity page = open();
        assertEquals(Arrays.asList("A: review a", "B: review b", "C: review c", "D: review d", "E: review e"),
                listedReviews(page));
        // Signed out with no own review, so the box stays empty.
        assertEquals("", text(writeBox(page), R.id.reviewWriteMessageEditText));
    }

    @Test
    public void likeIsCountedThenRatingWaitsOneMinute() throws Exception {
        storeDust();
        FirebaseUser me = signInSession();
        MapActivity page = open();

        // A like stores rate 1 under the user's uid and raises likes from 3 to 4; the stored
        // rating becomes 4 / (4 + 1) = 80.
        page.findViewById(R.id.pageLikesImageView).performClick();
        idle();
        assertEquals(1L, stored(REVIEWS, me.getUid()).get("rate"));
        assertEquals(4L, count("likes"));
        assertEquals("4", text(page, R.id.pageMapLikes));
        assertEquals("You liked this map", ShadowToast.getTextOfLatestToast());
        assertEquals(80, storedRating());

        // A second vote within a minute is refused with a toast, and the counts stay as they were.
        page.findViewById(R.id.pageDislikesImageView).performClick();
        idle();
        assertEquals("Wait 60 s before rating again", ShadowToast.getTextOfLatestToast());
        assertEquals(4L, count("likes"));

        // Advances the main looper's clock past the 60 s wait the toast names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        page.findViewById(R.id.pageDislikesImageView).performClick();
        idle();
        // Switching from like to dislike moves one vote: 3 likes and 2 dislikes, rating 3 / 5 =
        // 60.
        assertEquals(-1L, stored(REVIEWS, me.getUid()).get("rate"));
        assertEquals(3L, count("likes"));
        assertEquals(2L, count("dislikes"));
        assertEquals("You disliked this map", ShadowToast.getTextOfLatestToast());
        assertEquals(60, storedRating());

        // back on the list, the same card opens the page again with the copy the list loaded
        Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        assertEquals(3L, count("likes"));
        assertEquals(2L, count("dislikes"));
        assertEquals(60, storedRating());
    }

    @Test
    public void pullToRefreshOnARemovedMapShowsDeleted() throws Exception {
        storeDust();
        MapActivity page = open();
        // The map is removed after the page loaded; the refresh finds it missing and shows the
        // deleted text.
        await(db().collection("verified-maps").document(ID).delete());
        pullToRefresh(page.findViewById(R.id.swipeRefreshLayout));
        assertEquals("Deleted", text(page, R.id.pageMapName));
        assertEquals("This map has been deleted.", text(page, R.id.pageMapDescription));
    }

    @Test
    public void aLikeBeforeTheOwnReviewHasLoadedAndDonationWithoutAProfileDoNothing() throws Exception {
        syncTime();
        // "nobody" has no users document
        storeMap("verified-maps", ID, "Dust", 3, 1, 7, TrueTime.now().getTime() - 5 * 3600000L, "nobody");
        signInSession();
        AppConfig.openedMapDoc = await(db().collection("verified-maps").document(ID).get());
        AppConfig.openedMap = MapInfo.fromMap(AppConfig.openedMapDoc.getData());
        // created, its queries still queued: the own review has not come back yet
        MapActivity page = Robolectric.buildActivity(MapActivity.class).create().get();
        page.findViewById(R.id.pageLikesImageView).performClick();
        clickSend(page, "Nice");
        assertEquals(3L, count("likes"));
        assertEquals("Not found", text(page, R.id.pageMapAuthor));
        page.findViewById(R.id.pageAuthorDonationImageView).performClick();
        idle();
        // A donation tap with no author profile neither closes the page nor fails.
        assertFalse(page.isFinishing());
    }

    @Test
    public void aMapRemovedWhileItsPageIsOpenIsShownDeletedAndStillDownloads() throws Exception {
        File maps = grantStorage();
        storeDust();
        signInSession();
        File driveFolder = Files.createTempDirectory("drive").toFile();
        // The Drive server serves this folder; the file is named by the map id and holds the map
        // data.
        Files.write(new File(driveFolder, ID).toPath(), "MAPDATA".getBytes());
        drive.DriveServer server = drive.DriveServer.start(driveFolder);
        try {
            MapActivity page = open();
            await(db().collection("verified-maps").document(ID).delete());
            // Voting on a removed map switches the page to the deleted text.
            page.findViewById(R.id.pageLikesImageView).performClick();
            idle();
            assertEquals("This map has been deleted.", text(page, R.id.pageMapDescription));
            pullToRefresh(page.findViewById(R.id.swipeRefreshLayout));
            page.findViewById(R.id.pageInstallButton).performClick();
            // The download runs off the main thread and is done once Play becomes clickable.
            PublishingHarness.waitUntil(() -> page.findViewById(R.id.pagePlayButton).isClickable());
            idle();
            assertTrue(new File(maps, "Dust." + AppConfig.mapFileExtension).exists());
            // The download still succeeds without the map document, and the document stays absent
            // afterwards.
            assertNull(stored("verified-maps", ID));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStoredDislikeTurnsIntoALike() throws Exception {
        storeDust();
        // A stored dislike, then a like: likes rise from 3 to 4 and dislikes fall from 1 to 0.
        storeReview(signInSession().getUid(), "", -1);
        open().findViewById(R.id.pageLikesImageView).performClick();
        idle();
        assertEquals(4L, count("likes"));
        assertEquals(0L, count("dislikes"));
    }

    @Test
    public void sendingAReviewNeedsSignInAndTextAndKeepsTheRate() throws Exception {
        storeDust();
        MapActivity page = open();
        // Sending while signed out shows the sign-in dialog, and its positive button opens
        // SignInActivity.
        clickSend(page, "Nice");
        assertEquals("Sign in needed", shadowOf(pageDialog()).getTitle().toString());
        pageDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        FirebaseUser me = signInSession();
        // A like with no text, planted directly, so the stored count of 3 does not include it.
        storeReview(me.getUid(), "", 1);
        page = open();
        // Whitespace-only text is refused, and the stored message stays empty.
        clickSend(page, "   ");
        assertEquals("Write a review first", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored(REVIEWS, me.getUid()).get("message"));
        // Sending text keeps the stored rate and does not count the like again.
        clickSend(page, "Nice one");
        assertEquals(1L, stored(REVIEWS, me.getUid()).get("rate"));
        assertEquals(3L, count("likes"));
        assertEquals(Arrays.asList("Me: Nice one"), listedReviews(page));
    }

    @Test
    public void reportCountsOnceThenSaysAlreadySent() throws Exception {
        storeDust();
        MapActivity page = open();
        // The first report raises the reports count by one; a second report from the same page is
        // refused and leaves the count at 1.
        shadowOf(page).clickMenuItem(R.id.mapReport);
        idle();
        assertEquals(1L, count("reports"));
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());

        shadowOf(page).clickMenuItem(R.id.mapReport);
        idle();
        assertEquals(1L, count("reports"));
        assertEquals("You have already reported this map", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheDynamicLinkOfTheMap() throws Exception {
        storeDust();
        MapActivity page = open();
        shadowOf(page).clickMenuItem(R.id.mapShare);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser wraps the send intent, whose text is a link carrying the map's own link in
        // its "link" parameter.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ID, Uri.parse(link.getQueryParameter("link")).getLastPathSegment());
    }

    @Test
    public void downloadFillsTheMapFromDriveAndDeleteRemovesIt() throws Exception {
        File maps = grantStorage();
        storeDust();
        File driveFolder = Files.createTempDirectory("drive").toFile();
        Files.write(new File(driveFolder, ID).toPath(), "MAPDATA".getBytes());
        drive.DriveServer server = drive.DriveServer.start(driveFolder);
        try {
            MapActivity page = open();
            page.findViewById(R.id.pageInstallButton).performClick();
            // MapDownloadTask runs in the background; its last step stores the downloads count
            for (int i = 0; i < 500 && count("downloads") != 8L; i++) {
                Thread.sleep(10);
            }
            assertEquals(8L, count("downloads"));
            assertEquals("MAPDATA", new String(Files.readAllBytes(new File(maps, "Dust." + AppConfig.mapFileExtension).toPath())));
            // A .txt file is written beside the map file with mode, hash and id lines.
            assertEquals("mode=1\nhash=abc\nid=" + ID, new String(Files.readAllBytes(new File(maps, "Dust.txt").toPath())));
            assertTrue(page.findViewById(R.id.pagePlayButton).isClickable());

            // Delete removes both files, makes Install clickable again and Play unclickable.
            page.findViewById(R.id.pageDeleteButton).performClick();
            idle();
            assertFalse(new File(maps, "Dust." + AppConfig.mapFileExtension).exists());
            assertFalse(new File(maps, "Dust.txt").exists());
            assertTrue(page.findViewById(R.id.pageInstallButton).isClickable());
            assertFalse(page.findViewById(R.id.pagePlayButton).isClickable());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDownloadTheServerRefusesLeavesNoMapAndOffersInstallAgain() throws Exception {
        File maps = grantStorage();
        storeDust();
        // Drive holds no file under the map's id
        drive.DriveServer server = drive.DriveServer.start(Files.createTempDirectory("drive").toFile());
        try {
            MapActivity page = open();
            View install = page.findViewById(R.id.pageInstallButton);
            View play = page.findViewById(R.id.pagePlayButton);
            install.performClick();
            // Idles on each round so the page's main-thread callbacks run, and stops once either
            // button is clickable.
            for (int i = 0; i < 500 && !install.isClickable() && !play.isClickable(); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(install.isClickable());
            assertFalse(play.isClickable());
            assertFalse(new File(maps, "Dust." + AppConfig.mapFileExtension).exists());
            // A failed download leaves the downloads count at 7.
            assertEquals(7L, count("downloads"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCachedIconOlderThanThreeHoursIsReplacedByTheDownloadedOne() throws Exception {
        File maps = grantStorage();
        storeDust();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        await(FirebaseStorage.getInstance().getReference().child("maps-icons/" + ID + ".png").putBytes(png.toByteArray()));
        File cached = new File(maps, "Icons/.cache/" + HashUtil.md5("Dust") + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cached)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Four hours old, so older than the three-hour limit the test name gives.
        cached.setLastModified(TrueTime.now().getTime() - 4 * 3600000L);

        open();
        // The cached 100-pixel file is replaced by the 256-pixel icon from storage, and its
        // timestamp is fresh.
        assertEquals(256, android.graphics.BitmapFactory.decodeFile(cached.getPath()).getWidth());
        assertTrue(TrueTime.now().getTime() - cached.lastModified() < 3600000L);
    }

    @Test
    public void playLaunchesTheInstalledGameElseOffersToInstallIt() throws Exception {
        File maps = grantStorage();
        storeDust();
        // The map file is already on disk, so Play is clickable without a download.
        Files.write(new File(maps, "Dust." + AppConfig.mapFileExtension).toPath(), "MAPDATA".getBytes());
        MapActivity page = open();
        View play = page.findViewById(R.id.pagePlayButton);
        assertTrue(play.isClickable());

        // Play writes the map name to AutoStartCustom.txt, then shows the not-installed dialog
        // because the game's package is missing.
        play.performClick();
        idle();
        assertEquals("Dust", new String(Files.readAllBytes(new File(maps, "AutoStartCustom.txt").toPath())));
        assertEquals("The game is not installed. Install it to play this map.",
                shadowOf(pageDialog()).getMessage().toString());
        pageDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the game's store page, named by its package.
        assertEquals("https://play.google.com/store/apps/details?id=" + GAME,
                shadowOf(page).getNextStartedActivity().getDataString());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        packages.installPackage(game);
        ComponentName launcher = new ComponentName(GAME, GAME + ".Launcher");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        play.performClick();
        idle();
        // With the game present, Play starts its launcher activity.
        assertEquals(launcher, shadowOf(page).getNextStartedActivity().getComponent());
    }
}
