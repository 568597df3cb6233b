/*
 * The three calls LifecycleNotifier makes: clock tick, time-format change and date-format change.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.lifecycle;

public interface LifecycleListener {

    void updateCurrentTime();

    void onTimeFormatChanged();

    void onDateFormatChanged();
}
