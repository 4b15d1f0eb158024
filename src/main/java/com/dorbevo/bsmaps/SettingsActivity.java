/*
 * Hosts the preference screen defined in the preferences XML under the current theme, with an up
 * button that closes the activity. When the session status equals 10, onCreate also copies the
 * app's first signing signature as text to the clipboard and confirms with a toast. A failure
 * there is only logged and the screen opens normally.
 */
package com.dorbevo.bsmaps;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); // light system bars
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Uses the framework fragment manager because SettingsFragment extends the platform
        // PreferenceFragment, not an AndroidX fragment.
        getFragmentManager().beginTransaction().replace(R.id.settingsContent,
                new SettingsFragment()).commit();
        // The check runs on every creation, rotation included, so the copy and toast repeat each
        // time for that status.
        if (UserSession.getStatus() == 10L) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                Signature key = info.signatures[0];
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // toCharsString gives the signature bytes as hexadecimal characters, which is the
                // text placed on the clipboard.
                ClipData clip = ClipData.newPlainText("signature", key.toCharsString());
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(SettingsActivity.this, getString(R.string.settings_copied),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                AppLog.log("copying failed");
                AppLog.log(e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so the system can re-create it after a configuration change; it only loads the
     * preferences XML.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
