/*
 * Keeps the on/off state of the daily weather news in shared preferences and acts on each change.
 * setNewsEnabled is the one write path: it stores the flag, then starts or stops NewsManager, then
 * posts the status event. setup is that same path with true, and isNewsEnabled only reads the
 * flag.
 */
package com.go.weather.gowidget.weatherwidget.news;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.models.Event;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * The daily weather news switch. It is off until the first run's setup turns it on; every change
 * schedules or cancels the news job and is posted as Event.WEATHER_NEWS_STATUS_CHANGED, so the
 * drawers' toggles follow it.
 */
public class NewsWidgetHelper {
    private static final String KEY_WEATHER_NEWS_ENABLED = "com.go.weather.gowidget.weatherwidget.WEATHER_NEWS_ENABLED";

    /**
     * First-run default: the news is on.
     */
    public static void setup(Context context) {
        setNewsEnabled(context, true);
    }

    public static boolean isNewsEnabled(Context context) {
        // Reads false while nothing is stored yet, so the news counts as off until setup or the
        // user turns it on.
        return SharedPreference.getBoolean(context, KEY_WEATHER_NEWS_ENABLED, false);
    }

    /**
     * Stored before the job is scheduled or cancelled and before the event is posted, so both
     * read the new value.
     */
    public static void setNewsEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_WEATHER_NEWS_ENABLED, enabled);
        if (enabled) {
            NewsManager.start(context);
        } else {
            NewsManager.stop(context);
        }
        // Posted after both branches, so listeners hear of a turn-off as well as a turn-on, and
        // also of a call that repeats the current value.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }
}
