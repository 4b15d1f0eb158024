/*
 * Checks the filter menu dialog. Five maps are stored with values chosen so that each sort field
 * gives a different order. The test then picks each of the five sort types with the invert switch
 * off and on, and checks AppConfig.sortState and the map names the main list shows. The expected
 * orders are written for the switch off, and turning the switch on reverses them.
 */
package com.dorbevo.bsmaps;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The filter item's dialog stores the sort state and reloads the list in that order. */
public class SortFilterTest extends MainScreenHarness {

    @Test
    public void eachSortTypeInBothDirectionsIsStoredAndReloadsTheListInThatOrder() {
        long now = System.currentTimeMillis();
        // name, hours ago, likes, dislikes, downloads: each field orders the maps differently
        Object[][] maps = {
                {"Cedar", 5, 10, 0, 300}, {"Alder", 1, 30, 10, 100}, {"Elm", 3, 20, 20, 500},
                {"Birch", 4, 40, 60, 200}, {"Dogwood", 2, 5, 45, 400}};
        for (Object[] m : maps) {
            // Each map is stored in verified-maps under its own name with its likes, dislikes,
            // downloads and a time counted back from now, all owned by u1.
            MapInfo map = storeMap("verified-maps", (String) m[0], (String) m[0], (int) m[2], (int) m[3],
                    (int) m[4], now - (int) m[1] * 3600000L, "u1");
            Map<String, Object> rating = new HashMap<>();
            // The like percent is also written to maps-infos as the rating; for example Cedar is
            // 10 of 10 and Dogwood 5 of 50, which gives the order of type 4: Cedar, Alder, Elm,
            // Birch, Dogwood.
            rating.put("rating", map.getLikePercent());
            await(FirebaseFirestore.getInstance().collection("maps-infos").document((String) m[0]).set(rating));
        }
        // the order each type shows with the switch off; the switch turns it round
        List<List<String>> orders = Arrays.asList(
                Arrays.asList("Alder", "Birch", "Cedar", "Dogwood", "Elm"),
                Arrays.asList("Alder", "Dogwood", "Elm", "Birch", "Cedar"),
                Arrays.asList("Birch", "Alder", "Elm", "Cedar", "Dogwood"),
                Arrays.asList("Elm", "Dogwood", "Cedar", "Birch", "Alder"),
                Arrays.asList("Cedar", "Alder", "Elm", "Birch", "Dogwood"));
        launchMain();
        LinearLayout list = page(MapListFragment.class).getView().findViewById(R.id.mapsListLinearLayout);
        // With no choice stored, the list opens in type 1 order, newest first.
        assertEquals(orders.get(1), names(list));

        for (int type = 0; type < 5; type++) {
            for (boolean invert : new boolean[]{false, true}) {
                tapMenu(R.id.mainFilter);
                AlertDialog dialog = latestDialog();
                ((Spinner) dialog.findViewById(R.id.filterSortTypeSpinner)).setSelection(type);
                ((Switch) dialog.findViewById(R.id.filterInvertSwitch)).setChecked(invert);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();

                assertEquals(type, AppConfig.sortState.getLevel());
                // For type 0 the stored enabled flag is the opposite of the switch, while for
                // every other type it equals the switch; type 0 with the switch off stores true.
                assertEquals(type == 0 ? !invert : invert, AppConfig.sortState.isEnabled());
                List<String> expected = new ArrayList<>(orders.get(type));
                if (invert) {
                    Collections.reverse(expected);
                }
                // The message names the type and direction, so a failure shows which of the ten
                // passes broke.
                assertEquals("type " + type + " inverted " + invert, expected, names(list));
            }
        }
        // the dialog opens on the stored choice
        tapMenu(R.id.mainFilter);
        // The last pass was type 4 inverted, so the dialog must reopen on position 4 with the
        // switch on.
        assertEquals(4, ((Spinner) latestDialog().findViewById(R.id.filterSortTypeSpinner)).getSelectedItemPosition());
        assertEquals(true, ((Switch) latestDialog().findViewById(R.id.filterInvertSwitch)).isChecked());
    }
}
