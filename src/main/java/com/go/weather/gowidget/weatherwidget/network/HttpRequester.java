/*
 * Fetches a URL synchronously with HttpURLConnection. It returns the whole body as trimmed UTF-8
 * text, or null for any failure, without throwing.
 */
package com.go.weather.gowidget.weatherwidget.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking GET, for background threads.
 */
public class HttpRequester {

    /**
     * The reply's body, or null when the request fails.
     */
    public String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A stalled server can block the caller for up to 15 s to connect and up to 15 s for
            // each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only 200 counts as success; a 204 or 404 gives null just like a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Trimming drops leading and trailing whitespace such as a final newline.
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            // Bad URLs, timeouts and I/O errors all end here. Callers see only null and cannot
            // tell the cause.
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early non-200 return.
                connection.disconnect();
            }
        }
    }
}
