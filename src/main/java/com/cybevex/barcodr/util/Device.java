/*
 * Static helpers that read the platform: a display name made of the manufacturer and model joined
 * by a space, and the ANDROID_ID secure setting read through the given context's content resolver.
 */
package com.cybevex.barcodr.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Device {

    public static String getName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
