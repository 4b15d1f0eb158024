/*
 * Drives the map list on the main screen's first tab against stored map documents. Cards load a
 * page at a time in the order set by AppConfig.sortState. Scrolling to the end appends the next
 * page, and pulling down replaces the list with a fresh first page. Rating order pages through
 * "maps-infos" and looks up each map in "verified-maps". Tapping a card sets AppConfig.openedMap
 * and openedMapDoc and starts MapActivity.
 */
package com.dorbevo.bsmaps;

import android.view.View;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Browse maps on tab 0 — pages by the sort state, paging on scroll, pull to refresh, opening a card. */
public class MapListFragmentTest extends MainScreenHarness {
    static final long HOUR = 3600000L;
    /**
     * Fixed once per test instance, so all publish times are offsets from one instant.
     */
    long now = System.currentTimeMillis();

    LinearLayout list() {
        return page(MapListFragment.class).getView().findViewById(R.id.mapsListLinearLayout);
    }

    /**
     * Scrolls to the top first so that the jump to the bottom is a real scroll change on every
     * call, then idles so the page load finishes.
     */
    void scrollToEnd() {
        View scroll = page(MapListFragment.class).getView().findViewById(R.id.listScrollView);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        idle();
    }

    void pullToRefresh() throws Exception {
        pullToRefresh((SwipeRefreshLayout) page(MapListFragment.class).getView());
    }

    /**
     * The click goes to the card's first child, not the card itself. A name with no card fails the
     * test.
     */
    void tapCard(String name) {
        for (View card : cards(list())) {
            if (text(card, R.id.mapNameTextView).equals(name)) {
                ((LinearLayout) card).getChildAt(0).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + name);
    }

    @Test
    public void newestFirstThenNextPageOnScrollPullToRefreshAndACardOpensItsMap() throws Exception {
        long[] downloads = {0, 999, 1000, 1049, 1050, 15480, 999999, 1000000, 1234567, 2000000, 12345678, 5};
        for (int i = 1; i <= 12; i++) {
            // Map i has i likes and no dislikes and was published 20 - i hours ago, so a higher
            // number is newer.
            storeMap("verified-maps", "m" + i, String.format("Map %02d", i), i, 0, downloads[i - 1], now - (20 - i) * HOUR, "u1");
        }
        launchMain();
        // Newest first, and only a first page of 10.
        assertEquals(Arrays.asList("Map 12", "Map 11", "Map 10", "Map 09", "Map 08", "Map 07", "Map 06",
                "Map 05", "Map 04", "Map 03"), names(list()));

        scrollToEnd();
        List<View> cards = cards(list());
        assertEquals(12, cards.size());
        assertEquals("Map 01", text(cards.get(11), R.id.mapNameTextView));
        // downloads shortened: below 1000 as is, thousands to one decimal, millions to two
        String[] shown = {"5", "12.35M", "2.0M", "1.23M", "1.0M", "1000.0K", "15.5K", "1.1K", "1.0K", "1.0K", "999", "0"};
        // Cards run newest first, so shown[0] is Map 12 with 5 downloads. 999999 stays in
        // thousands as "1000.0K" and 1049 rounds to "1.0K".
        for (int i = 0; i < 12; i++) {
            assertEquals(shown[i], text(cards.get(i), R.id.mapDownloadsTextView));
        }
        // Map 12 has 12 likes and no dislikes, so 100 %.
        assertEquals("Rating 100%", text(cards.get(0), R.id.mapRatingTextView));

        // a map published meanwhile shows on top after pulling the list down
        storeMap("verified-maps", "m13", "Map 13", 0, 0, 0, now - HOUR, "u1");
        pullToRefresh();
        // A refresh replaces the two loaded pages with one page of 10 rather than appending.
        assertEquals(10, cards(list()).size());
        assertEquals("Map 13", names(list()).get(0));
        assertFalse(((SwipeRefreshLayout) page(MapListFragment.class).getView()).isRefreshing());

        // Map 10 is still shown after the refresh, so its card opens MapActivity with both the
        // parsed map and its document stored in AppConfig.
        tapCard("Map 10");
        assertEquals(MapActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Map 10", AppConfig.openedMap.getName());
        assertEquals("m10", AppConfig.openedMapDoc.getId());
    }

    /** A map and its rating document as MapActivity keeps it (like percent under "rating"). */
    void storeRated(int percent) {
        // Percent likes out of 100 votes. Map and rating documents share the id "p" + percent.
        storeMap("verified-maps", "p" + percent, "Pct " + percent, percent, 100 - percent, 0, now - HOUR, "u1");
        Map<String, Object> rating = new HashMap<>();
        rating.put("rating", percent);
        await(FirebaseFirestore.getInstance().collection("maps-infos").document("p" + percent).set(rating));
    }

    @Test
    public void ratingOrderPagesThroughMapsInfosAndEachCardKeepsItsOwnDocument() throws Exception {
        for (int p : new int[]{37, 91, 5, 64, 78, 12, 50, 99, 23, 70, 44, 81}) {
            storeRated(p);
        }
        // a blocked map leaves its rating document behind
        storeRated(60);
        // Only the map document goes, so "maps-infos" still lists p60.
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("p60").delete());
        AppConfig.sortState = new StateHolder();
        // State 4 orders by rating, highest first, as the names below show.
        AppConfig.sortState.setState(4, false);
        launchMain();
        // The first rating page of 10 includes p60. Its map is gone, so the card is dropped
        // without a replacement and only 9 show.
        assertEquals(Arrays.asList("Pct 99", "Pct 91", "Pct 81", "Pct 78", "Pct 70", "Pct 64", "Pct 50",
                "Pct 44", "Pct 37"), names(list()));
        // the sort moves each map together with its own document
        for (String name : names(list())) {
            // Catches a card whose map was paired with another card's document after sorting.
            tapCard(name);
            assertEquals(name, AppConfig.openedMap.getName());
            assertEquals(name, AppConfig.openedMapDoc.getData().get("name"));
        }

        scrollToEnd();
        // The second page brings the three lowest ratings after the 9 already shown.
        assertEquals(Arrays.asList("Pct 23", "Pct 12", "Pct 5"), names(list()).subList(9, 12));
        // past the last page nothing more comes, and the list still reloads when pulled
        scrollToEnd();
        assertEquals(12, cards(list()).size());
        storeRated(95);
        pullToRefresh();
        // The fresh first page is 99, 95, 91, 81, 78, 70, 64, 60, 50, 44. p60 drops out again,
        // leaving 9.
        assertEquals(9, cards(list()).size());
        assertEquals("Pct 99", names(list()).get(0));
        assertEquals("Pct 95", names(list()).get(1));
        assertFalse(((SwipeRefreshLayout) page(MapListFragment.class).getView()).isRefreshing());
    }

    @Test
    public void aRatingPageOfOnlyRemovedMapsShowsNoCardsAndStopsTheSpinner() throws Exception {
        // both maps were blocked, and their rating documents stayed behind
        storeRated(40);
        storeRated(80);
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("p40").delete());
        await(FirebaseFirestore.getInstance().collection("verified-maps").document("p80").delete());
        AppConfig.sortState = new StateHolder();
        AppConfig.sortState.setState(4, false);
        launchMain();
        // Every rating document on the page points at a deleted map, so no card is built and the
        // refresh spinner must still stop.
        assertEquals(0, cards(list()).size());
        assertFalse(((SwipeRefreshLayout) page(MapListFragment.class).getView()).isRefreshing());
    }
}
