package com.go.weather.gowidget.weatherwidget.network;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.go.weather.gowidget.weatherwidget.BaseApplication;

/**
 * Sends a GET through the application's Volley queue and answers through a WeatherCallback.
 */
class WebRequest {

    static void get(String url, final RequestType type, final String extra, final WeatherCallback callback,
                    final Runnable done) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Running done first means loading flags already read false inside the
                    // callback, so the callback may start a new request at once.
                    done.run();
                    callback.onSuccess(type, response, extra);
                },
                error -> {
                    done.run();
                    // A null message becomes "", so onError implementations need no null check.
                    callback.onError(type, statusOf(error), error.getMessage() == null ? "" : error.getMessage());
                });
        // Tagging by type name lets a queue cancel by tag drop every pending request of that type.
        // Volley delivers the listeners on the main thread.
        BaseApplication.getInstance().addToRequestQueue(request, type.name());
    }

    static String url(int hostResource, String path) {
        return "http://" + BaseApplication.getInstance().getString(hostResource) + path;
    }

    private static int statusOf(VolleyError error) {
        // A timeout or lack of connection produces no network response, so it reports 0.
        return error.networkResponse == null ? 0 : error.networkResponse.statusCode;
    }
}
