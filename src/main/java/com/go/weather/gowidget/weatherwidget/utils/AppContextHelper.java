/*
 * Stores the chosen language key in shared preferences and turns it into a Locale when a context
 * is wrapped. wrap belongs in attachBaseContext, as in ServiceLockScreen: getSelectedLocale maps
 * the key to a locale, that locale becomes the default, and a context carrying it is returned.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * Applies the language chosen in the drawer to a context. The choice is stored as a key of the
 * key_language_support array ("en", "pt-BR"...), or "auto" for the phone's own language; it takes
 * effect for contexts wrapped after it is saved, so the drawer restarts the app after a change.
 */
public final class AppContextHelper {

    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    private static final String LANGUAGE_AUTO = "auto";

    private AppContextHelper() {
    }

    /**
     * The stored language key, "auto" when none has been chosen.
     */
    public static String getLanguage(Context context) {
        return SharedPreference.getString(context, KEY_LANGUAGE, LANGUAGE_AUTO);
    }

    public static void setLanguage(Context context, String languageKey) {
        SharedPreference.setString(context, KEY_LANGUAGE, languageKey);
    }

    /**
     * Returns a context whose resources use the stored language, and makes it the default locale.
     * For "auto" the phone's own language is used.
     */
    public static Context wrap(Context context) {
        Locale locale = getSelectedLocale(context);
        // Also sets the JVM default, so formatting that uses Locale.getDefault, such as
        // DateFormatter.formatTime without a Context, follows the chosen language.
        Locale.setDefault(locale);
        // A copy, so setLocale below changes only the new configuration on JELLY_BEAN_MR1 and
        // later.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        // Before JELLY_BEAN_MR1 there is no createConfigurationContext, so the given context's
        // resources are updated in place and that same context is returned.
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }

    /**
     * The first locale of the given resources.
     */
    public static Locale getLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    private static Locale getSelectedLocale(Context context) {
        String language = getLanguage(context);
        if (language == null || language.isEmpty() || LANGUAGE_AUTO.equalsIgnoreCase(language)) {
            // Resources.getSystem carries the phone's own configuration, untouched by the locale
            // applied to app contexts.
            return getLocale(Resources.getSystem());
        }
        // A key like "pt-BR" is a language and a country, as in the drawer's list.
        String[] parts = language.split("-");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(language);
    }
}
