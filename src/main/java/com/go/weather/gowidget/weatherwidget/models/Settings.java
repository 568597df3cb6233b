/*
 * Serializable display and notification flags. Every flag starts false except isDistanceKm, which
 * starts true.
 */
package com.go.weather.gowidget.weatherwidget.models;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Settings implements Serializable {

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
