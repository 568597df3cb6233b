/*
 * The top-level forecast reply, also used as the cached weather of one address. Gson fills the
 * reply fields. NewsOverlay.onSuccess then sets updatedTime and addressFormatted before
 * ApplicationModules.saveWeatherData stores the object.
 */
package com.go.weather.gowidget.weatherwidget.models.weather;

/**
 * A forecast reply, read by Gson. latitude, longitude and offset are kept as text: callers parse
 * them (offset is hours, possibly fractional, e.g. "5.5"). updatedTime (epoch ms) and
 * addressFormatted are not in the reply; the app sets them before caching.
 */
public class WeatherEntity {
    private String latitude;
    private String longitude;
    private String timezone;
    /**
     * Parsing "5.5" gives 5.5 hours, which is 5.5 × 3600000 = 19800000 ms.
     */
    private String offset;
    /**
     * Each block may be null when the reply omits it; NewsOverlay checks currently and daily
     * before use.
     */
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * 0 until set, so an object never stamped looks very old. NewsOverlay's 15-minute check then
     * always triggers a fetch.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }
}
