// Stand-in for the Crashlytics crash-reporting kit: it logs what the app reports, and sends nothing.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Exception reported", throwable);
    }
}
