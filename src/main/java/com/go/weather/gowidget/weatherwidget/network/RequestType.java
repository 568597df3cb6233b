/*
 * Names each request kind. WebRequest also uses the name as the Volley queue tag, so requests are
 * grouped by kind.
 */
package com.go.weather.gowidget.weatherwidget.network;

/**
 * Tells a WeatherCallback which request answered.
 */
public enum RequestType {
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    NOTIFI_WEATHER,
    NOTIFI_TEMP_WEATHER,
    CURRENT_LOCATION_IP,
    ADDRESS_DETAILS
}
