/*
 * Stand-in for the maker's private library com.weatherapp.lib (not served by any registry):
 * its one caller does not show what registering does, so this only records that the app
 * registered, in memory and in a preference.
 */
package com.weatherapp.lib;

import android.content.Context;

public final class WeatherLib {

    private static final String PREFS_NAME = "com.weatherapp.lib.WeatherLib";
    private static final String KEY_REGISTERED_AT = "registered_at";

    private static volatile boolean registered;

    private WeatherLib() {
    }

    public static void register(Context context) {
        registered = true;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_REGISTERED_AT, System.currentTimeMillis())
                .apply();
    }
}
