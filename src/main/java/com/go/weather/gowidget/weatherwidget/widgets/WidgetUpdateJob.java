/*
 * Runs from the job scheduler and asks WeatherFormatter.updateWidgets to redraw all widgets with
 * the job's context.
 */
package com.go.weather.gowidget.weatherwidget.widgets;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

/**
 * Periodic job (scheduled by WidgetManager.start) that redraws every widget; each widget then
 * refreshes weather older than 30 minutes by itself.
 */
public class WidgetUpdateJob extends Job {
    public static final String TAG = "WIDGET_UPDATE_JOB";

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        WeatherFormatter.updateWidgets(getContext());
        // Success is reported whatever the redraw did, so the scheduler never retries a run.
        return Result.SUCCESS;
    }
}
