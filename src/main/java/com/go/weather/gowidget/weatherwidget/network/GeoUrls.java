package com.go.weather.gowidget.weatherwidget.network;

import com.go.weather.gowidget.weatherwidget.R;

/**
 * Addresses of the web geocoder.
 */
public class GeoUrls {

    public static String getAddressUrl(double latitude, double longitude) {
        return WebRequest.url(R.string.geocoder_host, "/maps/api/geocode/json?latlng=" + latitude + "," + longitude);
    }
}
