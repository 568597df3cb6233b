/*
 * Reads and writes single values in the app's default SharedPreferences. When a key is absent,
 * each getter falls back to a fixed default: "" for strings, false for booleans and 0 for ints.
 * Objects are stored as Gson JSON through the same string path, so a key must be read with the
 * Type it was written as. Writes use apply, so the new value is visible in memory at once and
 * reaches disk later.
 */
package com.go.weather.gowidget.weatherwidget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Typed access to the app's default SharedPreferences; objects are stored as Gson JSON.
 */
public class PreferenceHelper {
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    /**
     * This looks up the shared instance on every call, so the helpers keep no state of their own.
     */
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringKey(String key, Context context) {
        // A stored empty string and a missing key both read as "", so callers cannot tell them
        // apart.
        return preferences(context).getString(key, "");
    }

    public static void saveStringSPR(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return preferences(context).getBoolean(key, false);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // 0 is returned both for a stored 0 and for a missing key.
        return preferences(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Unlike getBooleanSPR, the caller picks the value used when the key is missing.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        saveBooleanSPR(key, value, context);
    }

    /**
     * Returns the object stored under key, or null when nothing (or unreadable JSON) is stored.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        // The null default, not "", is what separates a missing key from stored JSON.
        String json = preferences(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // A malformed or mismatched JSON string makes Gson throw a RuntimeException, which is
            // turned into null like a missing key.
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A null object removes the key.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        if (object == null) {
            // Removing the key makes a later getObjectSPR return null, and
            // Preference.removeAddressAt relies on this.
            preferences(context).edit().remove(key).apply();
        } else {
            // The object is written as a string, so getStringKey on the same key returns the raw
            // JSON.
            saveStringSPR(key, new Gson().toJson(object), context);
        }
    }

    /**
     * The chosen radar overlay's type name, or "" when none was chosen yet.
     */
    public static String getRadarType(Context context) {
        return getStringKey(KEY_RADAR_TYPE, context);
    }

    public static void setRadarType(Context context, String radarType) {
        saveStringSPR(KEY_RADAR_TYPE, radarType, context);
    }

    public static boolean isLockScreenEnable(Context context) {
        // This reads false until something stores true under KEY_LOCK_SCREEN.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }
}
