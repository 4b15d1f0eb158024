/*
 * A screen that only inflates the skin layout; it sets no theme and binds no views.
 */
package com.dorbevo.bsmaps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SkinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skin);
    }
}
