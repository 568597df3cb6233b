/*
 * Names the three drawer destinations as enum constants, and their declaration order fixes each
 * ordinal value.
 */
package com.go.weather.gowidget.weatherwidget.utils.navigation;

/**
 * The drawer entries that navigate somewhere: the home screen, the saved places and the forecast.
 * Entries that only start an action outside the menu are reported as null instead.
 */
public enum NavigationItem {
    HOME,
    MANAGER_LOCATION,
    WEATHER_FORECAST
}
