/*
 * A static-only holder of event hooks; each call writes one fixed line through DebugLog.logd and
 * returns.
 */
package com.go.weather.gowidget.weatherwidget.analytics;

import com.utility.DebugLog;

/**
 * Usage events. Nothing is sent anywhere; each event is written to the debug log.
 */
public final class Analytics {

    private Analytics() {
    }

    /**
     * The user turned the ongoing notification on from a drawer.
     */
    public static void trackOngoingNotificationEnabled() {
        DebugLog.logd("Analytics event: ongoing_notification_enabled");
    }
}
