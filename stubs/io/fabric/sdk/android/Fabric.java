// Stand-in for Fabric: with() accepts the kits and logs the call.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        // Kits are counted, not started as in Fabric.
        Log.i("Fabric stand-in", "with " + kits.length + " kit(s)");
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
