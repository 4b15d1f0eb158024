/*
 * Covers the splash screen's privacy consent dialog. Agree starts disabled, Read opens the policy
 * and leaves the dialog waiting, and ticking the box enables agree. Agreeing stores consent in the
 * default shared preferences and moves on to MainActivity. A later launch with consent stored
 * skips the dialog and turns the stored dark-theme flag into AppConfig.themeMode, and Exit
 * finishes without storing anything or starting a screen.
 */
package com.dorbevo.bsmaps;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch, privacy consent, later launches. */
public class SplashActivityTest extends AppHarness {

    @Test
    public void consentIsStoredOnlyAfterTheBoxIsTickedAndLaterLaunchesSkipTheDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        Button agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Agree stays disabled until the policy box is ticked, so one tap cannot give consent.
        assertFalse(agree.isEnabled());

        // Read opens the policy and the dialog waits again
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The dialog is looked up again after Read and must still be showing, since consent is
        // still pending.
        dialog = latestDialog();
        assertTrue(dialog.isShowing());

        CheckBox box = dialog.findViewById(R.id.privacyPolicyCheckBox);
        box.setChecked(true);
        // The positive button is fetched again after the tick and must now be enabled.
        agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(agree.isEnabled());
        agree.performClick();
        idle();
        // Consent is written only by this agree click; the exit test shows the key is otherwise
        // absent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AppConfig.privacyKey, false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // a later launch with the dark theme stored goes straight to MainActivity
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConfig.themeKey, true).commit();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A stored dark-theme flag of true becomes themeMode 1 on this launch.
        assertEquals(1, AppConfig.themeMode);
    }

    @Test
    public void exitClosesWithoutStoringConsent() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
        // contains checks that the key is absent, not merely false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(AppConfig.privacyKey));
        // Null means Exit started no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
