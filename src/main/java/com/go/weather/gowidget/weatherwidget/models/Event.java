/*
 * Names six app events, from a weather news status change to an auto start manager check.
 */
package com.go.weather.gowidget.weatherwidget.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    RECREATE_APP,
    OPEN_NAV_MENU,
    CURRENT_ADDRESS_CHANGED,
    CHECK_AUTO_START_MANAGER
}
