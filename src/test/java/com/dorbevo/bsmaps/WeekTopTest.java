/*
 * Stores five maps with chosen counts and ages, opens the main screen on tab 1 and checks the card
 * order, the card numbering and one rating text, then taps a card and checks that MapActivity
 * starts with that map recorded in AppConfig.
 */
package com.dorbevo.bsmaps;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The week top on tab 1 — maps by score, ties newest first, numbered from 1. */
public class WeekTopTest extends MainScreenHarness {

    @Test
    public void mapsRankedByScoreThenTimeAndACardOpensItsMap() {
        long now = System.currentTimeMillis();
        long minute = 60000L;
        // Ages in minutes: Cold 600, Warm B 220, Fresh 90, Hot 130, Warm A 190; both Warm maps
        // fall in their third whole hour (3h40 and 3h10).
        storeMap("verified-maps", "cold", "Cold", 1, 1, 1, now - 600 * minute, "u1");
        storeMap("verified-maps", "warm-b", "Warm B", 5, 0, 10, now - 220 * minute, "u1");
        storeMap("verified-maps", "fresh", "Fresh", 0, 0, 0, now - 90 * minute, "u1");
        storeMap("verified-maps", "hot", "Hot", 10, 0, 100, now - 130 * minute, "u1");
        // same whole hours as Warm B, so the same score, but newer
        storeMap("verified-maps", "warm-a", "Warm A", 5, 0, 10, now - 190 * minute, "u1");
        launchMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();

        LinearLayout list = page(MapListFragment2.class).getView().findViewById(R.id.mapsListLinearLayout);
        assertEquals(Arrays.asList("Hot", "Warm A", "Warm B", "Cold", "Fresh"), names(list));
        List<String> numbers = new ArrayList<>();
        for (View card : cards(list)) {
            numbers.add(text(card, R.id.mapWeekTopNumberTextView));
        }
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), numbers);
        // Index 3 is Cold, whose fourth and fifth stored arguments are both 1.
        assertEquals("Rating 50%", text(cards(list).get(3), R.id.mapRatingTextView));

        ((LinearLayout) cards(list).get(2)).getChildAt(0).performClick();
        assertEquals(MapActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Warm B", AppConfig.openedMap.getName());
        assertEquals("warm-b", AppConfig.openedMapDoc.getId());
    }
}
