/*
 * Wraps NotificationManagerCompat's app-wide notification switch around a context held from
 * construction.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Tells whether the user lets the app post notifications (they can be blocked per app in the
 * system settings); the notification toggles consult it before scheduling anything.
 */
public class NotificationChecker {
    /**
     * Kept for the checker's lifetime; the manager is looked up from it on every call.
     */
    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    /**
     * Asked anew on each call, so a change made in the system settings is seen at once.
     */
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
