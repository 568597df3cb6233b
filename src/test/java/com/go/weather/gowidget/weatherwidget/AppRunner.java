/*
 * Test helper that launches activities with Robolectric and advances the main looper in 50 ms
 * steps while also sleeping in real time, so work finishing on other threads can post back. follow
 * polls for newly started activities, first on the application and then on the current top
 * activity, and launches each one it finds.
 */
package com.go.weather.gowidget.weatherwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in Robolectric the way the system would: builds the activities it starts and lets
 * the main looper run while replies of the stand-in server arrive on Volley's threads.
 */
public class AppRunner {

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component whose class is an Activity; asSubclass throws
        // otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper for about millis of real and simulated time, building each activity
     * started meanwhile; returns the one on top.
     */
    public static Activity follow(Activity top, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(top).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                top = launch(next);
            }
        }
        return top;
    }

    /** Lets the main looper run for millis, in real time too. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives other threads time to deliver their results, while idleFor
            // alone would only move simulated time.
            Thread.sleep(50);
        }
    }
}
