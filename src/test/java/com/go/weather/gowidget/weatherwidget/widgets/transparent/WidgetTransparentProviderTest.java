/*
 * Robolectric tests of the transparent weather widgets of every size, placed through HomeScreen.
 * They check what the widgets draw for the saved places, how next, previous, refresh and taps
 * behave, which layout is picked on resize, and the rows of the list services. Each test first
 * runs startWithTwoPlaces, which completes the first run, adds Rome as a second place, clears
 * queued work and creates the HomeScreen. The QueuedWork shadow holds the WidgetService work the
 * app enqueues, and that work only runs when a test calls runQueuedWork, so a test can see a
 * widget both before and after a refresh.
 */
package com.go.weather.gowidget.weatherwidget.widgets.transparent;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.SettingActivity;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.Preference;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.service.WidgetService;
import com.go.weather.gowidget.weatherwidget.widgets.HomeScreen;
import com.go.weather.gowidget.weatherwidget.widgets.hourly.WidgetHourlyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both shadows apply to every test here: QueuedWork records enqueued service work, and
 * PartialUpdates applies partial widget updates onto the views already drawn.
 */
@Config(shadows = {WidgetTransparentProviderTest.QueuedWork.class, HomeScreen.PartialUpdates.class})
public class WidgetTransparentProviderTest extends AppTestBase {

    // The eight sizes the first test places in turn.
    private static final List<Class<? extends AppWidgetProvider>> PROVIDERS = Arrays.asList(
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class);

    /** Keeps the work the app queues for WidgetService; Robolectric's JobScheduler drops it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by all tests. startWithTwoPlaces clears it, and runQueuedWork removes
         * each intent it runs.
         */
        static final List<Intent> intents = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Only jobs for WidgetService are recorded. Every job still goes on to the superclass,
            // whose result is returned.
            if (job.getService().getClassName().equals(WidgetService.class.getName())) {
                intents.add(work.getIntent());
            }
            return super.enqueue(job, work);
        }
    }

    private HomeScreen home;
    private String here;
    private List<RemoteViewsService.RemoteViewsFactory> factories;

    /** First run as a person does it (Done on the settings screen), then a second saved place. */
    private void startWithTwoPlaces() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = AppRunner.launch(launch);
        first.findViewById(R.id.tvDone).performClick();
        AppRunner.follow(first, 500);
        await(() -> weather("CURRENT_ADDRESS") != null);
        // The formatted name of the current place, which the widgets are expected to show as their
        // first place.
        here = ApplicationModules.getCurrentAddress(app).getFormatted_address();
        Address rome = new Address();
        rome.setFormatted_address("Rome, Italy");
        // A second place gives next and previous two entries to cycle through.
        rome.setGeometry(new Geometry(new Location(41.9, 12.5)));
        ApplicationModules.addAddress(app, rome);
        // Cleared after setup, so a test counts only the work its own widget actions queue.
        QueuedWork.intents.clear();
        home = new HomeScreen(app);
    }

    private WeatherEntity weather(String addressId) {
        return ApplicationModules.getInstance().getWeatherData(app, addressId);
    }

    /**
     * Runs the queued WidgetService work as the system would: on a worker thread, while the main
     * looper turns for the callbacks the work waits for.
     */
    private void runQueuedWork() throws Exception {
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // onHandleWork is not public, so it is looked up and opened by reflection.
        Method onHandleWork = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Iterates over a copy so intents can be removed from the shared list inside the loop.
        // Work queued while this loop runs is left for a later call.
        for (Intent work : new ArrayList<>(QueuedWork.intents)) {
            QueuedWork.intents.remove(work);
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, work);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            // Runs one work item at a time: the next starts only once this worker has ended.
            await(() -> !worker.isAlive());
        }
        AppRunner.run(100);
    }

    @Test
    public void eachSizeDrawsTheSavedPlacesWeather() throws Exception {
        startWithTwoPlaces();
        WeatherEntity paris = weather("CURRENT_ADDRESS");
        for (Class<? extends AppWidgetProvider> provider : PROVIDERS) {
            int id = home.place(provider);
            String size = provider.getSimpleName();
            assertEquals(size, here, home.text(id, R.id.tv_address_name));
            // The widget's temperature must equal (t − 32) / 1.8 within 1, so a stored 68 expects
            // about 20.
            assertEquals(size, (paris.getCurrently().getTemperature() - 32) / 1.8, Double.parseDouble(home.text(id, R.id.tv_temp)), 1);
            // Two-digit hours and minutes, such as 09:05.
            assertTrue(size, home.text(id, R.id.tv_widget_hour).matches("\\d\\d:\\d\\d"));
            assertFalse(size, home.text(id, R.id.tv_summary).equals("--"));
            // Only sizes whose layout has a humidity view check it. A humidity of 0.634 is
            // expected as 63%.
            if (home.view(id, R.id.tv_humidity) != null) {
                assertEquals(size, Math.round(paris.getCurrently().getHumidity() * 100) + "%", home.text(id, R.id.tv_humidity));
            }
        }

        // The clock tick redraws the widgets.
        int ticked = home.place(WidgetTransparentProvider_4x1.class);
        ((TextView) home.view(ticked, R.id.tv_widget_hour)).setText("");
        // The hour text was blanked just before, so it can only return through a redraw caused by
        // the tick broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        await(() -> home.text(ticked, R.id.tv_widget_hour).matches("\\d\\d:\\d\\d"));

        Preference.removeAddressInDB(app, here);
        Preference.removeAddressInDB(app, "Rome, Italy");
        // With both places removed, a newly placed widget must show the location-not-found text.
        int empty = home.place(WidgetTransparentProvider_4x1.class);
        assertEquals(app.getString(R.string.lbl_location_not_found), home.text(empty, R.id.tv_location_not_found));
    }

    @Test
    public void nextPreviousAndRefreshChangeWhatTheWidgetShows() throws Exception {
        startWithTwoPlaces();
        // A launcher draws a full update from its RemoteViews alone.
        home.widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Each full update now inflates fresh views from its RemoteViews, so nothing carries over
        // from views drawn before.
        int id = home.place(WidgetTransparentProvider_4x2.class);
        assertEquals(here, home.text(id, R.id.tv_address_name));

        home.tap(id, R.id.iv_next_widget);
        assertEquals("Rome, Italy", home.text(id, R.id.tv_address_name));
        // Before any refresh, the second place's temperature shows as --.
        assertEquals("--", home.text(id, R.id.tv_temp));
        home.tap(id, R.id.iv_refresh_widget);
        assertEquals(View.VISIBLE, home.view(id, R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals("the spinner alone changes", "Rome, Italy", home.text(id, R.id.tv_address_name));

        // Running the queued refresh work must fill in Rome's temperature and show the refresh
        // icon again.
        runQueuedWork();
        assertEquals((weather("Rome, Italy").getCurrently().getTemperature() - 32) / 1.8,
                Double.parseDouble(home.text(id, R.id.tv_temp)), 1);
        assertEquals(View.VISIBLE, home.view(id, R.id.iv_refresh_widget).getVisibility());

        home.tap(id, R.id.iv_previous_widget);
        assertEquals(here, home.text(id, R.id.tv_address_name));
        home.tap(id, R.id.iv_previous_widget);
        // With two places, previous from the first place goes to the last: index 0 to index 1.
        assertEquals("wraps round to the last place", "Rome, Italy", home.text(id, R.id.tv_address_name));
    }

    @Test
    public void theDateAndTheBodyOpenTheAppOnTheWidgetsPlace() throws Exception {
        startWithTwoPlaces();
        int id = home.place(WidgetTransparentProvider_4x1.class);
        // The widget is moved to Rome first, so the intents its taps start must carry Rome.
        home.tap(id, R.id.iv_next_widget);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the taps below start counts
        }

        home.tap(id, R.id.tv_widget_date);
        // A tap on the date starts the settings screen with the widget's current place in
        // KEY_LOCATION_WIDGET.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Rome, Italy", settings.getStringExtra("KEY_LOCATION_WIDGET"));

        home.tap(id, R.id.rl_widget);
        // The intent from the body tap is launched and followed, and the main screen's title must
        // come to show the widget's place.
        Activity main = AppRunner.follow(AppRunner.launch(shadowOf(app).getNextStartedActivity()), 500);
        TextView title = main.findViewById(R.id.tvTitle);
        await(() -> title.getText().toString().equals("Rome, Italy"));
    }

    @Test
    public void resizingPicksTheLayoutThatFitsAndStaleWeatherRefreshesItself() throws Exception {
        startWithTwoPlaces();
        int id = home.place(WidgetTransparentProvider_4x1.class);
        // The temperature text size in the layout drawn at the default height, kept for comparison
        // after the resize.
        float small = ((TextView) home.view(id, R.id.tv_temp)).getTextSize();
        // The weather stored during setup is fresh, so placing the widget must queue no refresh.
        assertTrue("fresh weather is kept", QueuedWork.intents.isEmpty());

        WeatherEntity old = weather("CURRENT_ADDRESS");
        // Marks the weather as 31 minutes old, past the 30 minutes the last assertion measures
        // against.
        old.setUpdatedTime(System.currentTimeMillis() - 31 * 60 * 1000L);
        ApplicationModules.getInstance().saveWeatherData(app, "CURRENT_ADDRESS", old);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130);
        // A maximum height of 130 must bring a taller layout with larger temperature text, and the
        // stale weather must get refresh work queued.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        AppRunner.run(100);

        assertTrue(((TextView) home.view(id, R.id.tv_temp)).getTextSize() > small);
        assertEquals(here, home.text(id, R.id.tv_address_name));
        runQueuedWork();
        // The old time is now minus 31 minutes, so a refreshed time must be later than now minus 1
        // minute.
        assertTrue(weather("CURRENT_ADDRESS").getUpdatedTime() > old.getUpdatedTime() + 30 * 60 * 1000L);
    }

    @Test
    public void listServicesGiveRowsAndTurnTheirPages() throws Exception {
        startWithTwoPlaces();
        int id = home.place(WidgetTransparentProvider_5x4.class);
        // The binding intent carries the widget id, as a bind from the home screen would.
        Intent binding = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory hourly = Robolectric.buildService(WidgetHourlyService.class)
                .create().get().onGetViewFactory(binding);
        RemoteViewsService.RemoteViewsFactory daily = Robolectric.buildService(WidgetTransparentDailyService.class)
                .create().get().onGetViewFactory(binding);
        factories = Arrays.asList(hourly, daily);
        // Both factories are created before any row is read.
        hourly.onCreate();
        daily.onCreate();
        List<String> hours = rows(hourly, R.id.tv_hour_item_widget_hourly);
        List<String> days = rows(daily, R.id.tv_day_item_widget_hourly);
        // Five hourly rows per page, none showing the -- placeholder.
        assertEquals(5, hours.size());
        assertFalse(hours.contains("--"));
        assertFalse(days.contains("--"));

        // Turning the hourly list must drop its first hour and leave the daily rows unchanged.
        tapRow(id, R.id.widget_hourly_list);
        assertFalse(rows(hourly, R.id.tv_hour_item_widget_hourly).contains(hours.get(0)));
        assertEquals("the daily list stays", days, rows(daily, R.id.tv_day_item_widget_hourly));
        tapRow(id, R.id.widget_daily_list);
        assertFalse(days.get(0).equals(rows(daily, R.id.tv_day_item_widget_hourly).get(0)));
        // A second turn of the daily list returns it to its first page, so the daily list has two
        // pages.
        tapRow(id, R.id.widget_daily_list);
        assertEquals("back to the first page", days, rows(daily, R.id.tv_day_item_widget_hourly));
    }

    /**
     * A tap on a list row: the home screen sends the list's template (its tag) filled in with the
     * row's intent (nothing the provider reads), then reloads the lists as their data changed.
     */
    private void tapRow(int widgetId, int listId) throws Exception {
        ((PendingIntent) home.view(widgetId, listId).getTag()).send(app, 0, new Intent());
        AppRunner.run(100);
        for (RemoteViewsService.RemoteViewsFactory factory : factories) {
            factory.onDataSetChanged();
        }
    }

    private static List<String> rows(RemoteViewsService.RemoteViewsFactory factory, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply with a null parent inflates the row on its own so its text can be read.
            View row = factory.getViewAt(i).apply(RuntimeEnvironment.getApplication(), null);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
