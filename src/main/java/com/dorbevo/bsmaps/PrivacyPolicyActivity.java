/*
 * Shows the privacy policy under a light or dark theme chosen from the static AppConfig.themeMode,
 * with a toolbar menu whose close item ends the screen.
 */
package com.dorbevo.bsmaps;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics()); // Init crashlytics
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it; on Android O and later the light theme also switches the navigation bar to dark
        // icons.
        if(AppConfig.themeMode == 1){
            setTheme(R.style.AppThemeDarkMain);
        }
        else{
            setTheme(R.style.AppThemeLightMain);
            // Light navigation bar
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        TimeSyncTask.startSync(getApplicationContext());
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rules, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.menu_rules_close){
            finish();
        }
        // Items other than close, including home, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Expects the layout to contain a Toolbar with id toolbar; it becomes the action bar that
        // hosts the rules menu.
        setSupportActionBar(toolbar);
    }
}
