/*
 * Plays the job scheduler's part for the ongoing notification in the notification tests: a test
 * clears the enqueuers, the app enqueues, and run then checks that the job is pending and drains
 * it.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.go.weather.gowidget.weatherwidget.AppRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the ongoing notification's job that the app enqueued, as the system would: its work on a
 * worker thread while the main looper runs; the finished job leaves the scheduler.
 */
public class OngoingNotificationJob {
    /**
     * Must match the id the app enqueues the job under, or run fails on the pending-job check.
     */
    private static final int JOB_ID = 121;

    /**
     * JobIntentService keeps each service's enqueuer, holding the job scheduler of the
     * application it first met, in a static map, while each test has an application of its own:
     * call this before the app enqueues the job.
     */
    public static void forgetEarlierTests() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it is read through reflection with null as its
        // owner. Clearing the map makes the next enqueue build a fresh enqueuer for this test's
        // application.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    public static void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("the app enqueued the job", scheduler.getPendingJob(JOB_ID));
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class).create().get();
        // A bare Intent is given to onHandleWork, as the work is started directly rather than
        // dequeued.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        // A ten-second wall-clock limit turns a job that never ends into a failed assertion
        // instead of a stuck test. Each pass runs the main looper for 50 ms so that whatever the
        // worker posts there can proceed.
        long end = System.currentTimeMillis() + 10000;
        while (worker.isAlive()) {
            assertTrue("the job never ended", System.currentTimeMillis() < end);
            AppRunner.run(50);
        }
        // Cancelling removes the pending job, so the next run's check only passes if the app
        // enqueued the job again.
        scheduler.cancel(JOB_ID);
    }
}
