/*
 * Turns an android-job tag into a new job instance for that run, one fresh object each time the
 * library asks.
 */
package com.go.weather.gowidget.weatherwidget.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetUpdateJob;

/**
 * Makes the app's android-job jobs from the tags they were scheduled under; an unknown tag gives
 * null, which android-job treats as a job of another creator.
 */
public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            // Each case must equal the tag the job was scheduled under, such as NewsJob.TAG in
            // NewsManager.start, or that job will never be created here.
            case NewsJob.TAG:
                return new NewsJob();
            case WidgetUpdateJob.TAG:
                return new WidgetUpdateJob();
            default:
                return null;
        }
    }
}
