/*
 * Shows the rules layout under the current light or dark theme, with its own toolbar as the action
 * bar and a menu item that closes the screen.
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

public class RulesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(this, new Crashlytics());
        // The theme is chosen before super.onCreate so it applies to the window; themeMode 1 gives
        // the dark variant, and any other value gives light with dark navigation icons from API
        // 26.
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDarkMain);
        } else {
            setTheme(R.style.AppThemeLightMain);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); // light system bars
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules);
        initToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rules, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_rules_close) { // if close button pressed
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout's toolbar becomes the action bar, which is needed for the rules menu inflated in
     * onCreateOptionsMenu to appear.
     */
    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
