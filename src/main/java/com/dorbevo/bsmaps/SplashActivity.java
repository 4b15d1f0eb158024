/*
 * Starts the app: it initialises mobile ads, crash reporting, the map icon cache and time sync,
 * stores the screen size, and loads the theme setting into AppConfig.themeMode. Until the user has
 * agreed, it shows a privacy policy dialog whose agree button is enabled only while its checkbox
 * is ticked. Agreeing saves the flag in the default shared preferences and opens MainActivity.
 * Once the flag is saved, later launches go straight to MainActivity, and this activity finishes
 * so that back does not return to it.
 */
package com.dorbevo.bsmaps;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        Fabric.with(getApplicationContext(), new Crashlytics());
        AppLog.log("launched");
        MapIconCache.initialize(getApplicationContext());
        TimeSyncTask.startSync(getApplicationContext());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width and height in pixels are stored for the process.
        Counters.screenWidth = displayMetrics.widthPixels;
        Counters.screenHeight = displayMetrics.heightPixels;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored true becomes theme mode 1, which the other screens read as dark before calling
        // super.onCreate.
        AppConfig.themeMode = sharedPreferences.getBoolean(AppConfig.themeKey, false) ? 1 : 0;

        boolean privacyApproved = sharedPreferences.getBoolean(AppConfig.privacyKey, false); // false for first opened app

        if (!privacyApproved) {
            showPrivacyPolicyDialog(sharedPreferences);
        } else {
            openMainActivity();
        }
    }

    private void showPrivacyPolicyDialog(final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.privacy_policy_title));
        View view = getLayoutInflater().inflate(R.layout.privacy_policy_dialog, null);
        final CheckBox checkBox = view.findViewById(R.id.privacyPolicyCheckBox);
        builder.setView(view);
        builder.setNegativeButton(getString(R.string.permission_denied_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Pressing a dialog button closes the dialog, so after opening the policy screen the
        // dialog is built and shown again, with the box unticked, to be waiting when the user
        // returns.
        builder.setNeutralButton(getString(R.string.privacy_policy_read), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
                showPrivacyPolicyDialog(prefs);
            }
        });
        builder.setPositiveButton(getString(R.string.privacy_policy_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppConfig.privacyKey, true);
                // commit writes synchronously, so the flag is saved before MainActivity starts.
                editor.commit();
                openMainActivity();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show, so it is disabled here rather than through
        // the builder.
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        button.setClickable(false);
        button.setFocusable(false);
        // The agree button follows the checkbox both ways; unticking disables it again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    button.setEnabled(true);
                    button.setClickable(true);
                    button.setFocusable(true);
                }else {
                    button.setEnabled(false);
                    button.setClickable(false);
                    button.setFocusable(false);
                }
            }
        });
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }
}
