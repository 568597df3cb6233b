/*
 * Test helper for the home screen. start launches the app, presses Done on the first-run screen,
 * launches the activity that screen started and waits for the title to read Paris,France. The
 * other methods read the title, move the pager, find the visible WeatherHomeFragment's view and
 * search a view tree for shown text.
 */
package com.go.weather.gowidget.weatherwidget;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.fragments.WeatherHomeFragment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Brings the app to its home screen from the launcher, as a first run does, and reads what that
 * screen shows.
 */
public class HomeScreen {

    /**
     * Launches the app, presses Done on the first-run screen and waits until the home screen
     * shows the place of the stand-in's IP location.
     */
    public static MainActivity start(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity settings = AppRunner.launch(launch);
        settings.findViewById(R.id.tvDone).performClick();
        // This launches the next started activity directly, so that activity must be MainActivity
        // or the cast fails.
        MainActivity home = (MainActivity) AppRunner.launch(shadowOf(settings).getNextStartedActivity());
        // The title is the sign that the IP location reply has been handled; await fails after 10
        // s.
        AppTestBase.await(() -> "Paris,France".equals(title(home)));
        // The title ignores a tap within 600 ms of the last one, and the clock starts near zero.
        idle(1000);
        return home;
    }

    /** Lets the main looper run for millis of simulated time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String title(Activity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Swipes to a page and waits for the pager to settle on it. */
    public static void swipeTo(MainActivity home, int page) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(page);
        // The 500 ms of simulated time lets the pager's scroll and page change finish before the
        // page is read.
        idle(500);
    }

    /** The page the pager is on: the pager's adapter marks its fragment as the one in view. */
    public static View page(MainActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherHomeFragment && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown text view with exactly this text, or null. */
    public static View findText(View view, String text) {
        // Only an exact match on a shown view counts, so hidden views with the same text are
        // skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order and returns the first match it finds.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
