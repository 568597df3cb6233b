/*
 * Drives the home screen's forecast links and dialogs end to end for two places: the current place
 * from the IP location, and Tokyo, saved before start. Each test swipes to a page, waits until
 * that page's place has weather, opens the daily or hourly screen into the activity's fragment
 * container or opens a detail dialog, checks the shown text against the stored WeatherEntity, then
 * presses Up. Values are compared after the same Fahrenheit to Celsius rounding the screens use.
 * The stub server's request count shows whether a day's hours came from the network or from the
 * cache, and it can be set to refuse requests.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.HomeScreen;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.go.weather.gowidget.weatherwidget.HomeScreen.idle;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.page;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.swipeTo;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.text;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForecastDetailsTest extends AppTestBase {

    private MainActivity home;

    /** The home screen with the place of the IP location and Tokyo, saved in an earlier run. */
    private void startWithTwoPlaces() throws Exception {
        Address tokyo = new Address();
        tokyo.setFormatted_address("Tokyo, Japan");
        tokyo.setGeometry(new Geometry(new Location(35.68, 139.69)));
        ApplicationModules.addAddress(app, tokyo);
        // Tokyo is added before the activity starts, so the pager builds both pages at launch.
        home = HomeScreen.start(app);
    }

    private WeatherEntity weatherOf(String place) {
        Address address = ApplicationModules.getAddressByName(app, place);
        // Weather is cached by address id, so the page title is turned into an address first and
        // then into its id.
        return ApplicationModules.getInstance().getWeatherData(app, ApplicationModules.getAddressId(address));
    }

    /** Swipes to the page, waits until it shows its place's weather and returns that weather. */
    private WeatherEntity showPage(int page) throws Exception {
        swipeTo(home, page);
        // Both checks are needed: the cached weather can be present before the page has bound it
        // to its views.
        await(() -> weatherOf(title(home)) != null && !text(page(home), R.id.tvTemperature).isEmpty());
        return weatherOf(title(home));
    }

    private View open(View link) {
        link.performClick();
        // The 100 ms idle lets the fragment transaction commit before the container is read.
        idle(100);
        return home.findViewById(R.id.fragment_container);
    }

    private void pressUp(View screen, int toolbarId) {
        Toolbar toolbar = screen.findViewById(toolbarId);
        // The toolbar's navigation icon is its only ImageButton child, so clicking every
        // ImageButton presses Up.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle(100);
    }

    private static String celsius(double fahrenheit) {
        // Rounds to whole degrees and appends the degree sign, as the lists show it. For example,
        // 50°F converts to 10.0 and becomes "10°".
        return Math.round(WeatherFormatter.fahrenheitToCelsius(fahrenheit)) + "\u00B0";
    }

    private static View row(View screen, int listId, int position) {
        // getChildAt counts laid-out rows, so only rows near the top (0 and 1 here) are safe to
        // read.
        return ((ListView) screen.findViewById(listId)).getChildAt(position);
    }

    private static View latestDialog() {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails right away if the click did not leave a dialog open.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void dailyAndHourlyListsOpenFromTheLinksForTwoPlacesAndUpGoesBack() throws Exception {
        startWithTwoPlaces();
        for (int page = 1; page <= 2; page++) {
            WeatherEntity weather = showPage(page);
            String place = title(home);

            View daily = open(page(home).findViewById(R.id.llMoreDay));
            assertEquals(place, text(daily, R.id.tv_address_name));
            // Eight daily rows and, further down, 48 hourly rows are the counts the stub forecast
            // yields.
            assertEquals(8, ((ListView) daily.findViewById(R.id.lvDay)).getCount());
            DataDay today = weather.getDaily().getData().get(0);
            assertEquals(celsius(today.getTemperatureMax()) + " / " + celsius(today.getTemperatureMin()),
                    text(row(daily, R.id.lvDay, 0), R.id.tv_list_temperature));
            pressUp(daily, R.id.toolbar_daily);
            // Up pops the fragment, so the back stack is empty and the pager is still on the same
            // place.
            assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(place, title(home));

            View hourly = open(page(home).findViewById(R.id.llMoreHour));
            assertEquals(place, text(hourly, R.id.tv_address_name));
            assertEquals(48, ((ListView) hourly.findViewById(R.id.lvHour)).getCount());
            // Row 1 is compared with hourly entry 1, so list rows map one to one onto the stored
            // hours.
            DataHour hour = weather.getHourly().getData().get(1);
            assertEquals(celsius(hour.getTemperature()), text(row(hourly, R.id.lvHour, 1), R.id.tv_list_temperature));
            pressUp(hourly, R.id.toolbar_hourly);
            assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(place, title(home));
        }
    }

    @Test
    public void aDayOfTheHomeListShowsItsHoursFetchedOnceThenFromTheCache() throws Exception {
        startWithTwoPlaces();
        for (int page = 1; page <= 2; page++) {
            showPage(page);
            String place = title(home);
            // The count is taken after the page has loaded, so only requests made by the day
            // screen are counted.
            int requests = server.requestCount("/forecast");
            for (int visit = 0; visit < 2; visit++) {
                RecyclerView days = page(home).findViewById(R.id.rvDay);
                // The third day in the home list opens the hourly screen for that day only.
                View screen = open(days.getChildAt(2).findViewById(R.id.tv_day_of_week));
                // The first visit waits for the network and the second for the cache. Either way
                // the list fills later than the click.
                await(() -> ((ListView) screen.findViewById(R.id.lvHour)).getCount() > 0);
                idle(100);
                assertEquals(place, text(screen, R.id.tv_address_name));
                String date = text(row(screen, R.id.lvHour, 0), R.id.tv_list_date);
                // The screen's heading is the hourly title followed by the date of its first row.
                assertEquals(app.getString(R.string.title_hourly_weather) + " " + date, text(screen, R.id.tv_hourly_time));
                pressUp(screen, R.id.toolbar_hourly);
            }
            // Two visits to the same day must add exactly one forecast request. The second visit
            // is served from the cache.
            assertEquals("one request, then the cache", requests + 1, server.requestCount("/forecast"));
        }
    }

    @Test
    public void detailDialogsShowTheConditionsOfEachPlaceAndOfAListRow() throws Exception {
        startWithTwoPlaces();
        for (int page = 1; page <= 2; page++) {
            WeatherEntity weather = showPage(page);
            Currently now = weather.getCurrently();
            // This local shadows the activity field, so the activity is reached through this.home.
            View home = page(this.home);

            home.findViewById(R.id.tv_detail_currently).performClick();
            View currently = latestDialog();
            assertEquals(Math.round(WeatherFormatter.fahrenheitToCelsius(now.getTemperature())),
                    Long.parseLong(text(currently, R.id.tvTemperature)));
            assertEquals(text(home, R.id.tvWind), text(currently, R.id.tvWind));
            assertEquals(text(home, R.id.tv_rain_probability), text(currently, R.id.tv_rain_probability));
            currently.findViewById(R.id.iv_close_dialog).performClick();

            home.findViewById(R.id.tv_detail_weather_detail).performClick();
            View details = latestDialog();
            // Each detail value must read the same in the dialog as on the page.
            for (int id : new int[]{R.id.tvHumidity, R.id.tvPressure, R.id.tvSunrise, R.id.tvDewPoint, R.id.tv_uv_index}) {
                assertEquals(text(home, id), text(details, id));
            }
            details.findViewById(R.id.iv_close_dialog).performClick();

            View hourly = open(home.findViewById(R.id.llMoreHour));
            row(hourly, R.id.lvHour, 1).performClick();
            View hour = latestDialog();
            // The list row carries a degree sign and the dialog does not, so the sign is stripped
            // before comparing.
            assertEquals(text(row(hourly, R.id.lvHour, 1), R.id.tv_list_temperature).replace("\u00B0", ""),
                    text(hour, R.id.tvTemperature));
            hour.findViewById(R.id.iv_close_dialog).performClick();
            pressUp(hourly, R.id.toolbar_hourly);

            View daily = open(home.findViewById(R.id.llMoreDay));
            row(daily, R.id.lvDay, 0).performClick();
            View day = latestDialog();
            DataDay today = weather.getDaily().getData().get(0);
            // The day dialog shows bare numbers, so the degree sign is added back to match
            // celsius().
            assertEquals(celsius(today.getTemperatureMax()), text(day, R.id.tvMaxTemperature) + "\u00B0");
            assertEquals(celsius(today.getTemperatureMin()), text(day, R.id.tvMinTemperature) + "\u00B0");
            day.findViewById(R.id.iv_close_dialog).performClick();
            pressUp(daily, R.id.toolbar_daily);
        }
    }

    @Test
    public void aDaysHoursRefusedOrOfflineShowNoRowsAndAreNotCached() throws Exception {
        startWithTwoPlaces();
        WeatherEntity weather = showPage(1);
        // The day's timestamp is the cache key the hourly data would be stored under.
        long day = weather.getDaily().getData().get(2).getTime();
        // The finally block turns refusal off again, so a failing assert cannot leave the server
        // refusing for the rest of the test.
        server.refuse("/forecast", true);
        try {
            RecyclerView days = page(home).findViewById(R.id.rvDay);
            View screen = open(days.getChildAt(2).findViewById(R.id.tv_day_of_week));
            // The progress bar is hidden when the request ends, even when it fails, so it marks
            // the moment the failure has been handled.
            await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(0, ((ListView) screen.findViewById(R.id.lvHour)).getCount());
            // Page 1 is the current place, so its hours are looked up under "CURRENT_ADDRESS". A
            // refused request must cache nothing.
            assertNull(ApplicationModules.getInstance().getHourlyWeatherData(app, day, "CURRENT_ADDRESS"));
            pressUp(screen, R.id.toolbar_hourly);
        } finally {
            server.refuse("/forecast", false);
        }

        int requests = server.requestCount("/forecast");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecyclerView days = page(home).findViewById(R.id.rvDay);
        View screen = open(days.getChildAt(2).findViewById(R.id.tv_day_of_week));
        // Offline, the screen shows a toast, keeps the progress bar hidden and sends no request.
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(requests, server.requestCount("/forecast"));
    }
}
