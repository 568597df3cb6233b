/*
 * Tests the location icon's path from a GPS fix, through LocationService and
 * FetchAddressIntentService, to the home title and to the first pager page showing the current
 * address's weather. Each test starts the home screen and drains the services of the first run.
 * The test then plays the system's part: runStartedService builds whichever service the app
 * started last, and fixAt feeds the location manager a fix before handling the address service.
 * The cases name the place by the web geocoder, by Android's Geocoder shadowed with three lines,
 * by the IP location when no fix arrives, and from a cache when the maps request is refused.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.Manifest;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.HomeScreen;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.go.weather.gowidget.weatherwidget.HomeScreen.idle;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.page;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.text;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppTestBase {

    private LocationManager locationManager;
    /**
     * Kept across calls so that a second start reaches the same running instance, as on a device
     * where only one location service exists.
     */
    private ServiceController<LocationService> locationService;

    @Before
    public void grantLocation() {
        // Either is enough for LocationService; the location icon asks for fine.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private MainActivity startHome() throws Exception {
        MainActivity home = HomeScreen.start(app);
        // Emptying the started-service queue here means later getNextStartedService calls return
        // only what the test's own taps start.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services of the first run, the location service among them
        }
        return home;
    }

    /** Runs the service the app started, as the system would: one running location service. */
    private void runStartedService(Class<?> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The address service is handled synchronously once per intent. The location service is
        // created only on its first start and gets further onStartCommand calls with a higher
        // start id.
        if (type == FetchAddressIntentService.class) {
            Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().handleIntent();
        } else if (locationService == null) {
            locationService = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        } else {
            locationService.startCommand(0, 2);
        }
        // idle(0) runs the main-looper tasks that the start posted, without moving the clock.
        idle(0);
    }

    /** Android's Geocoder as a phone has it: three address lines, the street first. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Three lines in this order let the test check that the place is named from the last
            // two, which gives "Chiyoda City, Tokyo, Japan".
            android.location.Address found = new android.location.Address(Locale.getDefault());
            found.setAddressLine(0, "1-1 Marunouchi");
            found.setAddressLine(1, "Chiyoda City, Tokyo");
            found.setAddressLine(2, "Japan");
            return Collections.singletonList(found);
        }
    }

    /** Taps the location icon and lets the GPS report the fix; the place is then named. */
    private void locateAt(MainActivity home, double latitude, double longitude) {
        home.findViewById(R.id.ivLocation).performClick();
        fixAt(latitude, longitude);
    }

    private void fixAt(double latitude, double longitude) {
        runStartedService(LocationService.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix carries the current time, as a live reading would.
        fix.setTime(System.currentTimeMillis());
        // The simulated fix goes to the listener registered with the location manager. idle(0)
        // lets it run, and the address service it starts is then handled.
        shadowOf(locationManager).simulateLocation(fix);
        idle(0);
        runStartedService(FetchAddressIntentService.class);
    }

    private WeatherEntity currentWeather() {
        return ApplicationModules.getInstance().getWeatherData(app, "CURRENT_ADDRESS");
    }

    private double currentWeatherLatitude() {
        // NaN before any weather is saved keeps the awaited equality false, because NaN equals
        // nothing, so await keeps polling instead of failing on null.
        return currentWeather() == null ? Double.NaN : Double.parseDouble(currentWeather().getLatitude());
    }

    /** The first page is on screen and shows the temperature of the current address's weather. */
    private void assertFirstPageShowsCurrentWeather(MainActivity home) throws Exception {
        AppRunner.run(100);
        // Pager index 1 is the page these tests count as the first page.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // The weather holds Fahrenheit and the screen shows rounded Celsius, for example 68°F
        // shows as 20.
        long celsius = Math.round(WeatherFormatter.fahrenheitToCelsius(currentWeather().getCurrently().getTemperature()));
        assertEquals(celsius, Long.parseLong(text(page(home), R.id.tvTemperature)));
    }

    @Test
    public void locationIconShowsTheWeatherOfTheGpsFixOnTheFirstPage() throws Exception {
        MainActivity home = startHome();
        // Android's Geocoder finds nothing here, so the web geocoder names the place, by its
        // short form (region and country; the stand-in gives no region).
        locateAt(home, 35.68, 139.76);

        await(() -> "Japan".equals(title(home)));
        // Exact double equality holds because the latitude is parsed back from the text that the
        // same fix produced.
        await(() -> 35.68 == currentWeatherLatitude());
        assertFirstPageShowsCurrentWeather(home);
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void approximateLocationIsEnoughAndAndroidsGeocoderNamesTheFixByItsLastTwoLines() throws Exception {
        MainActivity home = startHome();
        // Only coarse location is left granted, showing that LocationService works with an
        // approximate location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // as on the return from the location settings
        home.startLocationService();
        fixAt(35.68, 139.76);

        await(() -> "Chiyoda City, Tokyo, Japan".equals(title(home)));
        await(() -> 35.68 == currentWeatherLatitude());
    }

    @Test
    public void withoutAFixTheIpLocationStandsInOnTheFirstPage() throws Exception {
        MainActivity home = startHome();
        server.setIpLocation("Lima", "Peru", "PE", -12.05, -77.04);
        try {
            home.findViewById(R.id.ivLocation).performClick();
            runStartedService(LocationService.class);
            // The clock moves 31 seconds on with no fix simulated, so the wait for a fix ends and
            // the IP location from the test server is used instead.
            idle(31000);

            // A title taken from the IP location joins city and country with a comma and no space.
            await(() -> "Lima,Peru".equals(title(home)));
            await(() -> -12.05 == currentWeatherLatitude());
            assertFirstPageShowsCurrentWeather(home);
        } finally {
            // Sets the server back to the location the other tests expect, even if an assertion
            // above failed.
            server.setIpLocation("Paris", "France", "FR", 48.8566, 2.3522);
        }
    }

    @Test
    public void aNamedPlaceIsNamedAgainFromTheCacheAndANamelessFixFallsBackToTheIpLocation() throws Exception {
        MainActivity home = startHome();
        locateAt(home, 35.68, 139.76);
        await(() -> "Japan".equals(title(home)));
        // With the maps path refused, the second locate at the same point can only be named from
        // what the first locate left cached.
        server.refuse("/maps", true);
        try {
            locateAt(home, 35.68, 139.76);
            AppRunner.run(300);
            // The detecting dialog must close even though no new name came from the web.
            assertFalse("the detecting dialog closed", ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Japan", title(home));

            // A new point has no cached name and no web answer, so the title falls back to the
            // server's IP location.
            locateAt(home, -33.87, 151.21);
            await(() -> "Paris,France".equals(title(home)));
        } finally {
            server.refuse("/maps", false);
        }
    }
}
