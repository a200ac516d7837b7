// Stand-in for the Fabric crash-reporting service (io.fabric.sdk.android): it logs the kits it is
// started with, and connects to nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
        // A new Fabric on every call, where Fabric's with sets up one shared instance and returns
        // that instance from then on.
        return new Fabric();
    }
}
