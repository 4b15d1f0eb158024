package com.dorbevo.bsmaps;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class DemoActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        if (AppConfig.themeMode == 1) {
            setTheme(R.style.AppThemeDarkMain);
        } else {
            // Theme is chosen before super.onCreate so the window uses it. No content view is set.
            setTheme(R.style.AppThemeLightMain);
            // Light navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getWindow().getDecorView().setSystemUiVisibility(0x80000000 | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        super.onCreate(savedInstanceState);
    }
}
