/*
 * Base for Robolectric tests. Before each test it starts a fresh StandInServer and routes the
 * JVM's connections through it with useProxy, and after each test it stops it. Subclasses get the
 * running application in app, plus helpers to build an Address, find the newest MaterialDialog and
 * poll for a condition while the main looper runs.
 */
package com.go.weather.gowidget.weatherwidget;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in Robolectric with the stand-in server behind the JVM proxy, as the app's start
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, but startServer replaces it before each test, so it always refers to the current
     * test's server.
     */
    protected static StandInServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.useProxy();
        app = RuntimeEnvironment.getApplication();
    }

    /** Each test gets a fresh server, so no refusal or IP setting carries over. */
    @After
    public void stopServer() {
        server.stop();
    }

    /** A place with its coordinates, as the app stores it. */
    protected static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The last shown dialog of the app's own kind (a loading dialog may come up meanwhile). */
    protected static MaterialDialog latestMaterialDialog() {
        // Idling first runs queued main-thread work, so a dialog posted just before this call has
        // been shown and is counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the end returns the most recently shown MaterialDialog and skips other
        // kinds of dialog shown after it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MaterialDialog) {
                return (MaterialDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Lets the main looper run until done is true, failing after 10 s. */
    protected static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // The condition is checked before the deadline, so one that is already true passes
            // even when late; each miss waits 50 ms through AppRunner.run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRunner.run(50);
        }
    }
}
