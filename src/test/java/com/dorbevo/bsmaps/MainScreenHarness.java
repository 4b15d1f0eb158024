/*
 * Base class for tests of the main screen's pages. launchMain grants storage and makes the package
 * signature match version-info/app, so the app counts as genuine. It marks privacy as accepted,
 * runs SplashActivity and builds MainActivity from the intent the splash started, then idles so
 * Firestore callbacks have filled the pages. page, tapMenu, cards, names and text then read the
 * screen. page and tapMenu both use the field main, so launchMain must run first.
 */
package com.dorbevo.bsmaps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity launched through SplashActivity as a genuine install with storage granted, and what
 * its pages show.
 */
abstract class MainScreenHarness extends AppHarness {
    /**
     * Set by launchMain; null until then.
     */
    MainActivity main;

    @Before
    public void syncClock() throws InterruptedException {
        // MapInfo and the week top read TrueTime
        syncTime();
    }

    MainActivity launchMain() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The same string goes on the package and into the stored document, so the signature check
        // passes.
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        Map<String, Object> version = new HashMap<>();
        version.put("signature-v1.1", "0a0b0c");
        await(FirebaseFirestore.getInstance().collection("version-info").document("app").set(version));
        // a later launch: the splash screen prepares the icon cache and opens the main screen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConfig.privacyKey, true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records the splash screen's start without running it, so that intent is
        // taken and MainActivity is built from it with the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idle lets the queued Firestore loads fill the pages before tests read them.
        idle();
        return main;
    }

    <T extends Fragment> T page(Class<T> type) {
        // Returns the first fragment of the given class in the activity's fragment manager, or
        // fails the test with the class name.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps a toolbar item as the user does. */
    void tapMenu(int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        // Idle lets whatever the item started, such as a query or a dialog, finish before the test
        // checks it.
        idle();
    }

    /** The map cards of a list, in order (banner spaces left out). */
    static List<View> cards(LinearLayout list) {
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child counts as a card only if it has a map name view, which leaves out the banner
            // spaces.
            if (list.getChildAt(i).findViewById(R.id.mapNameTextView) != null) {
                cards.add(list.getChildAt(i));
            }
        }
        return cards;
    }

    static List<String> names(LinearLayout list) {
        List<String> names = new ArrayList<>();
        for (View card : cards(list)) {
            names.add(text(card, R.id.mapNameTextView));
        }
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
