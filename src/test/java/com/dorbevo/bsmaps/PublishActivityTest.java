/*
 * Drives PublishActivity through a full publish against Firestore, Storage and the local Drive
 * server from PublishingHarness, and checks the share-text rules it shares with EditActivity. The
 * main test walks the publish button's checks in order; each failed check answers with a toast. It
 * then goes through the confirm dialog for missing links and checks the stored documents. Other
 * tests cover how many link fields each status gets, the code and message for each kind of bad
 * share text, and publishing when Drive cannot be reached or the id changes after its name was
 * read.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a map from PublishActivity, and the share-text rules it rests on. */
public class PublishActivityTest extends PublishingHarness {

    /** The link fields shown, one per link the user's status allows. */
    static List<EditText> linkFields(Activity activity) {
        // Scans only the root layout's direct children and keeps those holding a linkEditText, so
        // the count equals the number of link rows on screen.
        List<EditText> fields = new ArrayList<>();
        ViewGroup root = activity.findViewById(R.id.publishRootLinearLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            EditText field = root.getChildAt(i).findViewById(R.id.linkEditText);
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Test
    public void publishesAMapAfterTheChecksAndCountsItThisWeek() throws Exception {
        syncTime();
        FirebaseUser user = signInSession(0);
        // An existing verified map under MAP_ID by another user makes the first confirmed publish
        // fail as already published.
        storeMap("verified-maps", MAP_ID, "Older map", 0, 0, 0, 1000L, "someone-else");
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        assertEquals("Ann", text(publish, R.id.publishMapAuthorTextView));
        // Status 0 gets one link field.
        assertEquals(1, linkFields(publish).size());

        // Publish checks in order: icon, share text, name, rules, descriptions
        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("Choose an icon for the map", ShadowToast.getTextOfLatestToast());
        pickIcon(publish);
        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("The share text must have 3 lines", ShadowToast.getTextOfLatestToast());

        // a bad line shows its error once the text stays unchanged for 500 ms
        ((EditText) publish.findViewById(R.id.publishMapIdEditText)).setText("mode=1\nhash=12x\nid=" + MAP_ID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("", text(publish, R.id.publishMapIdErrorTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Invalid value in line 2", text(publish, R.id.publishMapIdErrorTextView));
        // an id Drive does not know
        typeShareText(publish, "mode=1\nhash=1\nid=unknown_id");
        // The Drive server holds no file named unknown_id, so the id check answers Invalid map id.
        waitUntil(() -> text(publish, R.id.publishMapIdErrorTextView).equals("Invalid map id"));
        // the map's id: Drive knows it, and its page gives the name
        typeShareText(publish, SHARE_TEXT);
        // A known id makes the WebView open the Drive page, but the name stays unknown until that
        // page is played.
        waitUntil(() -> shadowOf((WebView) publish.findViewById(R.id.publishMapInfoWebView)).getLastLoadedUrl() != null);
        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("The map name has not loaded yet", ShadowToast.getTextOfLatestToast());
        playDrivePage(publish, "My map.bscm");
        // The .bscm extension is dropped from the file title to give the map name.
        assertEquals("My map", text(publish, R.id.publishMapNameTextView));
        assertEquals("", text(publish, R.id.publishMapIdErrorTextView));

        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("Accept the rules first", ShadowToast.getTextOfLatestToast());
        ((CheckBox) publish.findViewById(R.id.publishMapRulesCheckBox)).performClick();
        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("Enter a short description", ShadowToast.getTextOfLatestToast());
        ((EditText) publish.findViewById(R.id.publishShortDescEditText)).setText("Short one");
        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("Enter a description", ShadowToast.getTextOfLatestToast());
        ((EditText) publish.findViewById(R.id.publishMainDescEditText)).setText("The long text");

        // no link: asks first; confirming goes on, and the id is already published
        clickButton(publish, R.string.map_publish_publish_button);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have not added any links. Publish anyway?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The duplicate is only found after confirming, and nothing is written to maps-infos.
        assertEquals("This map is already published", ShadowToast.getTextOfLatestToast());
        assertNull(doc("maps-infos", MAP_ID));

        // once that map is gone, it is published without links
        await(FirebaseFirestore.getInstance().collection("verified-maps").document(MAP_ID).delete());
        assertEquals(0, UserSession.countThisWeekPublications());
        clickButton(publish, R.string.map_publish_publish_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Publishing ends by finishing the activity, which waitUntil polls for while the uploads
        // run in the background.
        waitUntil(() -> publish.isFinishing());
        assertEquals("Map published", ShadowToast.getTextOfLatestToast());
        Map<String, Object> map = doc("verified-maps", MAP_ID);
        assertEquals("NEW", map.get("meta"));
        assertEquals("My map", map.get("name"));
        // map-id keeps the whole share text, while icon-name is the Drive id alone.
        assertEquals(SHARE_TEXT, map.get("map-id"));
        assertEquals(MAP_ID, map.get("icon-name"));
        assertEquals(user.getUid(), map.get("author-uid"));
        assertEquals("Short one", map.get("short"));
        assertEquals("The long text", map.get("main"));
        assertEquals("", map.get("links"));
        assertNotNull(await(FirebaseStorage.getInstance().getReference().child("maps-icons/" + MAP_ID + ".png").getBytes(1 << 20)));
        assertEquals(0, ((Number) doc("maps-infos", MAP_ID).get("rating")).intValue());
        // The users document gets the session's publication list, which now counts one this week.
        assertEquals(UserSession.publicationsToString(), doc("users", user.getUid()).get("last-publications"));
        assertEquals(1, UserSession.countThisWeekPublications());
    }

    @Test
    public void linkFieldsFollowTheStatus() {
        signInSession(2);
        // Status 2 gets AppConfig.statusPro fields and status 10 gets four; each status is read
        // when a new activity is built.
        assertEquals(AppConfig.statusPro, linkFields(Robolectric.buildActivity(PublishActivity.class).setup().get()).size());
        UserSession.setStatus(10);
        assertEquals(4, linkFields(Robolectric.buildActivity(PublishActivity.class).setup().get()).size());
    }

    /** Both screens' share-text checks give the same code and message for each kind of fault. */
    @Test
    public void shareTextErrorCodesAndMessages() {
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        String[][] cases = {
                {SHARE_TEXT + "\n", "0", ""},
                {"mode=1\nhash=1", "1", "The share text must have 3 lines"},
                {"mode1\nhash=1\nid=a", "10", "Line 1 must have the form name=value"},
                {"mode=1\nhash=1\nid=", "12", "Line 3 must have the form name=value"},
                {"mode=1\nhsh=1\nid=a", "21", "Unexpected parameter \"hsh\" in line 2"},
                {"mode=1\nhash=1\nid= ", "32", "Invalid value in line 3"},
                {"mode=1-2\nhash=1\nid=a", "40", "Invalid value in line 1"},
                {"mode=1\nhash=1,2\nid=a", "41", "Invalid value in line 2"},
                {"mode=1\nhash=1\nid=a.b", "42", "Invalid value in line 3"},
        };
        for (String[] c : cases) {
            // The share text doubles as the assertion message, so a failing case names itself.
            assertEquals(c[0], Integer.parseInt(c[1]), publish.validateTxtInfo(c[0]));
            assertEquals(c[0], Integer.parseInt(c[1]), edit.validateMapInfo(c[0]));
            // The valid case has no message to compare.
            if (!c[2].isEmpty()) {
                assertEquals(c[2], text(publish, R.id.publishMapIdErrorTextView));
                assertEquals(c[2], text(edit, R.id.publishMapIdErrorTextView));
            }
        }
    }

    /** Points Drive's address at a closed port, as when the network is down. */
    static void dropNetwork() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket at once,
        // leaving a port with no listener, so connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("drive.standin.port", String.valueOf(closed.getLocalPort()));
        }
    }

    /** A publish screen with the icon, rules, descriptions and a link filled in. */
    private PublishActivity filledPublishScreen() throws Exception {
        syncTime();
        signInSession(0);
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        pickIcon(publish);
        ((CheckBox) publish.findViewById(R.id.publishMapRulesCheckBox)).performClick();
        ((EditText) publish.findViewById(R.id.publishShortDescEditText)).setText("Short one");
        ((EditText) publish.findViewById(R.id.publishMainDescEditText)).setText("The long text");
        // With a link set, the missing-links dialog does not interrupt these publishes.
        linkFields(publish).get(0).setText("https://example.com/map");
        return publish;
    }

    /** Without a network the id check still answers: the id error is shown. */
    @Test
    public void idCheckWithoutNetworkShowsTheIdError() throws Exception {
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        dropNetwork();
        typeShareText(publish, SHARE_TEXT);
        waitUntil(() -> text(publish, R.id.publishMapIdErrorTextView).equals("Invalid map id"));
    }

    /** The name read for one map is not used once the share text names another map. */
    @Test
    public void publishingRightAfterChangingTheIdWaitsForItsName() throws Exception {
        // A second file in the served folder makes 2Other a known id.
        Files.write(new File(folder.getRoot(), "2Other").toPath(), "map".getBytes());
        PublishActivity publish = filledPublishScreen();
        typeShareText(publish, SHARE_TEXT);
        playDrivePage(publish, "My map.bscm");
        ((EditText) publish.findViewById(R.id.publishMapIdEditText)).setText("mode=1\nhash=1\nid=2Other");
        clickButton(publish, R.string.map_publish_publish_button);
        assertEquals("The map name has not loaded yet", ShadowToast.getTextOfLatestToast());
    }

    /** The id is checked again while publishing and Drive cannot be reached: the screen is not left blocked. */
    @Test
    public void failedIdCheckWhilePublishingHidesTheLoadingDialog() throws Exception {
        PublishActivity publish = filledPublishScreen();
        WebView page = publish.findViewById(R.id.publishMapInfoWebView);
        typeShareText(publish, SHARE_TEXT);
        waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // the network drops while the map's page is still loading, and the id is checked again
        dropNetwork();
        typeShareText(publish, SHARE_TEXT);
        waitUntil(() -> text(publish, R.id.publishMapIdErrorTextView).equals("Invalid map id"));
        // The old page still finishes and hands in a name after the id was judged invalid.
        playDrivePage(publish, "My map.bscm");
        clickButton(publish, R.string.map_publish_publish_button);
        // the id check runs in the background and may already have failed here
        assertEquals("Please wait…", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // The loading dialog must close once the background check fails, and no map is written.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(doc("verified-maps", MAP_ID));
    }
}
