/*
 * Drives the settings screen through Robolectric in two tests. The first opens settings from the
 * main toolbar menu and flips the dark-theme switch through its list row. It then checks that the
 * default shared preferences hold the choice, and that a later splash-to-main launch and a fresh
 * settings screen both pick dark styles. The second gives the package one known signing signature
 * and checks that settings copies it and toasts for session status 10 but not for status 9.
 */
package com.dorbevo.bsmaps;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings reached from the main menu; the dark-theme switch; the certificate copy. */
public class SettingsActivityTest extends AppHarness {

    @Test
    public void darkThemeSwitchIsStoredAndTheNextLaunchUsesTheDarkThemes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mainSettings, 0);
        // Under Robolectric the started activity is only recorded, so the intent is read back here
        // and then used to build the settings activity with the same extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContent);
        SwitchPreference dark = (SwitchPreference) fragment.findPreference(AppConfig.themeKey);
        assertFalse(dark.isChecked());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Row 0 of the preference list is the dark-theme switch; clicking the row toggles it the
        // way a tap does, and the change is written to the default shared preferences.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(dark.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AppConfig.themeKey, false));

        // With consent already stored the splash goes straight on to MainActivity instead of
        // stopping at its consent dialog, so its next started intent is the main one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConfig.privacyKey, true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next = shadowOf(splash).getNextStartedActivity();
        // The main screen takes AppThemeDarkMain while settings takes the general AppThemeDark, so
        // both styles are checked.
        assertEquals(R.style.AppThemeDarkMain, Robolectric.buildActivity(MainActivity.class, next).setup().get().getThemeResId());
        assertEquals(R.style.AppThemeDark, Robolectric.buildActivity(SettingsActivity.class).setup().get().getThemeResId());
    }

    @Test
    public void onlyStatusTenCopiesTheSigningCertificate() {
        // The package is given exactly one signature so the copied clip can be compared with its
        // string.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c3d")};
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Status 9 must not copy: no toast appears and the clipboard stays empty.
        UserSession.setStatus(9);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(clipboard.hasPrimaryClip());

        // Status 10 shows the copied toast and puts the signature string in the first clip item.
        UserSession.setStatus(10);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(app.getString(R.string.settings_copied), ShadowToast.getTextOfLatestToast());
        assertEquals("0a1b2c3d", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
