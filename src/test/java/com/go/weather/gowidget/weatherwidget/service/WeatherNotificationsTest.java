/*
 * Tests both notifications. The ongoing one is drawn from a RemoteViews layout and posted by a
 * job, and the daily one is posted by AlarmService for its alarm hour. LocalClock pins the local
 * time so that the clock text and the early-in-the-hour rule can be checked, and it is restored
 * after each test. The job enqueuer map is cleared before each test so the job reaches this test's
 * scheduler. Notifications are read back by id from the shadow NotificationManager: 1122 for the
 * ongoing one, 1100 for the daily one.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.FirstRunSettings;
import com.go.weather.gowidget.weatherwidget.LocalClock;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.Preference;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.receiver.AlarmOngoingNotification;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherNotificationsTest extends AppTestBase {

    @Before
    public void forgetEarlierTests() throws Exception {
        OngoingNotificationJob.forgetEarlierTests();
    }

    @After
    public void restoreClock() {
        LocalClock.restore();
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The ongoing notification as the status bar draws it. */
    private View ongoing() {
        Notification notification = posted(1122);
        // Applying the content view inflates it as the status bar would, so its texts can be read
        // and its buttons clicked.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String celsius(WeatherEntity weather, Context context) {
        // The text has the form "20°C (S)": rounded Celsius from the stored Fahrenheit, then the
        // summary text S in brackets.
        return Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature())) + "\u00B0C ("
                + WeatherFormatter.getSummaryText(weather.getCurrently().getSummary(), context) + ")";
    }

    /** The daily alarm for the given hour goes off. */
    private void fireDaily(int hour) throws Exception {
        Intent intent = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        // onHandleIntent is called directly on the test thread. The looper run afterwards delivers
        // whatever the alarm work posted to the main looper.
        Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
        AppRunner.run(100);
    }

    @Test
    public void ongoingNotificationShowsTheWeatherItsRefreshRedrawsItAndTurningOffRemovesIt() throws Exception {
        LocalClock.set(8, 0);
        MainActivity main = FirstRunSettings.run(R.id.tg_notifi_second_settings);
        await(() -> FirstRunSettings.firstPlaceWeather() != null);
        OngoingNotificationJob.run();
        View shown = ongoing();
        assertEquals(FirstRunSettings.firstPlace().getFormatted_address(), text(shown, R.id.tv_address_name));
        assertEquals(celsius(FirstRunSettings.firstPlaceWeather(), app), text(shown, R.id.tv_temperature));
        // Only the first digit of the minutes is checked, so the assertion still holds if the
        // minute changes during the test.
        assertTrue(text(shown, R.id.tv_time_system).startsWith("08:0"));

        LocalClock.set(9, 30);
        // Clicking the refresh button in the inflated view fires its pending intent. The following
        // run asserts that the job was enqueued again and draws it at 09:30.
        shown.findViewById(R.id.iv_refresh_notification).performClick();
        AppRunner.run(100);
        OngoingNotificationJob.run();
        assertTrue("redrawn", text(ongoing(), R.id.tv_time_system).startsWith("09:3"));

        // Turning the ongoing notification off in the drawer removes it.
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        AppRunner.run(50);
        assertNull(ongoing());
    }

    @Test
    public void dailyAlarmAtNoonPostsTheDaysWeather() throws Exception {
        LocalClock.set(12, 2);
        Activity settings = FirstRunSettings.open();
        MainActivity main = FirstRunSettings.done(settings, R.id.tgNotifi_settings);
        await(() -> FirstRunSettings.firstPlaceWeather() != null);
        ShadowAlarmManager.ScheduledAlarm noon = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each daily alarm's intent carries its hour, and the one for 12 is picked out.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1) == 12) {
                noon = alarm;
            }
        }
        assertNotNull(noon);
        assertEquals(AlarmManager.INTERVAL_DAY, noon.interval);

        // Sending the operation starts AlarmService as the alarm would; the started intent is then
        // handled by hand.
        noon.operation.send();
        Intent fired = FirstRunSettings.startedService(AlarmService.class);
        AlarmService service = Robolectric.buildIntentService(AlarmService.class, fired).create().get();
        service.onHandleIntent(fired);
        await(() -> posted(1100) != null);
        Notification daily = posted(1100);
        assertEquals(FirstRunSettings.firstPlace().getFormatted_address(), shadowOf(daily).getContentTitle().toString());
        assertEquals(celsius(FirstRunSettings.firstPlaceWeather(), app), shadowOf(daily).getContentText().toString());

        main.findViewById(R.id.tg_alarm).performClick();
        AppRunner.run(50);
        assertNull("turned off in the drawer", posted(1100));
    }

    @Test
    public void dailyNotificationComesOnlyEarlyInItsHourAndOnceADay() throws Exception {
        ApplicationModules.addAddress(app, place("Lima, Peru", -12.05, -77.04));
        LocalClock.set(12, 2);
        // At 12:02 the noon alarm is early in its hour, so it posts.
        fireDaily(12);
        await(() -> posted(1100) != null);
        assertEquals("the first place", "Lima, Peru", shadowOf(posted(1100)).getContentTitle().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled so the next checks can tell whether anything new is posted.
        notifications.cancel(1100);

        // Its weather is cached now, so each post would come at once.
        fireDaily(12);
        // A second noon alarm on the same day posts nothing, even though its weather is cached and
        // would be ready at once.
        assertNull("once", posted(1100));
        LocalClock.set(18, 30);
        fireDaily(18);
        // At 18:30 the 18 o'clock alarm is too far into its hour, so nothing is posted.
        assertNull("too late in the hour", posted(1100));
        LocalClock.set(18, 2);
        fireDaily(6);
        // At 18:02 an alarm for hour 6 does not match the current hour, so nothing is posted.
        assertNull("another hour", posted(1100));
    }

    /** The ongoing notification's redraw alarm goes off. */
    private void fireRedraw() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmOngoingNotification.class.getName())) {
                // The redraw alarm must repeat every 30 minutes.
                assertEquals("every half hour", AlarmManager.INTERVAL_HOUR / 2, alarm.interval);
                alarm.operation.send();
                AppRunner.run(50);
            }
        }
    }

    @Test
    public void ongoingNotificationRecoversOnItsAlarmInTheChosenUnitAndGoesWithItsPlace() throws Exception {
        ApplicationModules.addAddress(app, place("Lima, Peru", -12.05, -77.04));
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // With the forecast refused, the first draw has no weather: it shows the place but "--"
        // for the temperature.
        server.refuse("/forecast", true);
        NotificationScheduler.showOngoingNotification(app);
        OngoingNotificationJob.run();
        assertEquals("Lima, Peru", text(ongoing(), R.id.tv_address_name));
        assertEquals("--", text(ongoing(), R.id.tv_temperature));

        server.refuse("/forecast", false);
        fireRedraw();
        OngoingNotificationJob.run();
        String temperature = text(ongoing(), R.id.tv_temperature);
        // Fahrenheit was chosen, so the text is a whole number with °F and a summary in brackets,
        // for example "-3°F (S)".
        assertTrue(temperature, temperature.matches("-?\\d+\u00B0F \\(.+\\)"));

        // Removing the only saved place leaves nothing to show, so the next redraw removes the
        // notification.
        Preference.removeAddressInDB(app, "Lima, Peru");
        fireRedraw();
        OngoingNotificationJob.run();
        assertNull(ongoing());
    }
}
