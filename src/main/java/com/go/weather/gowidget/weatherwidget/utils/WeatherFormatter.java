/*
 * Static helpers with no state except one shared progress dialog. Setting readers query
 * PreferenceHelper or SharedPreference on every call, so changes show at once. Text and icon
 * methods map forecast strings to resources by exact or US-locale lower-case matching. Every
 * widget-facing event (settings, address, weather, clock) funnels into updateWidgets, which
 * broadcasts ACTION_APPWIDGET_UPDATE to each transparent provider that has placed widgets.
 * Launches go through startActivity, which adds NEW_TASK outside an activity and logs a missing
 * handler instead of throwing.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.LiveBackgroundRes;
import com.go.weather.gowidget.weatherwidget.models.Precipitation;
import com.go.weather.gowidget.weatherwidget.models.Pressure;
import com.go.weather.gowidget.weatherwidget.models.WindSpeed;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_4x1;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_4x2;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_4x3;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_4x4;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_5x1;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_5x2;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_5x3;
import com.go.weather.gowidget.weatherwidget.widgets.transparent.WidgetTransparentProvider_5x4;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's shared helpers: the unit settings and conversions (the forecast comes in F, mph,
 * inches and hPa), weather texts and icons, the weather reply parser, device checks, small dialogs
 * and the widget refresh.
 */
public class WeatherFormatter {

    /**
     * No background videos ship with the app, so the home screen shows still pictures.
     */
    private static final boolean LIVE_BACKGROUND_ENABLED = false;
    /**
     * A failed ad load is retried with the fallback ad ids the strings name.
     */
    private static final boolean AD_RETRY_ENABLED = true;
    /**
     * The home page embeds the radar map.
     */
    private static final boolean RADAR_DISABLED = false;

    /**
     * updateWidgets walks only this list, so a widget provider left out of it is never refreshed
     * by these calls.
     */
    private static final Class<?>[] WIDGET_PROVIDERS = {
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    /**
     * Filled once in the static block and only read afterwards. getSummaryText lower-cases its
     * input before the lookup, so every key here must stay lower-case.
     */
    private static final Map<String, Integer> SUMMARIES = new HashMap<>();

    static {
        SUMMARIES.put("clear", R.string.summary_clear);
        SUMMARIES.put("partly cloudy", R.string.summary_partly_cloudy);
        SUMMARIES.put("mostly cloudy", R.string.summary_mostly_cloudy);
        SUMMARIES.put("cloudy", R.string.summary_cloudy);
        SUMMARIES.put("overcast", R.string.summary_overcast);
        SUMMARIES.put("foggy", R.string.summary_foggy);
        SUMMARIES.put("windy", R.string.summary_windy);
        SUMMARIES.put("breezy", R.string.summary_breezy);
        SUMMARIES.put("humid", R.string.summary_humid);
        SUMMARIES.put("drizzle", R.string.summary_drizzle);
        SUMMARIES.put("light rain", R.string.summary_light_rain);
        SUMMARIES.put("rain", R.string.summary_rain);
        SUMMARIES.put("heavy rain", R.string.summary_heavy_rain);
        SUMMARIES.put("light snow", R.string.summary_light_snow);
        SUMMARIES.put("snow", R.string.summary_snow);
        SUMMARIES.put("heavy snow", R.string.summary_heavy_snow);
        SUMMARIES.put("sleet", R.string.summary_sleet);
    }

    /**
     * One dialog for all callers: showProgressDialog dismisses the previous one before making
     * another, and dismissProgressDialog clears the reference.
     */
    private static ProgressDialog progressDialog;

    // region Settings

    /**
     * Stored as the string "true"/"false"; anything but "true" means Celsius.
     */
    public static boolean isFahrenheit(Context context) {
        // parseBoolean ignores case, so "TRUE" also selects Fahrenheit, and a missing value reads
        // as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // A missing or unparsable value reads as false, so the 24-hour clock is the default.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * The user's date pattern; an empty value or "SYSTEM_DATE_FORMAT" gives the system's pattern.
     */
    public static String getDateFormat(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // equalsIgnoreCase lets any casing of the marker select the system pattern.
        if (!TextUtils.isEmpty(pattern) && !pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            return pattern;
        }
        // The system setting can be empty. The locale's medium date pattern is used next, and "MMM
        // d, yyyy" only when that format is not a SimpleDateFormat.
        String system = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        if (!TextUtils.isEmpty(system)) {
            return system;
        }
        java.text.DateFormat medium = android.text.format.DateFormat.getMediumDateFormat(context);
        return medium instanceof SimpleDateFormat ? ((SimpleDateFormat) medium).toPattern() : "MMM d, yyyy";
    }

    /**
     * Redraws the widgets, which read the unit settings afresh on each update.
     */
    public static void reloadSettings(Context context) {
        updateWidgets(context);
    }

    /**
     * Stores the unit defaults that the readers assume, for units not chosen yet.
     */
    public static void initDefaults(Context context) {
        // The values are enum names from toString, and the readers parse them with valueOf or
        // compare them with toString, so the enum names must not change.
        putIfMissing(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        putIfMissing(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        putIfMissing(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
    }

    private static void putIfMissing(Context context, String key, String value) {
        // A null default tells a missing key from a stored value, so a choice the user already
        // made is never overwritten.
        if (SharedPreference.getString(context, key, null) == null) {
            SharedPreference.setString(context, key, value);
        }
    }

    public static void setSettingsScreenOpen(Context context, boolean open) {
        // Written to the SharedPreference store, not to PreferenceHelper's.
        SharedPreference.setBoolean(context, "KEY_SETTINGS_SCREEN_OPEN", open);
    }

    /**
     * Whether place names are the full address rather than the short "city, country" form.
     */
    public static boolean isFullAddress(Context context) {
        // Read as a real boolean through PreferenceHelper, unlike the string-stored flags above.
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    /**
     * True once the first-run settings were saved with Done.
     */
    public static boolean isAppInitialized(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", context));
    }

    /**
     * Weather refreshes are allowed only after the first-run settings were saved.
     */
    public static boolean canRefreshWeather(Context context) {
        return isAppInitialized(context);
    }

    public static boolean isOngoingNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    /**
     * Stored as the string "true"/"false".
     */
    public static boolean isDailyNotificationEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    /**
     * The notifications follow the first saved address when no current address heads the list.
     */
    public static boolean isNotificationForFirstAddress(Context context) {
        // Derived from the stored addresses, not from a separate setting.
        return ApplicationModules.getCurrentAddress(context) == null;
    }

    public static boolean isLockScreenEnabled(Context context) {
        return PreferenceHelper.isLockScreenEnable(context);
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return NewsWidgetHelper.isNewsEnabled(context);
    }

    public static boolean isAdRetryEnabled() {
        return AD_RETRY_ENABLED;
    }

    public static boolean isLiveBackgroundEnabled() {
        return LIVE_BACKGROUND_ENABLED;
    }

    public static boolean isRadarDisabled() {
        return RADAR_DISABLED;
    }

    // endregion

    // region Units

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 212 °F gives (180 × 5) / 9 = 100 °C, and 32 °F gives 0.
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static double convertToKmh(double mph) {
        // 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double convertToMs(double mph) {
        // 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double convertToKnot(double mph) {
        // 10 mph gives 8.69 knots.
        return mph * 0.868976;
    }

    public static double convertToFts(double mph) {
        // Feet per hour divided by seconds per hour: 10 mph gives 52800 / 3600 = 14.67 ft/s.
        return mph * 5280.0 / 3600.0;
    }

    public static double convertToMm(double inches) {
        // 0.5 inch gives 12.7 mm.
        return inches * 25.4;
    }

    public static double convertToMmHg(double hPa) {
        // 1013 hPa gives about 759.8 mmHg.
        return hPa * 0.750062;
    }

    public static double convertToInHg(double hPa) {
        // 1013 hPa gives about 29.91 inHg.
        return hPa * 0.0295300;
    }

    public static String getUnitLabel(Context context, WindSpeed unit) {
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                // Mph, and any other value without a case, gets the mile label.
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getUnitLabel(Context context, Pressure unit) {
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                // mbar, and any other value without a case, gets the mbar label.
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getUnitLabel(Context context, Precipitation unit) {
        // Only inches has its own label; every other value shows mm.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * A wind speed in mph as "12 km/h" in the chosen unit (km/h when none is chosen; an unknown
     * stored unit shows mph).
     */
    public static String getWindSpeedText(Context context, double mph) {
        // Mph is what remains when the stored text is not an enum name, because valueOf then
        // throws and the assignment is skipped.
        WindSpeed unit = WindSpeed.Mph;
        try {
            unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        } catch (IllegalArgumentException ignored) {
        }
        // Mph keeps the forecast value as it is.
        double value = mph;
        if (unit == WindSpeed.Kmh) {
            value = convertToKmh(mph);
        } else if (unit == WindSpeed.Ms) {
            value = convertToMs(mph);
        } else if (unit == WindSpeed.Knot) {
            value = convertToKnot(mph);
        } else if (unit == WindSpeed.Fts) {
            value = convertToFts(mph);
        }
        // 10 mph with Kmh chosen: 16.09 rounds to 16, followed by the km/h label.
        return Math.round(value) + " " + getUnitLabel(context, unit);
    }

    /**
     * A pressure in hPa as "1013 mbar" in the chosen unit (mbar when none is chosen).
     */
    public static String formatPressure(Context context, double hPa) {
        String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        // Compared against enum names; stored text that matches none falls through to mbar.
        if (unit.equals(Pressure.mmHg.toString())) {
            return Math.round(convertToMmHg(hPa)) + " " + context.getString(R.string.unit_mmHg);
        } else if (unit.equals(Pressure.inHg.toString())) {
            // Rounded to a whole number like the other units, so 1013 hPa shows 29.91 as "30".
            return Math.round(convertToInHg(hPa)) + " " + context.getString(R.string.unit_inHg);
        } else if (unit.equals(Pressure.hPa.toString())) {
            // hPa and mbar give the same number and differ only in the label.
            return Math.round(hPa) + " " + context.getString(R.string.unit_hPa);
        }
        return Math.round(hPa) + " " + context.getString(R.string.unit_mbar);
    }

    // endregion

    // region Weather texts

    /**
     * The summary in the app's language; a summary without a translation is returned as it is.
     */
    public static String getSummaryText(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        // Trimming and lower-casing with the US locale lets " Light Rain " match "light rain" on
        // any device language. A summary without an entry is returned unchanged.
        Integer resId = SUMMARIES.get(summary.trim().toLowerCase(Locale.US));
        return resId == null ? summary : context.getString(resId);
    }

    /**
     * Phase 0 is a new moon, 0.25 the first quarter, 0.5 a full moon, 0.75 the last quarter.
     */
    public static String getMoonPhaseText(double phase, Context context) {
        int[] names = {R.string.moon_new, R.string.moon_waxing_crescent, R.string.moon_first_quarter,
                R.string.moon_waxing_gibbous, R.string.moon_full, R.string.moon_waning_gibbous,
                R.string.moon_last_quarter, R.string.moon_waning_crescent};
        // The array order must follow moonPhaseIndex's eight steps from new moon round to waning
        // crescent.
        return context.getString(names[moonPhaseIndex(phase)]);
    }

    public static int getMoonPhaseIcon(double phase) {
        int[] icons = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent, R.drawable.ic_moon_first_quarter,
                R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full, R.drawable.ic_moon_waning_gibbous,
                R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
        // Uses the same index as getMoonPhaseText, so the icon and the name always agree.
        return icons[moonPhaseIndex(phase)];
    }

    private static int moonPhaseIndex(double phase) {
        // Keeps only the part after whole cycles: 1.25 becomes 0.25, and -0.25 becomes 0.75.
        double fraction = phase - Math.floor(phase);
        // Rounds to the nearest eighth, and % 8 folds the top back to new moon. For example, 0.3 ×
        // 8 = 2.4 gives 2 (first quarter), and 0.95 × 8 = 7.6 gives 8, which becomes 0 (new).
        return (int) Math.round(fraction * 8) % 8;
    }

    public static String getUvIndexText(Context context, double uvIndex) {
        // Bands: below 3 is low, 3 up to 6 moderate, 6 up to 8 high, 8 up to 11 very high, and 11
        // or more extreme. A reading of 7.9 shows as high.
        if (uvIndex < 3) {
            return context.getString(R.string.uv_low);
        } else if (uvIndex < 6) {
            return context.getString(R.string.uv_moderate);
        } else if (uvIndex < 8) {
            return context.getString(R.string.uv_high);
        } else if (uvIndex < 11) {
            return context.getString(R.string.uv_very_high);
        }
        return context.getString(R.string.uv_extreme);
    }

    /**
     * "snow" and "sleet" have their own names; any other type, or none, reads as rain.
     */
    public static String getPrecipTypeText(Context context, String precipType) {
        // Calling equalsIgnoreCase on the constant makes a null type safe; it reads as rain.
        if ("snow".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        return context.getString(R.string.precip_rain);
    }

    public static int getPrecipIconRes(String precipType) {
        // Same matching as getPrecipTypeText, so the icon and the text agree.
        if ("snow".equalsIgnoreCase(precipType)) {
            return R.drawable.ic_precip_snow;
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return R.drawable.ic_precip_sleet;
        }
        return R.drawable.ic_precip_rain;
    }

    /**
     * The compass point (16 of them) the wind blows from, for a bearing in degrees.
     */
    public static String getWindDirection(int bearing, Context context) {
        // The resource array must hold 16 entries, index 0 at bearing 0 and each next one 22.5°
        // further round.
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // The double modulo keeps negatives in range: -90 becomes 270, and 725 becomes 5.
        int normalized = ((bearing % 360) + 360) % 360;
        // 100° gives 4.44, so entry 4. 350° gives 15.56, which rounds to 16 and wraps by % 16 to
        // entry 0.
        return directions[(int) Math.round(normalized / 22.5) % 16];
    }

    /**
     * The weekday and date of millis in the device zone, e.g. "Monday, 03/06/2024".
     */
    public static String getDayText(Context context, long millis) {
        // The weekday uses the context's locale, and the date part comes from formatLocalized for
        // the device zone.
        String weekday = DateFormatter.format(millis, TimeZone.getDefault(), "EEEE", DateFormatter.localeOf(context));
        return weekday + ", " + DateFormatter.formatLocalized(context, millis, TimeZone.getDefault().getID());
    }

    /**
     * millis formatted with pattern in the time zone with the given id (device zone for null).
     */
    public static String formatDate(long millis, String timeZoneId, String pattern) {
        // TimeZone.getTimeZone returns GMT for an id it does not know, so a bad id formats in GMT
        // rather than failing.
        TimeZone zone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        return DateFormatter.format(millis, zone, pattern, Locale.getDefault());
    }

    public static String formatDate(long millis, String pattern) {
        return formatDate(millis, null, pattern);
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Only the first character is upper-cased, in the default locale; the rest is left as it
        // is.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * The main language of a country code ("vn" gives "vi"); the context's language when the
     * country is unknown.
     */
    public static String getPreferredLanguage(Context context, String countryCode) {
        // Computed first because both the empty-code path and the final fallback return it.
        String fallback = DateFormatter.localeOf(context).getLanguage();
        if (TextUtils.isEmpty(countryCode)) {
            return fallback;
        }
        // Upper-cased with the US locale to match the form Locale.getCountry returns.
        String country = countryCode.trim().toUpperCase(Locale.US);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // ICU's likely-subtags fills in the language for an undetermined language plus the
                // country; this needs API 24.
                String language = android.icu.util.ULocale.addLikelySubtags(new android.icu.util.ULocale("und_" + country)).getLanguage();
                // "und" means ICU found no likely language for the country.
                if (!TextUtils.isEmpty(language) && !language.equals("und")) {
                    return language;
                }
            } catch (RuntimeException | LinkageError e) {
                DebugLog.loge(e);
            }
        }
        // The first available locale with that country wins, in the platform's order, so a country
        // with several languages gets whichever comes first.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (country.equals(locale.getCountry())) {
                return locale.getLanguage();
            }
        }
        return fallback;
    }

    // endregion

    // region Icons and backgrounds

    /**
     * The large icon for a forecast icon name ("clear-day", "rain"...); cloudy when unknown.
     */
    public static int getWeatherIcon(String icon) {
        // Passing a null summary skips the humidity check.
        return getWeatherIcon(null, icon, true);
    }

    /**
     * A summary containing "Humid" gives the humidity icon; otherwise the icon name's picture,
     * large or small.
     */
    public static int getWeatherIcon(String summary, String icon, boolean large) {
        // The check is case-sensitive ("humid" does not match) and runs before the icon, so it
        // overrides any icon name.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        // null becomes "" because a switch on a null String throws; "" then reaches the cloudy
        // default.
        String name = icon == null ? "" : icon;
        switch (name) {
            case "clear-day":
                return large ? R.drawable.ic_clear_day_max : R.drawable.ic_clear_day_min;
            case "clear-night":
                return large ? R.drawable.ic_clear_night_max : R.drawable.ic_clear_night_min;
            case "partly-cloudy-day":
                return large ? R.drawable.ic_partly_cloudy_day_max : R.drawable.ic_partly_cloudy_day_min;
            case "partly-cloudy-night":
                return large ? R.drawable.ic_partly_cloudy_night_max : R.drawable.ic_partly_cloudy_night_min;
            case "fog":
                return large ? R.drawable.ic_fog_max : R.drawable.ic_fog_min;
            case "wind":
                return large ? R.drawable.ic_wind_max : R.drawable.ic_wind_min;
            case "rain":
                return large ? R.drawable.ic_rain_max : R.drawable.ic_rain_min;
            case "sleet":
                return large ? R.drawable.ic_sleet_max : R.drawable.ic_sleet_min;
            case "snow":
                return large ? R.drawable.ic_snow_max : R.drawable.ic_snow_min;
            default:
                // "cloudy" has no case of its own and shares this branch with unknown names.
                return large ? R.drawable.ic_cloudy_max : R.drawable.ic_cloudy_min;
        }
    }

    /**
     * The home picture for a forecast icon name; "DEFAULT_BACKGROUND" gives the default one.
     */
    public static int getBackgroundResource(String backgroundName) {
        // null also gives the default picture, before IconResolver is consulted.
        if (backgroundName == null || backgroundName.equals("DEFAULT_BACKGROUND")) {
            return R.drawable.bg1;
        }
        return IconResolver.resolveBackground(backgroundName);
    }

    /**
     * The colour (a colour value, not an id) and the raw video "video_<icon>" (0 when none ships)
     * for a forecast icon name; null for an unknown name.
     */
    public static LiveBackgroundRes getLiveBackground(String backgroundName, Context context) {
        int colorRes;
        // null becomes "" and hits the default, which returns null. Past the switch,
        // backgroundName is therefore non-null.
        switch (backgroundName == null ? "" : backgroundName) {
            case "DEFAULT_BACKGROUND":
            case "partly-cloudy-day":
                colorRes = R.color.color_bg_partly_cloudy_day;
                break;
            case "clear-day":
                colorRes = R.color.color_bg_clear_day;
                break;
            case "clear-night":
                colorRes = R.color.color_bg_clear_night;
                break;
            case "partly-cloudy-night":
                colorRes = R.color.color_bg_partly_cloudy_night;
                break;
            case "cloudy":
                colorRes = R.color.color_bg_cloudy;
                break;
            case "fog":
                colorRes = R.color.color_bg_fog;
                break;
            case "wind":
                colorRes = R.color.color_bg_wind;
                break;
            case "rain":
                colorRes = R.color.color_bg_rain;
                break;
            case "sleet":
                colorRes = R.color.color_bg_sleet;
                break;
            case "snow":
                colorRes = R.color.color_bg_snow;
                break;
            default:
                return null;
        }
        // Resource names cannot contain '-', so "partly-cloudy-day" looks up
        // "video_partly_cloudy_day", and the default marker looks up "video_default_background".
        // getIdentifier returns 0 when no such raw resource exists.
        int videoRes = context.getResources().getIdentifier("video_" + backgroundName.replace('-', '_').toLowerCase(Locale.US),
                "raw", context.getPackageName());
        // getColor resolves the colour id to its value here, so callers receive the colour itself.
        return new LiveBackgroundRes(ContextCompat.getColor(context, colorRes), videoRes);
    }

    /**
     * Shows the picture at once, so a later picture set on the same view is never overwritten.
     */
    public static void loadBackground(Context context, int drawableRes, ImageView imageView) {
        // Set synchronously on the calling thread, so this must run on the UI thread.
        imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
    }

    // endregion

    // region Data

    /**
     * The forecast reply read into a WeatherEntity; null for an empty or unreadable reply.
     */
    public static WeatherEntity parseWeather(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Gson reports bad JSON with runtime exceptions, which the catch turns into null.
            // Fields absent from the reply keep their defaults.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (RuntimeException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The asset's text (UTF-8), or "" when it can't be read.
     */
    public static String readAssetText(Context context, String assetName) {
        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream; each chunk is copied up to the bytes
            // actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters from being split across
            // buffer boundaries.
            return out.toString("UTF-8");
        } catch (IOException e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    // endregion

    // region Device

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * Whether GPS or network location is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            // A missing location service reads as location switched off.
            return false;
        }
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            // Any runtime error from the provider check also counts as switched off.
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null) {
            return false;
        }
        // isInteractive exists from API 20; older devices use isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? manager.isInteractive() : manager.isScreenOn();
    }

    /**
     * The draw-over-other-apps permission that the lock screen and the news overlay need.
     */
    public static boolean canDrawOverlays(Context context) {
        return RuntimePermissions.checkOverlayPermission(context);
    }

    /**
     * Opens the system screen for the lock screen's overlay permission; an activity gets the
     * result with request code 1102 (the library's own requests use another code).
     */
    public static void requestOverlayPermission(Context context) {
        RuntimePermissions.requestOverlayPermission(context, 1102);
    }

    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    // endregion

    // region Screens and dialogs

    /**
     * A loading dialog, built but not shown.
     */
    public static MaterialDialog createDialog(Context context) {
        // progress(true, 0) makes the spinner indeterminate. The dialog cannot be dismissed by the
        // user, so the caller must both show and dismiss it.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /**
     * Shows one shared progress dialog with the message, replacing any shown before.
     */
    public static void showProgressDialog(Context context, String message) {
        // Dismissing first means at most one dialog is ever referenced by the shared field.
        dismissProgressDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            // A finishing activity cannot host a new window, so the method returns with no dialog
            // set.
            return;
        }
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (RuntimeException e) {
            DebugLog.loge(e);
            // Cleared so a dialog that failed to show is never dismissed later.
            progressDialog = null;
        }
    }

    public static void dismissProgressDialog() {
        // Dismissing can throw once the owning window is gone. The error is logged, and the
        // reference is cleared either way.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (RuntimeException e) {
            DebugLog.loge(e);
        }
        progressDialog = null;
    }

    /**
     * Sizes a dialog's content view to percentages of the screen; a percentage of 0 or less
     * wraps the content.
     */
    public static void resizeDialog(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Integer math truncates: a 1080 px wide screen at 90 gives 972 px.
        params.width = widthPercent > 0 ? metrics.widthPixels * widthPercent / 100 : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = heightPercent > 0 ? metrics.heightPixels * heightPercent / 100 : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
    }

    /**
     * Puts the fragment into the container under the tag, in place of what was there.
     */
    public static void addFragment(FragmentManager manager, String tag, Fragment fragment, int containerId) {
        // commitAllowingStateLoss does not throw after the activity saved its state, but the
        // change can then be lost on restore.
        manager.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Whether the laid-out text is cut off (ellipsized, or more lines than it may show).
     */
    public static boolean isTextTruncated(TextView textView) {
        Layout layout = textView == null ? null : textView.getLayout();
        // getLayout is null until the view is laid out, so a view not yet measured reports not
        // truncated.
        if (layout == null || layout.getLineCount() == 0) {
            return false;
        }
        int lines = layout.getLineCount();
        int maxLines = textView.getMaxLines();
        // Only the last line's ellipsis count is read, because an ellipsized text shows its cut
        // there.
        return layout.getEllipsisCount(lines - 1) > 0 || (maxLines > 0 && lines > maxLines);
    }

    /**
     * Opens the app's store page, in the store app or else in the browser.
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        // Tries the market URI first and the https page only if that fails. When both fail, the
        // only trace is the log from startActivity.
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            startActivity(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens the calendar app at today.
     */
    public static void openCalendar(Context context) {
        // Builds the calendar provider's "time/<millis>" URI, which calendar apps open at that
        // moment.
        Uri uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                .appendPath(String.valueOf(System.currentTimeMillis())).build();
        startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens the clock app's alarm list.
     */
    public static void openAlarm(Context context) {
        startActivity(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    private static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Contexts that are not activities need NEW_TASK to start an activity; the flag is
            // added to the caller's intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            DebugLog.loge(e);
            return false;
        }
    }

    // endregion

    // region Widgets

    /**
     * Sends the widget update broadcast to every transparent widget provider that has widgets.
     */
    public static void updateWidgets(Context context) {
        // Sent from the application, so the providers get its AppWidgetManager and not that of a
        // wrapped (language) context.
        context = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no widget manager there are no widgets to update.
        if (manager == null) {
            return;
        }
        for (Class<?> provider : WIDGET_PROVIDERS) {
            // Returns the ids of this provider's placed widgets; an empty result skips the
            // broadcast.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // setClass makes the broadcast explicit, so each provider receives only its own
                // ids.
                intent.setClass(context, provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Makes the widget's hourly and daily lists load their rows again.
     */
    public static void notifyDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            // Each list is notified separately; the widget reloads the rows of both lists for that
            // one widget.
            manager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.widget_hourly_list);
            manager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.widget_daily_list);
        }
    }

    public static void notifyAddressListChanged(Context context) {
        // Address changes only need the widgets redrawn.
        updateWidgets(context);
    }

    /**
     * A new current address was saved: weather cached for another place no longer stands for it.
     */
    public static void onAddressChanged(Context context) {
        Address current = ApplicationModules.getCurrentAddress(context);
        // With no current address, nothing is cleared and the widgets are only redrawn.
        WeatherEntity weather = current == null ? null
                : ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(current));
        // Cached weather whose formatted address differs from the new current address is stored as
        // null under that address id.
        if (weather != null && !TextUtils.equals(weather.getAddressFormatted(), current.getFormatted_address())) {
            ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(current), null);
        }
        updateWidgets(context);
    }

    public static void notifyWeatherChanged(Context context) {
        // The widgets read the new weather when they redraw.
        updateWidgets(context);
    }

    /**
     * Each minute the widgets redraw, so their clocks stay right.
     */
    public static void onClockTick(Context context) {
        // A full widget update, not a partial one, each tick.
        updateWidgets(context);
    }

    // endregion
}
