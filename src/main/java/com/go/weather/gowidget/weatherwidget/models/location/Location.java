/*
 * A plain latitude/longitude pair. The no-arg constructor serves Gson, which leaves missing values
 * at 0.0. The fields are fixed after construction because there are no setters.
 */
package com.go.weather.gowidget.weatherwidget.models.location;

import java.io.Serializable;

/**
 * Coordinates in degrees, as the geocoder's geometry.location {lat, lng}.
 */
@SuppressWarnings("serial")
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
