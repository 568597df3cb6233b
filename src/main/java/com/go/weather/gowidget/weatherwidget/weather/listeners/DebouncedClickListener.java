/*
 * Forwards a click to onSafeClick only when more than 600 ms of uptime have passed since the
 * previous click.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long DEBOUNCE_INTERVAL_MS = 600;
    private long lastClickTime;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        long diff = now - lastClickTime;
        // Updated even for dropped clicks. Example: clicks 500 ms apart pass only the first. The
        // first click passes once uptime exceeds 600 ms, since lastClickTime starts at 0.
        lastClickTime = now;
        if (diff > DEBOUNCE_INTERVAL_MS) {
            onSafeClick(view);
        }
    }

    public abstract void onSafeClick(View view);
}
