/*
 * Wraps a Location in the way the geocoder nests geometry.location, so coordinates are read as
 * getGeometry().getLocation(). Either level may be null, and NewsOverlay checks both.
 */
package com.go.weather.gowidget.weatherwidget.models.location;

import java.io.Serializable;

/**
 * Holds the coordinates of an Address. A null geometry means the place has no coordinates yet.
 */
@SuppressWarnings("serial")
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
