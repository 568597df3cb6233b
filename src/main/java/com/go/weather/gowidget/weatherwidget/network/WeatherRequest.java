/*
 * Builds forecast URLs of the form /forecast/lat,lng[,time] on R.string.weather_host and sends
 * them through WebRequest. A loading flag stays true from sending until the reply or error.
 * requestWeather answers under the type given at construction, while requestHourlyWeather always
 * answers as WEATHER_REQUEST_HOURLY.
 */
package com.go.weather.gowidget.weatherwidget.network;

import com.go.weather.gowidget.weatherwidget.R;

/**
 * Asks the forecast service for the weather at a place. The reply reaches the callback with the
 * request's type; the extra is the address name given by setAddressName, or the day's time of an
 * hourly request.
 */
public class WeatherRequest {
    private final RequestType type;
    private final WeatherCallback callback;
    /**
     * The name is read when requestWeather sends, so it must be set before that call. Until then
     * the extra is "".
     */
    private String addressName = "";
    /**
     * Set by send and cleared by WebRequest's done action before the callback runs. It is also
     * cleared if the request fails.
     */
    private boolean loading;

    public WeatherRequest(WeatherCallback callback) {
        this(RequestType.WEATHER_REQUEST, callback);
    }

    public WeatherRequest(RequestType type, WeatherCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The caller can clear the flag by hand; otherwise it stays true until Volley answers.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The forecast from now, or from time (unix seconds) when it is positive.
     */
    public void requestWeather(double latitude, double longitude, long time) {
        send(type, latitude, longitude, time, addressName);
    }

    /**
     * The hours of the day that starts at time (unix seconds); the extra is that time.
     */
    public void requestHourlyWeather(double latitude, double longitude, long time) {
        // The extra is the time as decimal text; 1500000000 becomes "1500000000", so the callback
        // can tell which day answered.
        send(RequestType.WEATHER_REQUEST_HOURLY, latitude, longitude, time, String.valueOf(time));
    }

    /**
     * The current conditions, for the notification's temperature. The whole forecast is asked for,
     * since the reply is also cached as the address's weather.
     */
    public void requestTemperature(double latitude, double longitude, long time) {
        // The reply carries whatever type this object was constructed with, not a type of its own.
        requestWeather(latitude, longitude, time);
    }

    private void send(RequestType requestType, double latitude, double longitude, long time, String extra) {
        loading = true;
        // At time 0 the place is "45.5,-73.6"; at time 1500000000 it is "45.5,-73.6,1500000000".
        String place = latitude + "," + longitude + (time > 0 ? "," + time : "");
        WebRequest.get(WebRequest.url(R.string.weather_host, "/forecast/" + place), requestType, extra,
                callback, () -> loading = false);
    }
}
