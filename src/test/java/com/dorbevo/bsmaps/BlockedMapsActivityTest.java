/*
 * Tests BlockedMapsActivity, which lists the signed-in user's maps from blocked-maps in pages of
 * ten, and EditActivity, which resubmits one of them. Data goes straight into Firestore and
 * Storage, and lists are read back as card names. The resubmit is driven through PublishingHarness
 * helpers that stage the Drive page for a map id and wait until the activity finishes. The checks
 * cover owner filtering, paging and skipping, filling the form from the blocked map, and the
 * stored result: meta UPD, a new icon upload and a zero rating. Further tests cover taking the
 * name from a changed id and scaling a small icon.
 */
package com.dorbevo.bsmaps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's blocked maps, and resubmitting one through EditActivity. */
public class BlockedMapsActivityTest extends PublishingHarness {

    private static List<String> cardNames(BlockedMapsActivity activity) {
        List<String> names = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.mapsListLinearLayout);
        // Names are read in the list's order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.mapNameTextView)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsBlockedMapsAndResubmitsOne() throws Exception {
        syncTime();
        FirebaseUser user = signInSession(1);
        // as SplashActivity and MainActivity (storage permission granted) prepare the icon cache
        MapIconCache.initialize(app);
        new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps/Icons/.cache").mkdirs();
        for (int i = 1; i <= 10; i++) {
            // Ten of the user's own blocked maps, times 1000 to 10000, fill the first page
            // exactly.
            storeMap("blocked-maps", "blocked" + i, "Blocked " + i, 0, 0, 0, 1000L * i, user.getUid());
        }
        // Another author's blocked map and the user's verified map must not appear; the count of
        // 11 below proves it.
        storeMap("blocked-maps", "other", "Not mine", 0, 0, 0, 500L, "someone-else");
        storeMap("verified-maps", "fine", "Still verified", 0, 0, 0, 400L, user.getUid());
        // the oldest blocked map, with its share text and icon, comes on the second page
        MapInfo blocked = storeMap("blocked-maps", MAP_ID, "Banned", 3, 1, 7, 300L, user.getUid());
        // The map is written again with SHARE_TEXT as its map id and meta BAN.
        blocked.setMapId(SHARE_TEXT);
        blocked.setMeta("BAN");
        await(FirebaseFirestore.getInstance().collection("blocked-maps").document(MAP_ID).set(blocked.toMap()));
        byte[] original = iconBytes();
        await(FirebaseStorage.getInstance().getReference().child("maps-icons/" + MAP_ID + ".png").putBytes(original));
        // the map's icon was cached when a list showed it, before the map was blocked a day later
        MapIconCache.loadIcon(blocked, new ImageView(app));
        idle();
        File[] cached = new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps/Icons/.cache").listFiles();
        assertEquals(1, cached.length);
        // The cached file is aged by 24 h. The edit form must still end up showing a bitmap icon.
        assertTrue(cached[0].setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L));

        BlockedMapsActivity list = Robolectric.buildActivity(BlockedMapsActivity.class).setup().get();
        idle();
        // Ten cards at first. The scroll adds one more, Banned, the oldest map with time 300.
        assertEquals(10, cardNames(list).size());
        list.findViewById(R.id.listScrollView).scrollTo(0, 100000);
        idle();
        List<String> names = cardNames(list);
        assertEquals(11, names.size());
        assertEquals("Banned", names.get(10));

        // the card opens EditActivity filled from that map
        ViewGroup card = (ViewGroup) ((ViewGroup) list.findViewById(R.id.mapsListLinearLayout)).getChildAt(10);
        // The card's first child takes the click and records EditActivity's intent.
        card.getChildAt(0).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, next).setup().get();
        assertEquals(SHARE_TEXT, text(edit, R.id.publishMapIdEditText));
        assertEquals("Banned", text(edit, R.id.publishMapNameTextView));
        assertEquals("Ann", text(edit, R.id.publishMapAuthorTextView));
        assertEquals("Banned short", text(edit, R.id.publishShortDescEditText));
        assertEquals("Banned main", text(edit, R.id.publishMainDescEditText));
        idle();
        assertTrue(((ImageView) edit.findViewById(R.id.publishMapIconImageView)).getDrawable() instanceof BitmapDrawable);

        // 500 ms on, the id is checked with Drive and its page gives the name
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        playDrivePage(edit, "Banned v2.bscm");
        assertEquals("Banned v2", text(edit, R.id.publishMapNameTextView));
        ((CheckBox) edit.findViewById(R.id.publishMapRulesCheckBox)).performClick();
        clickButton(edit, R.string.map_publish_publish_button);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have not added any links. Publish anyway?", shadowOf(ask).getMessage().toString());
        // With no links the app asks first, and the negative button returns to the form.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // status 1 gives two link fields: one typed link, one left blank
        PublishActivityTest.linkFields(edit).get(0).setText("https://example.com/banned");
        // Only the first of the two link fields is filled.
        clickButton(edit, R.string.map_publish_publish_button);
        // the chain ends with users/uid written, then the toast and finish
        waitUntil(() -> edit.isFinishing());
        assertEquals("Map published", ShadowToast.getTextOfLatestToast());
        Map<String, Object> map = doc("blocked-maps", MAP_ID);
        assertEquals("UPD", map.get("meta"));
        assertEquals("Banned v2", map.get("name"));
        assertEquals(SHARE_TEXT, map.get("map-id"));
        assertEquals("Banned short", map.get("short"));
        assertEquals(user.getUid(), map.get("author-uid"));
        // Links are joined with AppConfig.separatorToken, and the blank second field is stored as
        // "null".
        assertEquals("https://example.com/banned" + AppConfig.separatorToken + "null", map.get("links"));
        // the app's own upload replaced the icon
        byte[] icon = await(FirebaseStorage.getInstance().getReference().child("maps-icons/" + MAP_ID + ".png").getBytes(1 << 20));
        // The stored icon differs from the one uploaded earlier, so EditActivity uploaded its own.
        assertFalse(Arrays.equals(original, icon));
        // The resubmitted map's rating in maps-infos starts again at 0.
        assertEquals(0, ((Number) doc("maps-infos", MAP_ID).get("rating")).intValue());
    }

    @Test
    public void aMapThatCannotBeShownOnALaterPageIsSkipped() throws Exception {
        syncTime();
        FirebaseUser user = signInSession(1);
        MapIconCache.initialize(app);
        for (int i = 1; i <= 12; i++) {
            MapInfo map = storeMap("blocked-maps", "blocked" + i, "Blocked " + i, 0, 0, 0, 1000L * i, user.getUid());
            // Newest first, blocked2 lands on the second page next to blocked1, with its meta
            // cleared.
            if (i == 2) {
                // on the second page, with no meta to show
                map.setMeta(null);
                await(FirebaseFirestore.getInstance().collection("blocked-maps").document("blocked2").set(map.toMap()));
            }
        }
        BlockedMapsActivity list = Robolectric.buildActivity(BlockedMapsActivity.class).setup().get();
        idle();
        list.findViewById(R.id.listScrollView).scrollTo(0, 100000);
        idle();
        List<String> names = cardNames(list);
        // blocked2 is skipped, so Blocked 1 is the eleventh and last card.
        assertEquals(11, names.size());
        assertEquals("Blocked 1", names.get(10));
    }

    /** Changing the id to another map and publishing at once waits for that map's own name. */
    @Test
    public void resubmittingAnotherIdTakesThatMapsName() throws Exception {
        syncTime();
        signInSession(1);
        // A file named 2Other in the Drive folder makes that id exist.
        Files.write(new File(folder.getRoot(), "2Other").toPath(), "map".getBytes());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        pickIcon(edit);
        ((CheckBox) edit.findViewById(R.id.publishMapRulesCheckBox)).performClick();
        ((EditText) edit.findViewById(R.id.publishShortDescEditText)).setText("Short one");
        ((EditText) edit.findViewById(R.id.publishMainDescEditText)).setText("The long text");
        PublishActivityTest.linkFields(edit).get(0).setText("https://example.com/map");
        // The first id and its Drive page give the form the name "My map".
        typeShareText(edit, SHARE_TEXT);
        playDrivePage(edit, "My map.bscm");

        ((EditText) edit.findViewById(R.id.publishMapIdEditText)).setText("mode=1\nhash=1\nid=2Other");
        clickButton(edit, R.string.map_publish_publish_button);
        WebView page = edit.findViewById(R.id.publishMapInfoWebView);
        String url = "https://drive.google.com/file/d/2Other/view";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Publishing waits for the new id's Drive page. Until that page is parsed, nothing is
        // written for 2Other.
        waitUntil(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
        assertNull(doc("blocked-maps", "2Other"));
        // onPageFinished and then parseHTML on the HTMLOUT bridge feed the page text in, as the
        // WebView would.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        Object bridge = shadowOf(page).getJavascriptInterface("HTMLOUT");
        bridge.getClass().getMethod("parseHTML", String.class).invoke(bridge, "Other map.bscm");
        // With the new name known, publish is clicked again, and the chain runs through to finish.
        clickButton(edit, R.string.map_publish_publish_button);
        waitUntil(() -> edit.isFinishing());
        // The stored name comes from the new page, without the .bscm extension.
        assertEquals("Other map", doc("blocked-maps", "2Other").get("name"));
    }

    /** An icon smaller than 256 px is scaled to 256 x 256, as a larger one is. */
    @Test
    public void aSmallIconIsScaledTo256() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 128 x 128 PNG made with ImageIO is served for a content URI.
        ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        clickButton(edit, R.string.map_publish_icon);
        // Answers the picker's intent with that URI, as a gallery would.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The bitmap is 256 px wide, and no toast rejected the small image.
        assertEquals(256, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.publishMapIconImageView)).getDrawable()).getBitmap().getWidth());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
