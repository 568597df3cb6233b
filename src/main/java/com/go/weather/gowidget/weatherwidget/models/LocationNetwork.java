/*
 * Gson fills these public fields from matching JSON keys. A missing number stays 0.0 and missing
 * text stays null, so 0.0/0.0 cannot be told from a real position.
 */
package com.go.weather.gowidget.weatherwidget.models;

/**
 * The IP-location reply, read by Gson. country_code is read directly by callers.
 */
public class LocationNetwork {
    public String city;
    public String country;
    public String country_code;
    public double latitude;
    public double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
