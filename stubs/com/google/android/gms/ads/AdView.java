// Stand-in for Google Mobile Ads' AdView: an empty view usable in layouts; loadAd() is logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library starts an ad request here; this stub shows nothing.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView stand-in", "loadAd");
    }
}
