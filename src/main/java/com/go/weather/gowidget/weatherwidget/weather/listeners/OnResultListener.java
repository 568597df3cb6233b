/*
 * Receives a refresh flag and a returned string together in one call.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

public interface OnResultListener {
    void onResult(boolean shouldRefresh, String returnedIntent);
}
