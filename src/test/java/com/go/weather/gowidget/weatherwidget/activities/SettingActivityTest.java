/*
 * Tests SettingActivity, the launcher screen a first run starts on: unit choices made there, Done
 * leading to the home screen at the place the server reports for the IP address, the country's
 * temperature unit and the daily notification alarms, and the direct hand-over for a returning
 * user opened from a widget. Each test sets the IP location before launching, since the screen
 * reads it on start, and the @After puts Paris back.
 */
package com.go.weather.gowidget.weatherwidget.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.MainActivityTest;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.service.AlarmService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestBase {

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void ipBackToParis() {
        // Other tests expect Paris as the IP's place, so the change made here must not outlive a
        // test.
        server.setIpLocation("Paris", "France", "FR", 48.8566, 2.3522);
    }

    @Test
    public void firstRunGoesFromSettingsThroughDoneToTheWeatherOfTheIpPlace() throws Exception {
        server.setIpLocation("Lima", "Peru", "PE", -12.0464, -77.0428);
        int forecasts = server.requestCount("/forecast/");
        // Without KEY_REMEMBER the launcher's screen stays on settings.
        Activity settings = AppRunner.launch(launcher());
        assertTrue(settings instanceof SettingActivity);

        settings.findViewById(R.id.rl_wind_speed_format).performClick();
        MaterialDialog units = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is laid out only after the looper runs; item 2 is m/s.
        AppRunner.run(100);
        units.getRecyclerView().getChildAt(2).performClick();
        assertEquals("m/s", text(settings, R.id.tv_wind_speed_format));

        settings.findViewById(R.id.tvDone).performClick();
        // Done starts the home screen; 1500 ms passes the splash.
        Activity home = AppRunner.follow(settings, 1500);
        assertTrue(home instanceof MainActivity);
        // The title joins city and country without a space, and the page shows weather from a new
        // forecast request.
        await(() -> "Lima,Peru".equals(text(home, R.id.tvTitle)) && !MainActivityTest.shown(home, R.id.tvTemperature).isEmpty());
        assertTrue(server.requestCount("/forecast/") > forecasts);
        // Celsius stays for Peru, while the chosen wind unit reaches the page.
        assertEquals("C", MainActivityTest.shown(home, R.id.tvTypeTemperature));
        assertTrue(MainActivityTest.shown(home, R.id.tvWind).endsWith("m/s"));
    }

    @Test
    public void doneSavesTheCountrysUnitAndSchedulesTheDailyNotifications() throws Exception {
        server.setIpLocation("Chicago", "United States", "US", 41.8781, -87.6298);
        Activity settings = AppRunner.launch(launcher());
        ToggleButton fahrenheit = settings.findViewById(R.id.tgTemperature_setting);
        // The toggle is set from the IP's country after launch, so it is awaited: a US place turns
        // Fahrenheit on.
        await(fahrenheit::isChecked);
        settings.findViewById(R.id.tgNotifi_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();

        // Both choices are stored as the strings true or false.
        assertTrue(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app)));
        assertTrue(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app)));
        // Counts alarms that repeat once a day and start AlarmService; turning notifications on
        // schedules three.
        long daily = shadowOf((AlarmManager) settings.getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == AlarmManager.INTERVAL_DAY
                        && AlarmService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .count();
        assertEquals(3, daily);
        // Done also finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void returningUserGoesStraightToTheHomeScreenAtTheWidgetsPlace() throws Exception {
        for (String[] place : new String[][]{{"Oslo, Norway", "59.91", "10.75"}, {"Rome, Italy", "41.90", "12.50"}}) {
            Address address = new Address();
            address.setFormatted_address(place[0]);
            address.setGeometry(new Geometry(new Location(Double.parseDouble(place[1]), Double.parseDouble(place[2]))));
            ApplicationModules.addAddress(app, address);
        }
        // A returning user, opened from a widget naming Rome rather than the first saved place.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent fromWidget = launcher().putExtra("KEY_LOCATION_WIDGET", "Rome, Italy");
        Activity settings = AppRunner.launch(fromWidget);
        // The settings screen finishes at once; peek leaves the started intent in the queue for
        // follow to launch.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flag tells the home screen it was reached from a widget.
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));

        Activity home = AppRunner.follow(settings, 2500);
        // The home screen opens at Rome instead of Oslo.
        await(() -> "Rome, Italy".equals(text(home, R.id.tvTitle)));
    }
}
