/*
 * Pairs a temperature unit string with a wind speed string, defaulting to "C" and the Kmh
 * constant's name.
 */
package com.go.weather.gowidget.weatherwidget.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings() {}

    public AppSettings(String temp, String wind) {
        this.temperature = temp;
        this.windSpeed = wind;
    }
}
