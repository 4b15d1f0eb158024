/*
 * Robolectric tests of MainActivity start-up and its floating button. verifyApp sets the package
 * signature and the stored version-info/app value, which decide whether the app counts as genuine.
 * signIn sets the account status. launch builds the activity, keeps its controller and idles so
 * Firestore and auth callbacks have run. switchUser destroys the previous activity before the next
 * sign-in. The tests then find the shown dialogs by title and read which activity was started.
 * Covered cases are storage permission and the folders it creates, the mismatched-signature
 * dialog, blocked and closed-testing accounts, ad banner visibility by status, the admin menu
 * item, and routing of the floating button by tab, sign-in and the weekly publication quota.
 */
package com.dorbevo.bsmaps;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.instacart.library.truetime.TrueTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its start-up checks and the publish button. */
public class MainActivityTest extends AppHarness {

    /** Gives the package a signing certificate and stores the matching version-info/app document. */
    private void verifyApp(String storedSignature) {
        // The signature put on the package is what the app compares with the stored value; passing
        // the same string to verifyApp makes them match, and a different one makes them mismatch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c3d")};
        // Stored under the "signature-v1.1" key of version-info/app, the field the app reads for
        // its check.
        await(FirebaseFirestore.getInstance().collection("version-info").document("app")
                .set(Collections.singletonMap("signature-v1.1", storedSignature)));
    }

    /**
     * Kept so a test can destroy the current activity before launching a fresh one or switching
     * users.
     */
    private ActivityController<MainActivity> shown;

    private MainActivity launch() {
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return shown.get();
    }

    /** Leaves the main screen (its auth listener goes) and signs another user in. */
    private FirebaseUser switchUser(String email, String nickname, long status) {
        // The old activity is destroyed first so its auth listener is gone and cannot react to the
        // next sign-in.
        shown.pause().stop().destroy();
        return signIn(email, nickname, status);
    }

    /** The showing dialog with this title. */
    private AlertDialog dialog(int titleRes) {
        // Only dialogs still showing count, so an earlier dismissed dialog with the same title is
        // skipped; if none matches, the AssertionError names the missing title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && app.getString(titleRes).equals(title((AlertDialog) dialog))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + app.getString(titleRes));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String title(AlertDialog dialog) {
        // An appcompat AlertDialog puts its title in its own alertTitle view, not in the
        // framework's title id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private String next(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Null when nothing was started, so tests can assert that a tap led nowhere.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void signedOutStartWithStorageAccessMakesTheFoldersAndAsksToSignInBeforePublishing() {
        // Granted before launch, so start-up makes the folders without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        verifyApp("0a1b2c3d");
        // Values unlike the remote config ones, so the checks below pass only if start-up
        // overwrote them.
        AppConfig.levelBasic = 99;
        AppConfig.mapFileExtension = "";
        MainActivity main = launch();

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Three tabs, the third being the profile tab, and the pager adapter holds the same three
        // pages.
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_profile), tabs.getTabAt(2).getText().toString());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());

        File icons = new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps/Icons");
        // Start-up makes the hidden icon cache directory and a .nomedia marker file under the
        // Icons folder.
        assertTrue(new File(icons, ".cache").isDirectory());
        assertTrue(new File(icons, ".nomedia").isFile());

        // remote config values reached AppConfig; the app is verified; signed out sees the banner
        assertEquals(1, AppConfig.levelBasic);
        assertEquals("bscm", AppConfig.mapFileExtension);
        // 1 here for a verified app, against 0 in the mismatched-signature test.
        assertEquals(1, AppConfig.mapsLoaded);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainBannerAdView).getVisibility());

        // A signed-out user who taps publish gets the sign-in dialog; its positive button opens
        // SignInActivity.
        main.findViewById(R.id.mainFloatingActionButton).performClick();
        AlertDialog login = dialog(R.string.login_need_title);
        assertEquals(main.getString(R.string.login_publish_need_message), message(login));
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SignInActivity.class.getName(), next(main));
    }

    /** The system asked for storage access; the user denies it. */
    private static void denyStorageRequest(MainActivity main) {
        // The request code the activity used when it asked; the same code is passed back so the
        // result reaches the activity's handler.
        assertEquals(0x20E, shadowOf(main).getLastRequestedPermission().requestCode);
        // Calling the callback directly stands for the system's answer to the permission request.
        main.onRequestPermissionsResult(0x20E, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void deniedStorageAccessAsksForItWithSettingsOrExit() {
        verifyApp("0a1b2c3d");
        MainActivity main = launch();
        denyStorageRequest(main);
        // The positive button of the denial dialog opens this app's details page in the system
        // settings.
        dialog(R.string.permission_denied_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // After a denial no folders are created.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Block Strike").exists());

        // A fresh activity asks again, because the permission was never granted in this test.
        shown.pause().stop().destroy();
        main = launch();
        denyStorageRequest(main);
        // The negative button of the denial dialog closes the activity.
        dialog(R.string.permission_denied_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        // granted when asked: the folders are made at once
        shown.pause().stop().destroy();
        main = launch();
        // The request is made again because nothing granted the permission; a granted answer
        // creates the folders before the method returns.
        assertEquals(0x20E, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(0x20E, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Block Strike/Custom Maps/Icons/.nomedia").isFile());
    }

    @Test
    public void aMismatchedSignatureShowsTheHackedDialogAndKeepsTheAdminItemAway() {
        // The stored value differs from the package signature, so the app counts as not genuine.
        verifyApp("ffff");
        // Status 9 is the admin account here; the admin item must stay hidden anyway because the
        // check failed.
        signIn("admin@example.com", "admin", 9);
        MainActivity main = launch();
        dialog(R.string.hacked_title);
        // Maps are not loaded when the signature check fails, but the session is still loaded from
        // the user document.
        assertEquals(0, AppConfig.mapsLoaded);
        assertEquals("admin", UserSession.getNickname());
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mainAdmin));
    }

    @Test
    public void blockedAndClosedTestingAccountsGetTheirDialogsAndOnlyStatusZeroSeesAds() {
        verifyApp("0a1b2c3d");
        // Status -1 gets the blocked dialog and no banner.
        signIn("blocked@example.com", "blocked", -1);
        MainActivity main = launch();
        dialog(R.string.profile_blocked_title);
        assertEquals(View.GONE, main.findViewById(R.id.mainBannerAdView).getVisibility());

        // Status -2 gets the closed-testing dialog, whose message includes the user's uid.
        switchUser("tester@example.com", "tester", -2);
        launch();
        assertTrue(message(dialog(R.string.error_occured_closed_testing_title)).contains(UserSession.getUid()));

        // Only status 0 gets the banner, and it has no admin item.
        switchUser("player@example.com", "player", 0);
        main = launch();
        assertEquals("player", UserSession.getNickname());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainBannerAdView).getVisibility());
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mainAdmin));
    }

    @Test
    public void adminOnAVerifiedAppGetsTheAdminItemAndTheFabFollowsTheWeeklyQuota() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        verifyApp("0a1b2c3d");
        signIn("admin@example.com", "admin", 9);
        MainActivity main = launch();
        // Initialises TrueTime, which the publication timestamp written below reads.
        syncTime();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mainAdmin, 0);
        assertEquals(AdminActivity.class.getName(), next(main));

        View fab = main.findViewById(R.id.mainFloatingActionButton);
        // On the first tab, an admin who taps the button goes to PublishActivity.
        fab.performClick();
        assertEquals(PublishActivity.class.getName(), next(main));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Idle lets the tab change reach the activity before the button is tapped on the profile
        // tab.
        idle();
        fab.performClick();
        assertEquals(ProfileSettingsActivity.class.getName(), next(main));

        // a player (basic quota: 1 a week) who published this week is out of maps
        FirebaseUser player = switchUser("player@example.com", "player", 0);
        DocumentReference ref = FirebaseFirestore.getInstance().collection("users").document(player.getUid());
        Map<String, Object> doc = await(ref.get()).getData();
        // A single timestamp of now in last-publications counts as one publication this week,
        // which uses up the basic quota of one.
        doc.put("last-publications", String.valueOf(TrueTime.now().getTime()));
        await(ref.set(doc));
        main = launch();
        assertEquals(1, UserSession.countThisWeekPublications());
        main.findViewById(R.id.mainFloatingActionButton).performClick();
        // With the quota spent, the button shows the out-of-maps dialog and starts nothing.
        dialog(R.string.main_out_of_maps_title);
        assertNull(next(main));
    }
}
