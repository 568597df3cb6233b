/*
 * Stand-in for the maker's private utility library com.utility (not served by any registry):
 * typed reads and writes of the app's settings in one SharedPreferences file, opened in the
 * mode chosen through setPreferenceMode.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreference {

    public enum PreferenceMode {
        MODE_PRIVATE(Context.MODE_PRIVATE);

        final int mode;

        PreferenceMode(int mode) {
            this.mode = mode;
        }
    }

    private static volatile PreferenceMode preferenceMode = PreferenceMode.MODE_PRIVATE;

    private SharedPreference() {
    }

    /** Chooses the mode every later read and write opens the preferences with. */
    public static void setPreferenceMode(Context context, PreferenceMode mode) {
        preferenceMode = mode != null ? mode : PreferenceMode.MODE_PRIVATE;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_utility_preferences",
                preferenceMode.mode);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return preferences(context).getFloat(key, defaultValue);
    }

    public static void setFloat(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }
}
