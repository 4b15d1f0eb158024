/*
 * Starts Crashlytics and applies the main dark or light theme, then shows no content of its own.
 */
package com.dorbevo.bsmaps;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class DemoActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDarkMain);
        } else {
            setTheme(R.style.AppThemeLightMain);
            // Light navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // super.onCreate runs after setTheme so the chosen theme takes effect; no layout is set
        // afterwards.
        super.onCreate(savedInstanceState);
    }
}
