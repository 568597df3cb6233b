/*
 * Keeps the NewsJob in line with NewsWidgetHelper.isNewsEnabled. init drops a leftover job at
 * startup, start schedules one when none is pending, and stop cancels the job and hides the
 * overlay. DailyJob takes the window as milliseconds after midnight.
 */
package com.go.weather.gowidget.weatherwidget.news;

import android.content.Context;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.go.weather.gowidget.weatherwidget.jobs.NewsJob;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the daily news job in step with the news switch. The job runs once a day between 07:00
 * and 09:00 and shows the news overlay. JobManager must have been created (the application does
 * so before calling init).
 */
public class NewsManager {
    /**
     * 7 h is 25200000 ms after midnight and 9 h is 32400000 ms; the job may run anywhere between
     * them.
     */
    private static final long WINDOW_START_MS = TimeUnit.HOURS.toMillis(7);
    private static final long WINDOW_END_MS = TimeUnit.HOURS.toMillis(9);

    /**
     * android-job keeps its jobs across restarts; one stored while the news was on is dropped
     * here once the news is off.
     */
    public static void init(Context context) {
        if (!NewsWidgetHelper.isNewsEnabled(context)) {
            JobManager.instance().cancelAllForTag(NewsJob.TAG);
        }
    }

    /**
     * Schedules the daily job while the news is on, unless one is already pending.
     */
    public static void start(Context context) {
        // Checking for a pending request first keeps repeated calls, for example on each app
        // start, from booking a second job under the same tag.
        if (NewsWidgetHelper.isNewsEnabled(context)
                && JobManager.instance().getAllJobRequestsForTag(NewsJob.TAG).isEmpty()) {
            DailyJob.schedule(new JobRequest.Builder(NewsJob.TAG), WINDOW_START_MS, WINDOW_END_MS);
        }
    }

    /**
     * Cancels the job and removes an overlay still shown.
     */
    static void stop(Context context) {
        // The switch is not checked here, so this is called once the news has been turned off.
        JobManager.instance().cancelAllForTag(NewsJob.TAG);
        // This removes a window, so stop must be called on the main thread like every other hide.
        NewsOverlay.hide();
    }
}
