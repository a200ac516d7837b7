/*
 * Wraps the app's default SharedPreferences to read and write a tutorial flag plus a host and a
 * port, both kept as strings. One editor created in the constructor serves every setter, and each
 * setter commits synchronously and returns whether the write succeeded.
 */
package com.cybevex.barcodr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public static final String KEY_SHOW_TUTORIAL_V1 = "showTutorialv1";

    public static final String KEY_HOST = "defaultHost";
    public static final String KEY_PORT = "defaultPort";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private Context ctx;

    public Preferences(Context context) {
        this.ctx = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = prefs.edit();
    }

    public boolean getShowTutorialV1() {
        // Defaults to false when never written, so the tutorial stays off until
        // setShowTutorialV1(true) is committed.
        return prefs.getBoolean(KEY_SHOW_TUTORIAL_V1, false);
    }

    public boolean setShowTutorialV1(boolean shouldShowTutorial) {
        return editor.putBoolean(KEY_SHOW_TUTORIAL_V1, shouldShowTutorial).commit();
    }

    public boolean hasHost() {
        // Checks only that the key exists, so it can be true even when the stored value is
        // unusable.
        return prefs.contains(KEY_HOST);
    }

    public String getHost() {
        return prefs.getString(KEY_HOST, null);
    }

    public boolean setHost(String host) {
        return editor.putString(KEY_HOST, host).commit();
    }

    public boolean hasPort() {
        return prefs.contains(KEY_PORT);
    }

    /**
     * The port comes back as text and null when absent; ServerCheck.isPortOpen takes an int, so
     * callers must parse it first.
     */
    public String getPort() {
        return prefs.getString(KEY_PORT, null);
    }

    public boolean setPort(String port) {
        return editor.putString(KEY_PORT, port).commit();
    }
}
