/*
 * Thin wrapper that hands a geocoder URL, such as one from GeoUrls, to WebRequest.get.
 */
package com.go.weather.gowidget.weatherwidget.network;

/**
 * Asks the web geocoder; the reply reaches the callback with the given type and tag as extra.
 */
public class AddressRequest {

    public void execute(String url, String tag, boolean shouldCache, WeatherCallback callback, RequestType type) {
        // The done action is empty because no loading flag is kept here, unlike WeatherRequest and
        // IpLocationHelper.
        WebRequest.get(url, type, tag, callback, () -> {
        });
    }
}
