/*
 * Exercises the search item and the custom search bar in the main screen's action bar. The first
 * tap on the item opens the bar. After that, the keyboard's search action or another tap on the
 * item searches the typed text by name prefix. Results fill the same list as MapListFragment and
 * page on scrolling. The close button first clears the text and then leaves search mode and
 * reloads the sorted list, as does a pull to refresh.
 */
package com.dorbevo.bsmaps;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The search item and search bar of the main screen. */
public class MapSearchTest extends MainScreenHarness {

    LinearLayout list() {
        return page(MapListFragment.class).getView().findViewById(R.id.mapsListLinearLayout);
    }

    boolean searchBarShown() {
        // The bar counts as shown while the action bar displays its custom view.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
    }

    @Test
    public void namePrefixSearchPagesOnNoResultsToastsAndClosingReloadsTheList() {
        long now = System.currentTimeMillis();
        List<String> alphas = new ArrayList<>();
        for (int i = 1; i <= 22; i++) {
            alphas.add(String.format("Alpha %02d", i));
            // Alpha i is published 30 - i hours ago, so Alpha 01 is the oldest. Beta and Gamma are
            // newer than every Alpha.
            storeMap("verified-maps", "a" + i, alphas.get(i - 1), 1, 0, 1, now - (30 - i) * 3600000L, "u1");
        }
        storeMap("verified-maps", "b", "Beta", 1, 0, 1, now - 3600000L, "u1");
        storeMap("verified-maps", "g", "Gamma", 1, 0, 1, now - 2 * 3600000L, "u1");
        launchMain();

        // the first tap opens the bar; the keyboard's search action runs the search
        tapMenu(R.id.mainSearch);
        assertTrue(searchBarShown());
        View bar = main.getSupportActionBar().getCustomView();
        EditText field = bar.findViewById(R.id.searchEditText);
        field.setText("Alpha");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // The first search page holds 20 results in name order, Alpha 01 to 20, even though Alpha
        // 22 is newer.
        assertEquals(alphas.subList(0, 20), names(list()));

        // scrolling on near the end continues once after the last result shown
        View scroll = page(MapListFragment.class).getView().findViewById(R.id.listScrollView);
        scroll.scrollTo(0, 100000);
        // Ends 10 pixels short of the bottom; this still counts as near the end and loads the last
        // 2.
        scroll.scrollBy(0, -10);
        idle();
        assertEquals(alphas, names(list()));

        // with the bar open, the search item searches what is typed
        ShadowToast.reset();
        field.setText("Zeta");
        // With the bar already open, the item runs the search instead of toggling the bar.
        tapMenu(R.id.mainSearch);
        assertTrue(names(list()).isEmpty());
        assertEquals(main.getString(R.string.main_search_no_results), ShadowToast.getTextOfLatestToast());

        // close: first clears the text, then leaves search mode and reloads the list, newest first
        View close = bar.findViewById(R.id.searchCloseImageView);
        close.performClick();
        assertEquals("", field.getText().toString());
        assertTrue(searchBarShown());
        close.performClick();
        idle();
        assertFalse(searchBarShown());
        // Beta at 1 hour and Gamma at 2 hours are newer than Alpha 22 at 8 hours.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha 22"), names(list()).subList(0, 3));
        // Search's two pages are gone; the reload is one normal page of 10.
        assertEquals(10, names(list()).size());
    }

    @Test
    public void pullingTheListDownAfterASearchShowsTheSortedListAgain() throws Exception {
        long now = System.currentTimeMillis();
        storeMap("verified-maps", "a1", "Alpha 1", 1, 0, 1, now - 3 * 3600000L, "u1");
        storeMap("verified-maps", "a2", "Alpha 2", 1, 0, 1, now - 2 * 3600000L, "u1");
        storeMap("verified-maps", "b", "Beta", 1, 0, 1, now - 3600000L, "u1");
        launchMain();
        tapMenu(R.id.mainSearch);
        EditText field = main.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText);
        field.setText("Alpha");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(Arrays.asList("Alpha 1", "Alpha 2"), names(list()));

        pullToRefresh((SwipeRefreshLayout) page(MapListFragment.class).getView());
        // The refresh ignores the "Alpha" search and loads newest first, Beta included.
        assertEquals(Arrays.asList("Beta", "Alpha 2", "Alpha 1"), names(list()));
    }
}
