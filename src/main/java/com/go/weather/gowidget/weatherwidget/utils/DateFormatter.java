/*
 * Turns instants into date and time strings for a place given by UTC offset or zone id. Every
 * public method ends in format, which builds a fresh SimpleDateFormat with the chosen zone and
 * locale. Offsets become zones through offsetZone and ids through TimeZone.getTimeZone, while the
 * language comes from localeOf or the default locale. Date methods take the pattern from
 * WeatherFormatter.getDateFormat unless one is passed.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date and time texts at a place's UTC offset (milliseconds) or time zone id. Dates use the
 * user's date format (WeatherFormatter.getDateFormat); times use the pattern the caller passes.
 * Members that take a Context format in that context's language.
 */
public class DateFormatter {

    /**
     * millis formatted with pattern at the given UTC offset, in the default locale.
     */
    public static String formatTime(long millis, int offsetMillis, String pattern) {
        // Locale.getDefault here is the language AppContextHelper.wrap last set as default.
        return format(millis, offsetZone(offsetMillis), pattern, Locale.getDefault());
    }

    public static String formatTime(Context context, long millis, int offsetMillis, String pattern) {
        return format(millis, offsetZone(offsetMillis), pattern, localeOf(context));
    }

    /**
     * The current time at the given UTC offset.
     */
    public static String formatTime(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * The current time at the given UTC offset, in the context's language.
     */
    public static String formatCurrentTime(Context context, int offsetMillis, String pattern) {
        return formatTime(context, System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * Today's date at the given UTC offset, in the user's date format.
     */
    public static String formatDate(Context context, int offsetMillis) {
        return formatDate(context, System.currentTimeMillis(), offsetMillis);
    }

    public static String formatDate(Context context, long millis, int offsetMillis) {
        return formatDate(context, millis, offsetMillis, WeatherFormatter.getDateFormat(context));
    }

    public static String formatDate(Context context, long millis, int offsetMillis, String pattern) {
        return format(millis, offsetZone(offsetMillis), pattern, localeOf(context));
    }

    /**
     * The date of millis in the time zone with the given id (the device zone for null), in the
     * user's date format and the context's language. An unknown id gives GMT.
     */
    public static String formatLocalized(Context context, long millis, String timeZoneId) {
        TimeZone zone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        return format(millis, zone, WeatherFormatter.getDateFormat(context), localeOf(context));
    }

    /**
     * The time pattern of the device's own 12/24-hour setting.
     */
    public static String getTimePattern(Context context) {
        // For the same instant, "hh:mm a" gives "02:05 PM" in English and "HH:mm" gives "14:05".
        return android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
    }

    static String format(long millis, TimeZone zone, String pattern, Locale locale) {
        // A new instance on every call, since SimpleDateFormat is not thread-safe and is never
        // shared here.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    private static TimeZone offsetZone(int offsetMillis) {
        // A fixed offset with no daylight saving; "UTC" is only the zone's id. For example,
        // offsetMillis 19800000 (5.5 hours) shows 14:00 UTC as 19:30.
        return new SimpleTimeZone(offsetMillis, "UTC");
    }

    static Locale localeOf(Context context) {
        // Falls back to the default locale for a null context or a configuration with no locale;
        // the locale field gives the first locale of the list on N and later.
        if (context == null || context.getResources().getConfiguration().locale == null) {
            return Locale.getDefault();
        }
        return context.getResources().getConfiguration().locale;
    }
}
