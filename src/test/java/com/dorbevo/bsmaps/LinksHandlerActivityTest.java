/*
 * Robolectric tests that hand LinksHandlerActivity a VIEW intent and check where it sends the
 * user. A link to a stored map loads that map into AppConfig and starts MapActivity. A link to a
 * deleted map, or a link with no map in it, shows the error toast and closes. With no network it
 * shows the offline toast and goes to the main screen. shareLinkOf builds a real link by running
 * the splash screen and the map page against the test Firestore, and open clears the AppConfig map
 * fields first.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A shared map link opens the map, or says why it can't. */
public class LinksHandlerActivityTest extends AppHarness {

    /** The link the map page of a stored map shares, in an app started as a returning user starts it. */
    private Uri shareLinkOf(String id) throws Exception {
        // With the privacy flag set, the splash screen goes on like a later launch instead of
        // stopping at the consent step.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConfig.privacyKey, true).commit();
        // The splash screen's start is dropped so that the handler's getNextStartedActivity later
        // returns only what the handler started.
        shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).clearNextStartedActivities();
        // TrueTime must be initialised before a map is stored or parsed, because MapInfo reads it.
        syncTime();
        storeMap("verified-maps", id, "Dust", 3, 1, 7, 1000L, "author1");
        // MapActivity reads the opened map from AppConfig, so both the snapshot and the parsed
        // MapInfo are set before the page is built.
        AppConfig.openedMapDoc = await(FirebaseFirestore.getInstance().collection("verified-maps").document(id).get());
        AppConfig.openedMap = MapInfo.fromMap(AppConfig.openedMapDoc.getData());
        return Robolectric.buildActivity(MapActivity.class).setup().get().buildShareUri();
    }

    private LinksHandlerActivity open(Uri link) {
        // Clearing both fields lets the assertions tell a map the handler loaded from the one left
        // over from shareLinkOf.
        AppConfig.openedMap = null;
        AppConfig.openedMapDoc = null;
        LinksHandlerActivity handler = Robolectric.buildActivity(LinksHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // Runs the queued Firestore callbacks so the handler has finished its lookup before the
        // test inspects it.
        idle();
        return handler;
    }

    @Test
    public void aSharedLinkOpensItsMap() throws Exception {
        LinksHandlerActivity handler = open(shareLinkOf("m42"));
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("m42", AppConfig.openedMap.getMapId());
        assertEquals("m42", AppConfig.openedMapDoc.getId());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void anUnknownMapOrNoLinkShowsAnErrorAndCloses() throws Exception {
        Uri link = shareLinkOf("m42");
        // The link stays valid but now points at a missing document.
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("m42").delete());
        // The second URI has no link parameter at all, so both paths must end the same way.
        for (Uri uri : new Uri[]{link, Uri.parse("https://links.mapshare.example/")}) {
            // Reset for each URI, so the check cannot pass on the toast from the previous round.
            ShadowToast.reset();
            LinksHandlerActivity handler = open(uri);
            assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertTrue(handler.isFinishing());
            assertNull(shadowOf(handler).getNextStartedActivity());
        }
    }

    @Test
    public void offlineSaysSoAndGoesToTheMainScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The link value is arbitrary here; only the offline response is checked.
        LinksHandlerActivity handler = open(Uri.parse("https://links.mapshare.example/?link=x"));
        assertEquals(app.getString(R.string.internet_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
    }
}
