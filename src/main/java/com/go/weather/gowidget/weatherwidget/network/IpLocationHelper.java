/*
 * Sends the IP-location request through WebRequest. A requesting flag stays true from the call
 * until the reply or error arrives.
 */
package com.go.weather.gowidget.weatherwidget.network;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.R;

/**
 * Finds the device's approximate place from its IP address; answers CURRENT_LOCATION_IP.
 */
public class IpLocationHelper {
    private final WeatherCallback callback;
    private boolean requesting;

    public IpLocationHelper(WeatherCallback callback) {
        this.callback = callback;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestLocation(Context context) {
        // The flag is set before sending. WebRequest runs the done action before the callback, so
        // isRequesting is already false inside onSuccess and onError.
        requesting = true;
        // The extra is empty because this request form adds nothing to its answer.
        WebRequest.get(WebRequest.url(R.string.ip_location_host, "/json"), RequestType.CURRENT_LOCATION_IP, "",
                callback, () -> requesting = false);
    }
}
