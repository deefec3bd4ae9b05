/*
 * Static wrapper around one SharedPreferences file, loaded once by setContext and then used by
 * every getter and setter. Writes go through apply(), so they are committed in the background.
 */
package org.torlelor.android.service.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    /**
     * Stays null until setContext is called, and any read or write before that throws
     * NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void setContext(Context context) {
        // Later calls are ignored, so the first context given fixes the preferences instance.
        if (prefs == null) {
            prefs = getSharedPrefs(context);
        }
    }

    private static void putBoolean(String name, boolean value) {
        prefs.edit().putBoolean(name, value).apply();
    }

    private static void putString(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    public static void putUseVpn(boolean value) {
        putBoolean("pref_vpn", value);
    }

    public static void putUseUpdate(boolean value) {
        putBoolean("pref_update", value);
    }

    public static boolean useVpn() {
        return prefs.getBoolean("pref_vpn", false);
    }

    public static boolean useUpdate() {
        // The update flag defaults to true when unset, while the VPN flag defaults to false.
        return prefs.getBoolean("pref_update", true);
    }

    public static String getSetting(String key) {
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public static boolean getSetting(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public static void updateSetting(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void updateSetting(String key, String value) {
        putString(key, value);
    }

    public static void removeSetting(String key) {
        prefs.edit().remove(key).apply();
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        // Multi-process mode asks the system to reload the file when another process has changed
        // it.
        return context.getSharedPreferences("acn_preferences", Context.MODE_MULTI_PROCESS);
    }
}
