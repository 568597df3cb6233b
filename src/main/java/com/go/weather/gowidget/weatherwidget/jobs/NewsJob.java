/*
 * Runs once in each daily window that NewsManager scheduled. The result it returns decides whether
 * android-job books the next day. The overlay itself is shown later, on the main thread.
 */
package com.go.weather.gowidget.weatherwidget.jobs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evernote.android.job.DailyJob;
import com.go.weather.gowidget.weatherwidget.news.NewsOverlay;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.utility.RuntimePermissions;

/**
 * The daily weather news: shows the news overlay once a day while the news is on and the app may
 * draw over other apps. With the news off the job cancels itself instead of coming back the next
 * day.
 */
public class NewsJob extends DailyJob {
    /**
     * AppJobCreator and NewsManager both match on this value, so all three must stay equal.
     */
    public static final String TAG = "weather_news_job";

    @NonNull
    @Override
    protected DailyJobResult onRunDailyJob(@NonNull Params params) {
        Context context = getContext();
        if (!NewsWidgetHelper.isNewsEnabled(context)) {
            // CANCEL ends the daily repetition. NewsManager.start must schedule the job again once
            // the news is switched back on.
            return DailyJobResult.CANCEL;
        }
        // Without the permission nothing is shown, but the run still reports SUCCESS, so the job
        // comes back the next day.
        if (RuntimePermissions.checkOverlayPermission(context)) {
            // Jobs run on a worker thread; windows are added on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> NewsOverlay.show(context));
        }
        // SUCCESS is returned before the posted show runs, so a failure inside NewsOverlay.show
        // does not affect scheduling.
        return DailyJobResult.SUCCESS;
    }
}
