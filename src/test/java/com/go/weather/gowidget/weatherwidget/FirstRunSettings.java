/*
 * Test helper that walks through the first run. open launches the launcher activity, and done
 * clicks each given toggle id and then Done, follows to MainActivity and polls until
 * ApplicationModules holds a saved place. firstPlace and firstPlaceWeather read the first saved
 * place and its cached weather, and startedService searches the services the application asked to
 * start.
 */
package com.go.weather.gowidget.weatherwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's first run as a person takes it: the launcher opens the first-run settings, the given
 * toggles are turned, Done opens the home screen, which finds the place by IP location (the
 * stand-in server) and loads its weather.
 */
public class FirstRunSettings {

    /** Opens the first-run settings from the launcher. */
    public static Activity open() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return AppRunner.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the settings, turns the toggles, presses Done and waits for the home screen's place. */
    public static MainActivity run(int... toggleIds) throws Exception {
        return done(open(), toggleIds);
    }

    public static MainActivity done(Activity settings, int... toggleIds) throws Exception {
        for (int id : toggleIds) {
            // Each toggle is clicked once, in the given order, with 50 ms of looper time between
            // clicks so each click's work runs before the next.
            settings.findViewById(id).performClick();
            AppRunner.run(50);
        }
        settings.findViewById(R.id.tvDone).performClick();
        // follow runs for only 100 ms, so MainActivity must be started within that time or the
        // cast fails.
        MainActivity main = (MainActivity) AppRunner.follow(settings, 100);
        // Past the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        long end = System.currentTimeMillis() + 10000;
        // The place is saved only after the IP lookup answers, so this polls for up to 10 s of
        // real time.
        while (firstPlace() == null) {
            assertTrue("the home screen found no place", System.currentTimeMillis() < end);
            AppRunner.run(50);
        }
        return main;
    }

    /** The first saved place, or null. */
    public static Address firstPlace() {
        java.util.List<Address> places = ApplicationModules.getAddressList(RuntimeEnvironment.getApplication());
        return places.isEmpty() ? null : places.get(0);
    }

    /** The weather cached for the first place, or null. */
    public static WeatherEntity firstPlaceWeather() {
        Address place = firstPlace();
        return place == null ? null : ApplicationModules.getInstance().getWeatherData(
                RuntimeEnvironment.getApplication(), ApplicationModules.getAddressId(place));
    }

    /** The last start of the given service the app asked for, or null. */
    public static Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                // There is no break, so later matches overwrite earlier ones and the last started
                // intent is returned.
                found = intent;
            }
        }
        return found;
    }
}
