/*
 * Gson target for the forecast's current conditions. DataHour extends it, so hourly entries share
 * every field and getter. Missing numbers read 0 and missing text reads null, so a 0 temperature
 * cannot be told from an absent one. NewsOverlay reads only temperature, summary and icon.
 */
package com.go.weather.gowidget.weatherwidget.models.weather;

import java.io.Serializable;

/**
 * The reply's currently block. Times in unix seconds, temperatures in F, wind in mph,
 * precipIntensity in inches/h, pressure in hPa, humidity and cloudCover 0..1. precipProbability
 * is text (e.g. "0.35") and may be null.
 */
@SuppressWarnings("serial")
public class Currently implements Serializable {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double humidity;
    private double windSpeed;
    private int windBearing;
    private double pressure;
    private double uvIndex;
    private double cloudCover;
    private double dewPoint;
    private double precipIntensity;
    private String precipProbability;
    private String precipType;

    public long getTime() {
        return time;
    }

    /**
     * NewsOverlay passes summary to WeatherFormatter for both the displayed text and the icon
     * choice.
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Passed together with summary to WeatherFormatter.getWeatherIcon.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * NewsOverlay.formatTemperature rounds this value, so 71.6 shows as "72°F" when Fahrenheit is
     * chosen.
     */
    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public double getPressure() {
        return pressure;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    /**
     * The value is text, so callers parse it. Example: "0.35" gives 0.35, or 35 after multiplying
     * by 100, and null must be checked first.
     */
    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
