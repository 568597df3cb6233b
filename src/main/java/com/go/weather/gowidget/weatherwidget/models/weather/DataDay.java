/*
 * Gson target for one forecast day, Serializable like the other weather models. NewsOverlay reads
 * only the entry at index 0 of daily.data, and from it only temperatureMax and temperatureMin for
 * the high/low line. Missing numbers read 0 and missing text reads null.
 */
package com.go.weather.gowidget.weatherwidget.models.weather;

import java.io.Serializable;

/**
 * One entry of daily.data, in the same units as Currently. precipProbability and moonPhase
 * (0..1) are text, e.g. "0.35".
 */
@SuppressWarnings("serial")
public class DataDay implements Serializable {
    private long time;
    private String summary;
    private String icon;
    /**
     * Unix seconds like time, so multiply by 1000 before comparing with System.currentTimeMillis
     * or building a java.util.Date.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Stored as text, so Double.parseDouble("0.5") gives 0.5. A missing value is null and must be
     * checked first.
     */
    private String moonPhase;
    /**
     * Together with temperatureMax, this fills the overlay's high/low line after the same rounding
     * and unit conversion as the current temperature.
     */
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Only the apparent maximum is kept; a day has no apparent minimum here.
     */
    private double apparentTemperatureMax;
    private double humidity;
    private double windSpeed;
    private int windBearing;
    private double pressure;
    private double uvIndex;
    private double cloudCover;
    private double dewPoint;
    private double precipIntensity;
    /**
     * Text in 0..1; parsing "0.35" and multiplying by 100 gives 35 percent.
     */
    private String precipProbability;
    private String precipType;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getOzone() {
        return ozone;
    }
}
