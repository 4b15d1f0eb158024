/*
 * Drives the main screen's third tab under Robolectric and checks what the profile page shows when
 * signed out and when signed in. Each test seeds Firebase first, then calls launchMain and
 * openProfileTab before asserting on views. The signed-in test also follows paging of the user's
 * own maps on scroll, and the snackbar that leads to BlockedMapsActivity. The last test checks
 * that a map document missing its reports field does not stop later pages from loading.
 */
package com.dorbevo.bsmaps;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab — empty when signed out; own profile, maps and the blocked-map notice when signed in. */
public class ProfileFragmentTest extends MainScreenHarness {

    /**
     * Selects tab index 2 and returns the root view of the ProfileFragment page; the idle lets the
     * fragment attach and its reads finish, so the views asserted afterwards are filled.
     */
    View openProfileTab() {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        return page(ProfileFragment.class).getView();
    }

    @Test
    public void signedOutShowsTheEmptyProfileWhoseButtonOpensSignIn() {
        launchMain();
        View profile = openProfileTab();
        // The signed-out layout has no nickname view, which tells the two states apart.
        assertNull(profile.findViewById(R.id.profileNicknameTextView));
        ArrayList<View> found = new ArrayList<>();
        profile.findViewsWithText(found, main.getString(R.string.profile_empty_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.clear();
        // the message holds the button's words too: the button is the last match
        profile.findViewsWithText(found, main.getString(R.string.sign_in_button), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        // Robolectric only records the started intent, so the target activity is read back from
        // the shadow.
        assertEquals(SignInActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInShowsProfileAvatarOwnMapsPagedAndOffersTheBlockedMaps() {
        String uid = signIn("ann@example.com", "Ann", 0).getUid();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> user = await(db.collection("users").document(uid).get()).getData();
        // The info is stored with a literal backslash and n, and the assertion below expects the
        // screen to show a real line break.
        user.put("info", "Builds arenas\\nLikes snow maps");
        await(db.collection("users").document(uid).set(user));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        await(FirebaseStorage.getInstance().getReference().child("users-avatars/" + uid + ".png").putBytes(png.toByteArray()));
        long now = System.currentTimeMillis();
        List<String> own = new ArrayList<>();
        // Counts down so own lists names newest first: map i is dated now minus (20 - i) hours, so
        // Ann 12 is 8 hours old and Ann 1 is 19 hours old.
        for (int i = 12; i >= 1; i--) {
            own.add("Ann " + i);
            storeMap("verified-maps", "ann" + i, "Ann " + i, 1, 0, 1, now - (20 - i) * 3600000L, uid);
        }
        // A newer map by another author, which must not appear among Ann's maps.
        storeMap("verified-maps", "bob", "Bob's", 1, 0, 1, now, "someone-else");
        // storeMap has already written this map, so after setMeta the document is written again
        // for BAN to reach Firestore.
        MapInfo banned = storeMap("blocked-maps", "bad", "Bad one", 0, 9, 0, now, uid);
        banned.setMeta("BAN");
        await(db.collection("blocked-maps").document("bad").set(banned.toMap()));

        launchMain();
        View profile = openProfileTab();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.profileNicknameTextView)).getText().toString());
        assertEquals("Builds arenas\nLikes snow maps",
                ((TextView) profile.findViewById(R.id.profileInfoTextView)).getText().toString());
        assertNotNull(((ImageView) profile.findViewById(R.id.profileAvatarImageView)).getDrawable());

        LinearLayout maps = profile.findViewById(R.id.profileMapsListLinearLayout);
        // Before any scrolling only the ten newest maps are listed.
        assertEquals(own.subList(0, 10), names(maps));
        View scroll = profile.findViewById(R.id.profileMapsScrollView);
        // Scrolling far past the end loads the next page; idle lets that read finish, after which
        // all twelve maps show in order.
        scroll.scrollTo(0, 100000);
        idle();
        assertEquals(own, names(maps));

        // the snackbar about the banned map opens the blocked maps
        TextView notice = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.profile_blocked_maps), notice.getText().toString());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(BlockedMapsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bad one", AppConfig.selectedMap.getName());
        assertEquals("bad", AppConfig.selectedMapDoc.getId());
    }

    @Test
    public void aMapDocumentThatCannotBeReadIsSkippedOnLaterPages() {
        String uid = signIn("cid@example.com", "Cid", 0).getUid();
        long now = System.currentTimeMillis();
        // Fills exactly one page with maps i hours old, so the first page holds these and Old and
        // First fall on the second page.
        for (int i = 1; i <= AppConfig.pageSizeLoad; i++) {
            storeMap("verified-maps", "cid" + i, "Cid " + i, 1, 0, 1, now - i * 3600000L, uid);
        }
        // an older document without "reports" on the second page
        Map<String, Object> old = storeMap("verified-maps", "old", "Old", 1, 0, 1, now - 50 * 3600000L, uid).toMap();
        old.remove("reports");
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("old").set(old));
        storeMap("verified-maps", "first", "First", 1, 0, 1, now - 60 * 3600000L, uid);

        launchMain();
        View profile = openProfileTab();
        profile.findViewById(R.id.profileMapsScrollView).scrollTo(0, 100000);
        idle();
        List<String> shown = names((LinearLayout) profile.findViewById(R.id.profileMapsListLinearLayout));
        // Old is skipped, so the list holds one full page plus First, at index pageSizeLoad.
        assertEquals(AppConfig.pageSizeLoad + 1, shown.size());
        assertEquals("First", shown.get(AppConfig.pageSizeLoad));
    }
}
