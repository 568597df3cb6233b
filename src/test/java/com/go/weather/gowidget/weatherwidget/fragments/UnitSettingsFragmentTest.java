/*
 * Checks that units picked in the units dialog change how weather is shown on the home page and in
 * a daily list that is already open. HomeScreen.start gives a home screen whose weather is loaded.
 * openUnits clicks the drawer entry and returns the view of the UnitSettingsFragment added under
 * the tag "dialog". choose picks a row in the single-choice list a format row opens. Done applies
 * the changes and closes the dialog. Leaving with back closes it without applying the pending
 * toggle, and reopening shows the units saved by the last Done.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.HomeScreen;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.go.weather.gowidget.weatherwidget.HomeScreen.idle;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.page;
import static com.go.weather.gowidget.weatherwidget.HomeScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UnitSettingsFragmentTest extends AppTestBase {

    /** Picks an entry of the single-choice list the dialog opened. */
    private static void choose(int position) {
        // Gives the list dialog time to appear before it is fetched as the latest dialog.
        idle(100);
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be visible in the list.
        list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    /** Opens the dialog from the drawer's entry; it shows half a second after the drawer closes. */
    private static View openUnits(MainActivity home) {
        home.findViewById(R.id.ll_unit_settings).performClick();
        // 600 ms covers the half-second delay before the dialog shows, plus a margin.
        idle(600);
        return ((UnitSettingsFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void unitsChosenInTheDialogReachTheHomePageAndAnOpenDetailScreen() throws Exception {
        MainActivity home = HomeScreen.start(app);
        await(() -> !text(page(home), R.id.tvTemperature).isEmpty());
        // The stored weather is read raw for comparison. The temperature shown in F is its rounded
        // value, so a stored 68.4 shows as "68".
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(app, "CURRENT_ADDRESS");
        // Opens the daily list before the units change, so the test can check that rows already on
        // screen are redrawn.
        page(home).findViewById(R.id.llMoreDay).performClick();
        idle(100);
        View daily = ((ListView) home.findViewById(R.id.lvDay)).getChildAt(0);

        View units = openUnits(home);
        // Switches temperature from C to F; the second test shows that the unchecked state means
        // C.
        units.findViewById(R.id.tg_temperature).performClick();
        units.findViewById(R.id.rl_distance_format).performClick();
        // Entry 2 of the distance list is the one shown as distance_ms.
        choose(2);
        assertEquals(app.getString(R.string.distance_ms), text(units, R.id.tv_distance_format));
        units.findViewById(R.id.btn_done).performClick();
        idle(100);
        assertNull("Done closes the dialog", home.getSupportFragmentManager().findFragmentByTag("dialog"));

        View page = page(home);
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getTemperature())), text(page, R.id.tvTemperature));
        assertTrue(text(page, R.id.tvWind), text(page, R.id.tvWind).endsWith(" " + app.getString(R.string.distance_ms)));

        // Fetches the first row again because the list may bind new views after the change.
        daily = ((ListView) home.findViewById(R.id.lvDay)).getChildAt(0);
        DataDay today = weather.getDaily().getData().get(0);
        // Rows show the rounded maximum and minimum joined by a slash, so 75.6 and 60.2 read "76°
        // / 60°".
        assertEquals(Math.round(today.getTemperatureMax()) + "\u00B0 / " + Math.round(today.getTemperatureMin()) + "\u00B0",
                text(daily, R.id.tv_list_temperature));
        assertTrue(text(daily, R.id.tv_list_wind).endsWith(" " + app.getString(R.string.distance_ms)));
    }

    @Test
    public void timePressureAndRainUnitsReachTheHomePageAndLeavingWithoutDoneKeepsTheUnits() throws Exception {
        MainActivity home = HomeScreen.start(app);
        await(() -> !text(page(home), R.id.tvTemperature).isEmpty());
        // A non-empty hour-type label means the 12-hour clock is in use before the switch.
        assertFalse("12-hour clock on a first run here", text(page(home), R.id.tvHourType).isEmpty());

        View units = openUnits(home);
        units.findViewById(R.id.tg_time_format).performClick();
        units.findViewById(R.id.rl_pressure_format).performClick();
        // Entry 1 is inHg for pressure and, two lines down, in for precipitation, as the
        // assertions below confirm.
        choose(1);
        units.findViewById(R.id.rl_precipitation_format).performClick();
        choose(1);
        units.findViewById(R.id.btn_done).performClick();
        idle(100);
        View page = page(home);
        assertEquals("", text(page, R.id.tvHourType));
        // With the 24-hour clock the sunrise shows two digits on each side, such as "06:45", with
        // no hour-type label.
        assertTrue(text(page, R.id.tvSunrise), text(page, R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(page, R.id.tvPressure).endsWith(" " + app.getString(R.string.unit_inHg)));
        assertTrue(text(page, R.id.tvPrecipitation).endsWith(" " + app.getString(R.string.unit_in)));

        units = openUnits(home);
        units.findViewById(R.id.tg_temperature).performClick();
        // Back closes the dialog without Done, so the pending switch to F is dropped and the page
        // still shows C.
        home.onBackPressed();
        idle(100);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("C", text(page(home), R.id.tvTypeTemperature));
        units = openUnits(home);
        assertFalse(((ToggleButton) units.findViewById(R.id.tg_temperature)).isChecked());
        // The pressure unit chosen before, with Done, is still shown on reopening.
        assertEquals(app.getString(R.string.unit_inHg), text(units, R.id.tv_pressure_format));
    }
}
