/*
 * A saved place as read and written by Gson and Java serialization. formatted_address is its
 * display name and geometry holds its coordinates.
 */
package com.go.weather.gowidget.weatherwidget.models.location;

import java.io.Serializable;

/**
 * A saved place: its display name and coordinates. isCurrentAddress marks the device-location
 * entry; an entry made with isAdView true is the advertisement page, not a place.
 */
@SuppressWarnings("serial")
public class Address implements Serializable {
    /**
     * Preference.removeAddressInDB and NewsOverlay use this text to match entries and label the
     * overlay.
     */
    private String formatted_address;
    /**
     * NewsOverlay skips a weather fetch while this or its location is null.
     */
    private Geometry geometry;
    /**
     * Public and read directly; Preference.removeAddressAt checks it to choose between clearing
     * the current-address key and editing the saved list.
     */
    public boolean isCurrentAddress = false;
    private boolean isAdView = false;

    /**
     * Gson and deserialization use this constructor. The flags then start false until the data
     * sets them.
     */
    public Address() {
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
