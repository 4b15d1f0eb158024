/*
 * Opens ProfileActivity with AppConfig.currentProfile set and checks what it shows: nickname, info
 * text, avatar from storage, the donation icon and the edit item. It also checks that the author's
 * maps are listed newest first, a page at a time. The profile is set either by tapping the author
 * on MapActivity or directly through openProfile. Scrolling the DynamicLoadingScrollView to the
 * end loads the next page. A card sets AppConfig.openedMap and openedMapDoc and starts
 * MapActivity, as on the main list. The icon cache is initialized before each test because map
 * cards are built here.
 */
package com.dorbevo.bsmaps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Someone's profile, opened by tapping an author. */
public class ProfileActivityTest extends AccountHarness {

    @Before
    public void initIconCache() {
        MapIconCache.initialize(app); // as SplashActivity does at launch
    }

    /** Sets the profile the way MapActivity does when its author is tapped, then opens the screen. */
    private ProfileActivity openProfile(String uid) {
        // Builds the profile from the stored user document before the activity is created, since
        // it is read at setup.
        AppConfig.currentProfile = UserProfile.fromMap(userDoc(uid));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void showsTheAuthorAndTheirMapsPageByPage() throws Exception {
        Map<String, Object> author = new HashMap<>();
        author.put("uid", "author1");
        author.put("nickname", "Mapper");
        author.put("status", 0L);
        author.put("mapper", true);
        // Stored with a literal backslash-n, which the screen shows as a real line break.
        author.put("info", "Builds maps\\nfor fun");
        author.put("last-publications", "");
        await(FirebaseFirestore.getInstance().collection("users").document("author1").set(author));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 48 image, so the avatar's width proves this image was the one loaded.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        await(FirebaseStorage.getInstance().getReference().child("users-avatars/author1.png").putBytes(png.toByteArray()));
        syncTime();
        for (int i = 1; i <= 12; i++) {
            // Map i's time is 1000 * i ms, so Map 12 is newest. 1500 downloads show as "1.5K".
            storeMap("verified-maps", "m" + i, "Map " + i, 10, 0, 1500, 1000L * i, "author1");
        }
        // Belongs to another user and must never appear in this list.
        storeMap("verified-maps", "other", "Other map", 10, 0, 5, 99999L, "someone-else");

        // a reader opens one of the maps and taps its author
        AppConfig.openedMapDoc = await(FirebaseFirestore.getInstance().collection("verified-maps").document("m3").get());
        AppConfig.openedMap = MapInfo.fromMap(AppConfig.openedMapDoc.getData());
        MapActivity mapPage = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        mapPage.findViewById(R.id.pageMapAuthor).performClick();
        Intent next = shadowOf(mapPage).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        idle();
        assertEquals("Mapper", shown(activity, R.id.profileNicknameTextView));
        assertEquals("Builds maps\nfor fun", shown(activity, R.id.profileInfoTextView));
        // With status 0 the author has no donation icon.
        assertEquals(View.GONE, activity.findViewById(R.id.profileDonationImageView).getVisibility());
        Bitmap avatar = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profileAvatarImageView)).getDrawable()).getBitmap();
        assertEquals(64, avatar.getWidth());
        // Someone else's profile offers no edit item.
        assertNull(actionBarMenu(activity).findItem(R.id.profileEditInfo));

        LinearLayout list = activity.findViewById(R.id.profileMapsListLinearLayout);
        // The first page holds exactly AppConfig.pageSizeLoad cards; the other author's map is not
        // among them.
        assertEquals(AppConfig.pageSizeLoad, list.getChildCount());
        assertEquals("Map 12", ((TextView) list.getChildAt(0).findViewById(R.id.mapNameTextView)).getText().toString());
        assertEquals("1.5K", ((TextView) list.getChildAt(0).findViewById(R.id.mapDownloadsTextView)).getText().toString());

        // scrolling to the end loads the next page
        DynamicLoadingScrollView scroll = activity.findViewById(R.id.profileMapsScrollView);
        scroll.scrollTo(0, 100000);
        idle();
        // All 12 of the author's maps, with the oldest, Map 1, last.
        assertEquals(12, list.getChildCount());
        assertEquals("Map 1", ((TextView) list.getChildAt(11).findViewById(R.id.mapNameTextView)).getText().toString());

        // a card opens the map
        ((LinearLayout) list.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(MapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Map 11", AppConfig.openedMap.getName());
        assertEquals("m11", AppConfig.openedMapDoc.getId());
    }

    @Test
    public void aMapDocumentThatCannotBeReadIsSkippedOnLaterPagesToo() throws Exception {
        signIn("gus@mail.com", "Gus", 0);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        syncTime();
        // Fills the first page exactly with maps timed 1000 * i ms.
        for (int i = 1; i <= AppConfig.pageSizeLoad; i++) {
            storeMap("verified-maps", "m" + i, "Map " + i, 1, 0, 1, 1000L * i, uid);
        }
        // an older document without "reports" on the second page
        Map<String, Object> old = storeMap("verified-maps", "old", "Old", 1, 0, 1, 500L, uid).toMap();
        old.remove("reports");
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("old").set(old));
        storeMap("verified-maps", "first", "First", 1, 0, 1, 100L, uid);

        ProfileActivity activity = openProfile(uid);
        ((DynamicLoadingScrollView) activity.findViewById(R.id.profileMapsScrollView)).scrollTo(0, 100000);
        idle();
        LinearLayout list = activity.findViewById(R.id.profileMapsListLinearLayout);
        // "Old" is dropped. The page still carries on to "First", which lands right after the
        // first page.
        assertEquals(AppConfig.pageSizeLoad + 1, list.getChildCount());
        assertEquals("First", ((TextView) list.getChildAt(AppConfig.pageSizeLoad).findViewById(R.id.mapNameTextView)).getText().toString());
    }

    @Test
    public void ownProfileHasTheEditItemAndASupporterShowsTheDonationDialog() {
        // Status 1 makes this user a supporter, and loadSession makes this profile the signed-in
        // one.
        FirebaseUser me = signIn("me@mail.com", "Me", 1);
        loadSession(me);
        ProfileActivity activity = openProfile(me.getUid());

        View donation = activity.findViewById(R.id.profileDonationImageView);
        // Visible here, unlike the status 0 author's profile.
        assertEquals(View.VISIBLE, donation.getVisibility());
        donation.performClick();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog message is filled with the profile's nickname.
        assertEquals(activity.getString(R.string.map_author_donation_message, "Me"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        Menu menu = actionBarMenu(activity);
        assertNotNull(menu.findItem(R.id.profileEditInfo));
        // Only the own profile has this item, and it opens ProfileSettingsActivity.
        menu.performIdentifierAction(R.id.profileEditInfo, 0);
        assertEquals(ProfileSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
