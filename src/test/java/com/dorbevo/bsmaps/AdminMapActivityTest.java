/*
 * Exercises AdminMapActivity, the admin's page for one map, reached as an admin reaches it:
 * AdminActivityTest.openList, an optional switch of the filter to blocked-maps, and a click on the
 * first card. After each action the tests read Firestore back to check what the page wrote. A like
 * updates the counts and rating, verify and star set meta VER and dev-star, block and delete move
 * the map to blocked-maps with meta BAN or DEL and a "Reason:" prefix, and unblock moves it back
 * with meta VER. Block and delete go through a reason dialog and then a confirmation whose button
 * stays disabled for five seconds, which giveReasonAndWait steps through by advancing the main
 * looper's clock.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin's map page and its verify, star, block, delete and unblock items. */
public class AdminMapActivityTest extends AppHarness {

    /** Opens the admin list (on blocked-maps when asked) and taps its first card. */
    AdminMapActivity openFirstCard(boolean blockedMaps) {
        // openList shows verified-maps; only the collection spinner is changed for the blocked
        // case.
        AdminActivity admin = AdminActivityTest.openList(this);
        if (blockedMaps) {
            androidx.appcompat.app.AlertDialog filter = AdminActivityTest.openFilter(admin);
            ((Spinner) filter.findViewById(R.id.filterCollectionSpinner)).setSelection(1);
            AdminActivityTest.pressOk(filter);
        }
        LinearLayout list = admin.findViewById(R.id.mapsListLinearLayout);
        ((LinearLayout) list.getChildAt(0)).getChildAt(0).performClick();
        Intent next = shadowOf(admin).getNextStartedActivity();
        // setup runs create, start and resume. idle then lets the page's Firestore reads complete.
        AdminMapActivity page = Robolectric.buildActivity(AdminMapActivity.class, next).setup().get();
        idle();
        return page;
    }

    static String text(AdminMapActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static Map<String, Object> stored(String collection, String id) {
        return await(FirebaseFirestore.getInstance().collection(collection).document(id).get()).getData();
    }

    /** Taps an item whose dialog asks yes or no, and answers yes. */
    static void tapAndConfirm(AdminMapActivity page, int item) {
        AdminActivityTest.tapItem(page, item);
        // These confirmations are framework android.app.AlertDialogs, tracked by
        // ShadowAlertDialog, unlike the AppCompat filter dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps block or delete and gives the reason: a blank one is refused with a toast, a real one
     * opens the confirmation, whose button is disabled for 5 s. Returns that button, enabled.
     */
    static Button giveReasonAndWait(AdminMapActivity page, int item, String label) {
        AdminActivityTest.tapItem(page, item);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.adminReasonEditText)).setText("  ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Enter a reason", ShadowToast.getTextOfLatestToast());
        // The same dialog is still the latest one, so the refused reason opened no confirmation.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        AdminActivityTest.tapItem(page, item);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.adminReasonEditText)).setText("stolen map");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmation is now the latest dialog, shown in place of the reason dialog.
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        assertEquals("Wait 5 s", ok.getText().toString());
        // 4900 ms of looper time still leaves the button disabled. The next 100 ms reaches 5000
        // ms, which enables it and swaps "Wait 5 s" for the action's label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ok.isEnabled());
        assertEquals(label, ok.getText().toString());
        return ok;
    }

    @Test
    public void thePageShowsTheMapAndVerifyAndStarAreStored() throws Exception {
        syncTime();
        FirebaseUser admin = AdminActivityTest.signInAs(this, 9);
        // The author uid is the admin's own, so users/uid exists and the page can show the
        // nickname "boss".
        MapInfo map = storeMap("verified-maps", "v1", "Castle", 7, 3, 42, 1000, admin.getUid());
        map.setMeta("NEW");
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("v1").set(map.toMap()));
        AdminMapActivity page = openFirstCard(false);

        assertEquals("Castle", text(page, R.id.pageMapName));
        assertEquals("Castle main", text(page, R.id.pageMapDescription));
        assertEquals("7", text(page, R.id.pageMapLikes));
        assertEquals("3", text(page, R.id.pageMapDislikes));
        assertEquals("42", text(page, R.id.pageDownloadsTextView));
        assertEquals("boss", text(page, R.id.pageMapAuthor));

        // a like is counted and the rating is saved from the new counts
        page.findViewById(R.id.pageLikesImageView).performClick();
        idle();
        // The like raises likes from 7 to 8. The rating is read from maps-infos/v1, where the page
        // saved 73 from 8 likes and 3 dislikes.
        assertEquals(8L, stored("verified-maps", "v1").get("likes"));
        assertEquals(73, ((Number) stored("maps-infos", "v1").get("rating")).intValue());

        tapAndConfirm(page, R.id.adminMapVerify);
        assertEquals("Map verified", ShadowToast.getTextOfLatestToast());
        // Verify changes meta in place; the map stays in verified-maps.
        assertEquals("VER", stored("verified-maps", "v1").get("meta"));

        tapAndConfirm(page, R.id.adminMapStar);
        assertEquals("Map starred", ShadowToast.getTextOfLatestToast());
        assertEquals(true, stored("verified-maps", "v1").get("dev-star"));
    }

    @Test
    public void blockNeedsAReasonAndFiveSecondsThenMovesTheMapToBlockedMaps() throws Exception {
        syncTime();
        AdminActivityTest.signInAs(this, 10);
        storeMap("verified-maps", "v1", "Castle", 7, 3, 42, 1000, "author");
        AdminMapActivity page = openFirstCard(false);

        giveReasonAndWait(page, R.id.adminMapBlock, "Block").performClick();
        idle();
        assertEquals("Map blocked", ShadowToast.getTextOfLatestToast());
        Map<String, Object> blocked = stored("blocked-maps", "v1");
        // The blocked copy carries meta BAN, the typed reason after "Reason:", and block-time -1.
        assertEquals("BAN", blocked.get("meta"));
        assertEquals("Reason:stolen map", blocked.get("reason"));
        assertEquals(-1L, blocked.get("block-time"));
        assertEquals("Castle", blocked.get("name"));
        // The verified-maps document is gone, so blocking is a copy followed by a delete.
        assertNull(stored("verified-maps", "v1"));
    }

    @Test
    public void deleteMovesTheMapAwayAndUnblockBringsItBack() throws Exception {
        syncTime();
        AdminActivityTest.signInAs(this, 9);
        storeMap("verified-maps", "v1", "Castle", 7, 3, 42, 1000, "author");
        AdminMapActivity page = openFirstCard(false);

        giveReasonAndWait(page, R.id.adminMapDelete, "Delete").performClick();
        idle();
        assertEquals("Map deleted", ShadowToast.getTextOfLatestToast());
        // Delete uses the same move as block, but with meta DEL.
        assertEquals("DEL", stored("blocked-maps", "v1").get("meta"));
        assertEquals("Reason:stolen map", stored("blocked-maps", "v1").get("reason"));
        assertNull(stored("verified-maps", "v1"));

        // opened from the blocked-maps list, unblock restores it
        page = openFirstCard(true);
        // Opened from the blocked-maps list, the page shows the map from the document the list
        // handed over.
        assertEquals("Castle", text(page, R.id.pageMapName));
        assertNull(stored("verified-maps", "v1"));
        // a refresh reads verified-maps, where it is not
        pullToRefresh(page.findViewById(R.id.swipeRefreshLayout));
        // A refresh finds no verified-maps/v1, so the description becomes the deleted message.
        assertEquals("This map has been deleted.", text(page, R.id.pageMapDescription));
        page = openFirstCard(true);
        tapAndConfirm(page, R.id.adminMapUnblock);
        assertEquals("Map unblocked", ShadowToast.getTextOfLatestToast());
        // Unblock writes the map back to verified-maps with meta VER and removes the blocked copy.
        assertEquals("VER", stored("verified-maps", "v1").get("meta"));
        assertNull(stored("blocked-maps", "v1"));
    }

    @Test
    public void aLikeBeforeTheOwnReviewHasLoadedAndDonationWithoutAProfileDoNothing() throws Exception {
        syncTime();
        FirebaseUser user = AdminActivityTest.signInAs(this, 9);
        // "author" has no users document
        storeMap("verified-maps", "v1", "Castle", 7, 3, 42, 1000, "author");
        AdminActivity admin = AdminActivityTest.openList(this);
        ((LinearLayout) ((LinearLayout) admin.findViewById(R.id.mapsListLinearLayout)).getChildAt(0)).getChildAt(0).performClick();
        // Only create() runs, with no idle, so the page's Firestore callbacks are still queued
        // when the like and the review below are sent.
        AdminMapActivity page = Robolectric.buildActivity(AdminMapActivity.class, shadowOf(admin).getNextStartedActivity()).create().get();
        // created, its queries still queued: the own review has not come back yet
        page.findViewById(R.id.pageLikesImageView).performClick();
        ((EditText) page.findViewById(R.id.reviewWriteMessageEditText)).setText("nice");
        PublishingHarness.clickButton(page, R.string.review_write_item_send_button);
        // Likes stays at 7 and no review document exists: both actions did nothing while the
        // page's queries were still queued.
        assertEquals(7L, stored("verified-maps", "v1").get("likes"));
        assertNull(await(FirebaseFirestore.getInstance().collection("maps-infos").document("v1")
                .collection("reviews").document(user.getUid()).get()).getData());
        // With no users document for "author", the author line shows "Not found". The donation
        // click then does nothing, and the page stays open.
        assertEquals("Not found", text(page, R.id.pageMapAuthor));
        page.findViewById(R.id.pageAuthorDonationImageView).performClick();
        idle();
        assertFalse(page.isFinishing());
    }

    @Test
    public void anIconCachedOnDiskIsShown() throws Exception {
        syncTime();
        AdminActivityTest.signInAs(this, 9);
        // storage permission granted
        AppConfig.storagePermissionGranted = true;
        new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps/Icons/.cache").mkdirs();
        storeMap("verified-maps", "v1", "Castle", 7, 3, 42, 1000, "author");
        // The icon sits in Storage under maps-icons/<id>.png, matching storeMap's icon name.
        await(FirebaseStorage.getInstance().getReference().child("maps-icons/v1.png").putBytes(PublishingHarness.iconBytes()));
        // the first opening downloads the icon and caches it, the second reads it from the cache
        openFirstCard(false);
        AdminMapActivity page = openFirstCard(false);
        // The second page must end up with a bitmap icon taken from the file the first opening
        // cached.
        assertTrue(((ImageView) page.findViewById(R.id.pageMapIconImageView)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aMapRemovedWhileItsPageIsOpenIsShownDeletedAndCanBeUnblocked() throws Exception {
        syncTime();
        AdminActivityTest.signInAs(this, 9);
        AppConfig.storagePermissionGranted = true;
        new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps/Icons/.cache").mkdirs();
        MapInfo map = storeMap("verified-maps", "v1", "Castle", 7, 3, 42, 1000, "author");
        // A temporary folder holds a file named by the map's id, and drive.DriveServer serves it,
        // so the install has something to download.
        File driveFolder = Files.createTempDirectory("drive").toFile();
        Files.write(new File(driveFolder, "v1").toPath(), "MAPDATA".getBytes());
        drive.DriveServer server = drive.DriveServer.start(driveFolder);
        AdminMapActivity page = openFirstCard(false);
        // another admin blocks the map
        map.setMeta("BAN");
        // These writes happen after the page has loaded, so the page still holds the map as it was
        // in verified-maps.
        await(FirebaseFirestore.getInstance().collection("blocked-maps").document("v1").set(map.toMap()));
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("v1").delete());

        try {
            page.findViewById(R.id.pageInstallButton).performClick();
            // waitUntil polls until the play button is clickable, which marks the install as
            // finished. finally stops the server even if the wait fails.
            PublishingHarness.waitUntil(() -> page.findViewById(R.id.pagePlayButton).isClickable());
        } finally {
            server.stop();
        }
        assertNull(stored("verified-maps", "v1"));
        page.findViewById(R.id.pageLikesImageView).performClick();
        idle();
        // A like on a map no longer in verified-maps makes the page show the deleted text.
        assertEquals("This map has been deleted.", text(page, R.id.pageMapDescription));
        pullToRefresh(page.findViewById(R.id.swipeRefreshLayout));
        assertEquals("This map has been deleted.", text(page, R.id.pageMapDescription));
        // A refresh keeps the deleted text, yet unblock still works because the map is found in
        // blocked-maps.
        tapAndConfirm(page, R.id.adminMapUnblock);
        assertEquals("Map unblocked", ShadowToast.getTextOfLatestToast());
        assertEquals("VER", stored("verified-maps", "v1").get("meta"));
        assertNull(stored("blocked-maps", "v1"));
    }
}
