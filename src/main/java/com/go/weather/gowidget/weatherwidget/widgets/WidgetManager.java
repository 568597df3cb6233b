/*
 * Sets up widget background work at application start. init clears WidgetHelper's in-memory state
 * and registers a ClockReceiver for minute ticks and time or time-zone changes. start schedules
 * the periodic WidgetUpdateJob through the android-job library.
 */
package com.go.weather.gowidget.weatherwidget.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evernote.android.job.JobRequest;
import com.go.weather.gowidget.weatherwidget.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.concurrent.TimeUnit;

/**
 * Starts the widgets' background work from the application: init sets up the per-process state
 * and the clock ticks that keep the widget clocks current; start schedules the periodic job
 * that redraws the widgets, so stale weather is refreshed.
 */
public class WidgetManager {
    /** Called once, from the application's onCreate. */
    public static synchronized void init(Context context) {
        // The receiver is registered on the application context, so it stays for the process. The
        // given context is used only when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WidgetHelper.reset();
        // ACTION_TIME_TICK is delivered only to receivers registered in code, so this receiver has
        // to be registered at run time.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        try {
            appContext.registerReceiver(new ClockReceiver(), filter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Schedules WidgetUpdateJob every 30 minutes, replacing an earlier schedule of it.
     */
    public static void start(Context context) {
        try {
            // The 5-minute flex lets each run fall anywhere in the last 5 minutes of every
            // 30-minute period. setUpdateCurrent replaces a job already scheduled under this tag
            // rather than adding a second one.
            new JobRequest.Builder(WidgetUpdateJob.TAG)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(5))
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
