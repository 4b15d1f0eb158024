/*
 * Checks three plain screens. The privacy policy and rules screens must set up a support action
 * bar, show their text and offer a close item in the toolbar menu, and they finish when that item
 * is triggered. The skin screen only needs its toolbar to carry its title and to stay open.
 */
package com.dorbevo.bsmaps;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The privacy policy, rules and skin screens. */
public class StaticScreensTest extends AppHarness {

    @Test
    public void policyAndRulesShowTheirTextUnderTheirToolbarAndCloseFinishes() {
        assertClosesFromToolbar(Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get(), R.string.privacy_policy_title);
        assertClosesFromToolbar(Robolectric.buildActivity(RulesActivity.class).setup().get(), R.string.rules_title);
    }

    @Test
    public void skinShowsItsToolbarWithItsTitle() {
        SkinActivity skin = Robolectric.buildActivity(SkinActivity.class).setup().get();
        Toolbar toolbar = skin.findViewById(R.id.toolbar);
        assertEquals(skin.getString(R.string.skin_title), toolbar.getTitle().toString());
        assertFalse(skin.isFinishing());
    }

    /**
     * Used for both policy and rules, which share the close item menu_rules_close.
     */
    private void assertClosesFromToolbar(AppCompatActivity activity, int textRes) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        // The text is searched in the whole window, not only in the toolbar.
        assertTrue(findText(activity, activity.getString(textRes)));
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_rules_close));
        assertFalse(activity.isFinishing());
        // Triggers the close item as a tap would; the screen is open before it and finishing after
        // it.
        toolbar.getMenu().performIdentifierAction(R.id.menu_rules_close, 0);
        assertTrue(activity.isFinishing());
    }

    private static boolean findText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
