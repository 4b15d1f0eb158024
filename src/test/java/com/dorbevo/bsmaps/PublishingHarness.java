/*
 * Base for the publish tests: runs a local Drive server over a temporary folder for each test and
 * offers steps that act for the user and the outside world. Each test gets a fresh folder holding
 * only a MAP_ID file, so the server knows that id and no other unless a test adds files. The
 * static helpers drive Robolectric's main looper: typing advances its clock 500 ms, waitUntil
 * alternates idling with short sleeps for background work, and playDrivePage stands in for the
 * WebView's real page load by calling its callbacks.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the publish and resubmit tests: a signed-in session, Drive serving the
 * map's file, typing the share text, the Drive page's part and picking an icon.
 */
public abstract class PublishingHarness extends AppHarness {
    static final String MAP_ID = "1AbC_d-9";
    /**
     * Its id line names MAP_ID, the one file the server starts with.
     */
    static final String SHARE_TEXT = "mode=1,2\nhash=-123\nid=" + MAP_ID;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private drive.DriveServer driveServer;

    @Before
    public void startDrive() throws Exception {
        // Written before start because the server serves the folder's files; the rule creates the
        // folder before any @Before runs.
        Files.write(new File(folder.getRoot(), MAP_ID).toPath(), "map".getBytes());
        driveServer = drive.DriveServer.start(folder.getRoot());
    }

    @After
    public void stopDrive() {
        driveServer.stop();
    }

    /** Signs in and loads the session from users/uid as SignInActivity does. */
    FirebaseUser signInSession(long status) {
        FirebaseUser user = signIn("ann@example.com", "Ann", status);
        // Follows sign-in order: profile fields from users/uid, then the auth user, then the
        // logged-in flag.
        UserSession.fromMap(await(FirebaseFirestore.getInstance().collection("users").document(user.getUid()).get()).getData());
        UserSession.loadUser(user);
        UserSession.setLoggedIn(true);
        return user;
    }

    /** Idles the main looper, letting background work (Drive requests) run, until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds with 10 ms sleeps, so about ten seconds beyond idling time, before
        // failing.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // idle only runs main-looper work; the sleep gives background threads time to post
            // their results.
            Thread.sleep(10);
        }
        throw new AssertionError("condition never held");
    }

    /** Types the share text and lets the 500 ms pause pass. */
    static void typeShareText(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.publishMapIdEditText)).setText(text);
        // Advancing the clock the full 500 ms lets the delayed share-text check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the WebView opens the Drive page of MAP_ID, then plays the page: it finishes
     * loading, and the injected script hands the file title to the HTMLOUT interface.
     */
    static void playDrivePage(Activity activity, String fileTitle) throws Exception {
        final WebView webView = activity.findViewById(R.id.publishMapInfoWebView);
        final String url = "https://drive.google.com/file/d/" + MAP_ID + "/view";
        waitUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
        // Robolectric's WebView loads nothing, so the client's finish callback is called by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // The finish callback must inject a script calling HTMLOUT.parseHTML, which shows as the
        // last loaded url.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.parseHTML("));
        Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        // The interface's class is not visible here, so parseHTML is looked up and called by
        // reflection with the title the script would pass.
        bridge.getClass().getMethod("parseHTML", String.class).invoke(bridge, fileTitle);
    }

    static Map<String, Object> doc(String collection, String id) {
        return await(FirebaseFirestore.getInstance().collection(collection).document(id).get()).getData();
    }

    /** A 256 x 256 PNG. */
    static byte[] iconBytes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Taps "Choose an icon" and answers the picker with the image. */
    static void pickIcon(Activity activity) throws Exception {
        // the gallery hands the image over a content uri
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The stream is registered before the tap, so the uri can be opened when the result
        // arrives.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(iconBytes()));
        clickButton(activity, R.string.map_publish_icon);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void clickButton(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the label; a second match fails the test instead of clicking
        // an arbitrary one.
        assertEquals(1, found.size());
        found.get(0).performClick();
        idle();
    }
}
