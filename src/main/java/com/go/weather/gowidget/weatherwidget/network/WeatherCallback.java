package com.go.weather.gowidget.weatherwidget.network;

/**
 * Answers of the app's web requests, on the main thread.
 */
public interface WeatherCallback {
    /**
     * @param response the reply's body
     * @param extra    what the request form adds (the day's time of an hourly request, a tag...)
     */
    void onSuccess(RequestType requestType, String response, String extra);

    /**
     * @param code the HTTP status, or 0 when no reply came
     */
    void onError(RequestType requestType, int code, String message);
}
