/*
 * Reads the pixel width of an activity's default display.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen measurements in pixels.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics fills the passed object in place; the width follows the display's current
        // rotation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
