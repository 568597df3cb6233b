/*
 * Wraps an IpLocationHelper that answers the caller's callback. It sends the request only when
 * UtilsLib reports a connection.
 */
package com.go.weather.gowidget.weatherwidget.network;

import android.content.Context;

import com.utility.UtilsLib;

/**
 * On a screen's resume, asks for the IP location when online, so the screen can adapt its
 * defaults to the country (CURRENT_LOCATION_IP reaches the callback).
 */
public class ResumeChecker {
    private final IpLocationHelper ipLocationHelper;

    public ResumeChecker(WeatherCallback callback) {
        ipLocationHelper = new IpLocationHelper(callback);
    }

    public void check(Context context) {
        // When offline nothing is sent, so the callback receives neither onSuccess nor onError for
        // this resume.
        if (UtilsLib.isNetworkConnect(context)) {
            ipLocationHelper.requestLocation(context);
        }
    }
}
