/*
 * Maps a forecast icon name to a full-screen background drawable with one exact-match string
 * switch. WeatherFormatter.getBackgroundResource calls it for every name except its own default
 * marker.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import com.go.weather.gowidget.weatherwidget.R;

/**
 * Picks the background picture for a weather icon name of the forecast ("clear-day", "rain"...).
 */
public class IconResolver {

    /**
     * Unknown, empty or null names get the clear-day background.
     */
    public static int resolveBackground(String icon) {
        // Needed because a switch on a null String throws NullPointerException.
        if (icon == null) {
            return R.drawable.bg_clear_day;
        }
        // Matching is exact and case-sensitive, so "Rain" or " rain" fall to the default.
        // "clear-day" has no case of its own and reaches the default too.
        switch (icon) {
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "fog":
                return R.drawable.bg_fog;
            case "wind":
                return R.drawable.bg_wind;
            case "rain":
                return R.drawable.bg_rain;
            case "sleet":
                return R.drawable.bg_sleet;
            case "snow":
                return R.drawable.bg_snow;
            default:
                return R.drawable.bg_clear_day;
        }
    }
}
