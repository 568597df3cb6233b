/*
 * Holds values the settings screens share. DATE_FORMATS is offered in this order, so when two
 * patterns render today alike, as MM/dd/yyyy and M/d/yyyy do for a two-digit month and day, the
 * first-run match keeps the earlier one.
 */
package com.go.weather.gowidget.weatherwidget.utils;

/**
 * Constants shared by the settings screens.
 */
public final class AppConstants {

    /**
     * The date patterns offered for DATE_FORMAT, as SimpleDateFormat patterns. The first-run
     * screen stores the first one that renders today like the phone's own date format.
     */
    public static final String[] DATE_FORMATS = {
            "MMM d, yyyy",
            "d MMM yyyy",
            "EEE, MMM d, yyyy",
            "EEE, d MMM yyyy",
            "MM/dd/yyyy",
            "dd/MM/yyyy",
            "yyyy/MM/dd",
            "M/d/yyyy",
            "d/M/yyyy",
            "MM-dd-yyyy",
            "dd-MM-yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy",
            "d.M.yyyy"
    };

    /**
     * Private, so the holder is never instantiated.
     */
    private AppConstants() {
    }
}
