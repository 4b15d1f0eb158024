/*
 * Drives AdminActivity end to end under Robolectric. Maps are written straight into Firestore
 * collections, the admin is signed in with a chosen status, and the list opens either through
 * MainActivity's admin item or directly after SplashActivity. The helpers read the shown card
 * names in order, open the filter dialog from the toolbar and press its OK button, and each step
 * idles the main looper so Firestore callbacks land before the asserts. The tests pin the default
 * newest-first order, pages of ten with the next page loaded on scroll, sorting and inverting, the
 * locking of "only" switches, and the skipping of a map that cannot be shown.
 */
package com.dorbevo.bsmaps;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin list of maps, reached from MainActivity's admin item. */
public class AdminActivityTest extends MainScreenHarness {

    /** A stored map with the fields the admin list sorts and filters by. */
    void store(String collection, String id, String name, long time, String meta, long reports) {
        // storeMap always stores meta "VER" and sets no reports, so the map is written a second
        // time over the same document, now carrying the wanted meta and report count.
        MapInfo map = storeMap(collection, id, name, 0, 0, 0, time, "author");
        map.setMeta(meta);
        map.setReports(reports);
        await(FirebaseFirestore.getInstance().collection(collection).document(id).set(map.toMap()));
    }

    /** blocked-maps: zeta (BAN, time 1, 3 reports), alpha (BAN, 2, 1), mid (DEL, 3, 2). */
    void storeBlocked() {
        // The values give each sort a different order. Time, newest first, gives mid alpha zeta.
        // Name gives alpha mid zeta. Reports, most first, gives zeta mid alpha.
        store("blocked-maps", "b1", "zeta", 1, "BAN", 3);
        store("blocked-maps", "b2", "alpha", 2, "BAN", 1);
        store("blocked-maps", "b3", "mid", 3, "DEL", 2);
    }

    /** Signs in and fills the session from users/uid as SignInActivity does. */
    static FirebaseUser signInAs(AppHarness harness, long status) {
        // signIn stores users/uid with the given status. No SignInActivity runs here, so the
        // session is filled by hand from that document.
        FirebaseUser user = harness.signIn("admin@example.com", "boss", status);
        UserSession.fromMap(await(FirebaseFirestore.getInstance().collection("users").document(user.getUid()).get()).getData());
        UserSession.loadUser(user);
        UserSession.setLoggedIn(true);
        return user;
    }

    /** Starts the app as a later launch does (the splash screen readies the icon cache) and opens the list. */
    static AdminActivity openList(AppHarness harness) {
        // commit writes privacyKey synchronously, before SplashActivity is built and reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putBoolean(AppConfig.privacyKey, true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        return admin;
    }

    /** Taps the toolbar item as a user does. */
    static void tapItem(android.app.Activity activity, int id) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // performIdentifierAction runs the same item handler a tap on the toolbar item would.
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String names(AdminActivity admin) {
        // Names are joined by single spaces in list order, so a whole page can be compared as one
        // string.
        LinearLayout list = admin.findViewById(R.id.mapsListLinearLayout);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.mapNameTextView);
            s.append(i == 0 ? "" : " ").append(name.getText());
        }
        return s.toString();
    }

    static AlertDialog openFilter(AdminActivity admin) {
        tapItem(admin, R.id.adminFilter);
        // The filter dialog is an AppCompat AlertDialog, so it is found through ShadowDialog's
        // latest dialog.
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void adminItemOpensTheListWhichSortsFiltersPagesAndOpensAMap() throws Exception {
        for (int i = 1; i <= 14; i++) {
            // Fourteen maps named m01 to m14 with times 1000 to 14000. Only m07 is VER, and m14
            // has 1500 reports, which shows how the card formats large counts.
            store("verified-maps", "v" + i, String.format("m%02d", i), 1000L * i, i == 7 ? "VER" : "NEW", i == 14 ? 1500 : i);
        }
        storeBlocked();

        // an admin on a verified app, a later launch: splash, MainActivity, the admin item
        signIn("admin@example.com", "boss", 9);
        launchMain();
        tapMenu(R.id.mainAdmin);
        // The menu tap only records the intent in the shadow. AdminActivity is built from that
        // intent so it starts exactly as MainActivity asked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
        idle();

        // verified-maps, newest first, a page of 10; the card shows meta and reports
        assertEquals("m14 m13 m12 m11 m10 m09 m08 m07 m06 m05", names(admin));
        LinearLayout list = admin.findViewById(R.id.mapsListLinearLayout);
        assertEquals("NEW", ((TextView) list.getChildAt(0).findViewById(R.id.mapMetaTextView)).getText().toString());
        // 1500 reports are shown as "1.5K".
        assertEquals("1.5K", ((TextView) list.getChildAt(0).findViewById(R.id.mapReportsTextView)).getText().toString());
        // Scrolling far past the end loads the next page. The four remaining maps are appended
        // after the first ten, not swapped in for them.
        admin.findViewById(R.id.listScrollView).scrollTo(0, 100000);
        idle();
        assertEquals("m14 m13 m12 m11 m10 m09 m08 m07 m06 m05 m04 m03 m02 m01", names(admin));

        // by name, only NEW: the other "only" switches lock; the next page keeps the filter
        AlertDialog dialog = openFilter(admin);
        ((Spinner) dialog.findViewById(R.id.filterSortTypeSpinner)).setSelection(1);
        // Turning on "only NEW" disables the other four "only" switches, as the loop below checks.
        dialog.findViewById(R.id.filterOnlyNewSwitch).performClick();
        for (int id : new int[]{R.id.filterOnlyVerSwitch, R.id.filterOnlyBanSwitch, R.id.filterOnlyUpdSwitch, R.id.filterOnlyDelSwitch}) {
            assertFalse(dialog.findViewById(id).isEnabled());
        }
        pressOk(dialog);
        // Names in ascending order with m07 left out, because it is VER, not NEW. The first page
        // still holds ten cards.
        assertEquals("m01 m02 m03 m04 m05 m06 m08 m09 m10 m11", names(admin));
        admin.findViewById(R.id.listScrollView).scrollTo(0, 100000);
        idle();
        // The second page continues with m12 to m14 under the same sort and filter.
        assertEquals("m01 m02 m03 m04 m05 m06 m08 m09 m10 m11 m12 m13 m14", names(admin));

        // blocked-maps, only BAN once NEW is switched off again
        dialog = openFilter(admin);
        ((Spinner) dialog.findViewById(R.id.filterCollectionSpinner)).setSelection(1);
        // The reopened dialog still has NEW on, so this click turns it off, which enables the BAN
        // switch again.
        dialog.findViewById(R.id.filterOnlyNewSwitch).performClick();
        assertTrue(dialog.findViewById(R.id.filterOnlyBanSwitch).isEnabled());
        dialog.findViewById(R.id.filterOnlyBanSwitch).performClick();
        pressOk(dialog);
        // The name sort chosen earlier is still in force. BAN keeps alpha and zeta and drops mid,
        // whose meta is DEL.
        assertEquals("alpha zeta", names(admin));

        // a card opens AdminMapActivity on that map
        list = admin.findViewById(R.id.mapsListLinearLayout);
        ((LinearLayout) list.getChildAt(0)).getChildAt(0).performClick();
        // The card click stores the map and its document in AppConfig.openedMap and openedMapDoc
        // before starting AdminMapActivity, as the two asserts below check.
        next = shadowOf(admin).getNextStartedActivity();
        assertEquals(AdminMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alpha", AppConfig.openedMap.getName());
        assertEquals("b2", AppConfig.openedMapDoc.getId());
    }

    @Test
    public void belowStatusNineTheListCloses() {
        signInAs(this, 8);
        // Status 8 is below the admin level, so the activity has already called finish by the end
        // of setup.
        assertTrue(openList(this).isFinishing());
    }

    @Test
    public void theDialogKeepsTheChosenOrderAndInvertMeansOppositeForTime() throws Exception {
        storeBlocked();
        signInAs(this, 10);
        AdminActivity admin = openList(this);
        assertFalse(admin.isFinishing());

        // reports with invert: most reported first
        AlertDialog dialog = openFilter(admin);
        ((Spinner) dialog.findViewById(R.id.filterCollectionSpinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.filterSortTypeSpinner)).setSelection(2);
        ((Switch) dialog.findViewById(R.id.filterInvertSwitch)).setChecked(true);
        pressOk(dialog);
        // Reports inverted puts the most reported first: 3, 2, 1 gives zeta mid alpha.
        assertEquals("zeta mid alpha", names(admin));

        // reopened, the dialog shows what is in force, and OK keeps the order
        dialog = openFilter(admin);
        // The reopened dialog reads the sort state in force, so pressing OK again changes nothing.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.filterCollectionSpinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.filterSortTypeSpinner)).getSelectedItemPosition());
        assertTrue(((Switch) dialog.findViewById(R.id.filterInvertSwitch)).isChecked());
        pressOk(dialog);
        assertEquals("zeta mid alpha", names(admin));

        // time: the switch off is newest first, on is oldest first
        dialog = openFilter(admin);
        ((Spinner) dialog.findViewById(R.id.filterSortTypeSpinner)).setSelection(0);
        ((Switch) dialog.findViewById(R.id.filterInvertSwitch)).setChecked(false);
        pressOk(dialog);
        // Time with the switch off puts times 3, 2, 1 newest first: mid alpha zeta. With the
        // switch on the order becomes oldest first: zeta alpha mid.
        assertEquals("mid alpha zeta", names(admin));
        dialog = openFilter(admin);
        assertFalse(((Switch) dialog.findViewById(R.id.filterInvertSwitch)).isChecked());
        ((Switch) dialog.findViewById(R.id.filterInvertSwitch)).setChecked(true);
        pressOk(dialog);
        assertEquals("zeta alpha mid", names(admin));
        dialog = openFilter(admin);
        assertTrue(((Switch) dialog.findViewById(R.id.filterInvertSwitch)).isChecked());
        pressOk(dialog);
        assertEquals("zeta alpha mid", names(admin));
    }

    @Test
    public void aMapThatCannotBeShownOnALaterPageIsSkipped() {
        // Twelve maps, newest first: m02 and m01 make up the second page.
        for (int i = 1; i <= 12; i++) {
            // m02, on the second page, has no meta to show
            store("verified-maps", "v" + i, String.format("m%02d", i), 1000L * i, i == 2 ? null : "NEW", 0);
        }
        signInAs(this, 9);
        AdminActivity admin = openList(this);
        admin.findViewById(R.id.listScrollView).scrollTo(0, 100000);
        idle();
        // Only m02 is dropped. The card built after it, m01, is still appended, so eleven names
        // are shown.
        assertEquals("m12 m11 m10 m09 m08 m07 m06 m05 m04 m03 m01", names(admin));
    }
}
