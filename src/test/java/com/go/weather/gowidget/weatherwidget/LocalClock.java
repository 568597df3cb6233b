/*
 * Points the JVM default time zone at a GMT offset that makes local time read a chosen hour and
 * minute; restore brings back the zone held when the class was loaded.
 */
package com.go.weather.gowidget.weatherwidget;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sets the wall clock the app reads (its local time) by moving the default time zone, so that
 * code reading System.currentTimeMillis() sees the given hour and minute now.
 */
public class LocalClock {
    private static final TimeZone ORIGINAL = TimeZone.getDefault();

    public static void set(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int day = 24 * 60;
        // For 08:30 at 22:00 UTC: (510 - 1320 + 1440) % 1440 = 630, so GMT+10:30.
        int offset = ((hour * 60 + minute) - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) + day) % day;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    public static void restore() {
        TimeZone.setDefault(ORIGINAL);
    }
}
