// Stand-in for Google Mobile Ads' MobileAds: initialize() is accepted and logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds stand-in", "initialize " + applicationCode);
    }
}
