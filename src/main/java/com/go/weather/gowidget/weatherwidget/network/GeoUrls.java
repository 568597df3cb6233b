package com.go.weather.gowidget.weatherwidget.network;

import com.go.weather.gowidget.weatherwidget.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses of the web geocoder.
 */
public class GeoUrls {

    public static String getAddressUrl(double latitude, double longitude) {
        // The doubles are written in Java's default text form; 45.5 and -73.6 give
        // latlng=45.5,-73.6.
        return WebRequest.url(R.string.geocoder_host, "/maps/api/geocode/json?latlng=" + latitude + "," + longitude);
    }

    /**
     * The places whose name matches the typed text.
     */
    public static String getSearchUrl(String address) {
        try {
            // Form encoding turns "New York, NY" into "New+York%2C+NY". Java always supports
            // UTF-8, so the catch does not run in practice.
            address = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return WebRequest.url(R.string.geocoder_host, "/maps/api/geocode/json?address=" + address);
    }
}
