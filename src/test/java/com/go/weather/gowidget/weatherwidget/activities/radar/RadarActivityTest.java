/*
 * Tests the radar screen opened from the home page: which page its WebView loads, the scripts it
 * then sends to the map for place, overlay and units, and how its results and offline checks
 * behave. ScriptLog replaces Robolectric's WebView shadow so every loadUrl, page address or
 * javascript: call alike, is kept in order, and the tests read that log. startHome must run first,
 * setting home, and openRadar stores the intent that later receiveResult calls hand back. Scripts
 * beyond the first page load only flow once finishPage reports the page loaded and runs the looper
 * on.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.MyLocationActivity;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.fragments.UnitSettingsFragment;
import com.go.weather.gowidget.weatherwidget.models.location.Location;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs ScriptLog for every WebView created in these tests.
 */
@Config(shadows = RadarActivityTest.ScriptLog.class)
public class RadarActivityTest extends AppTestBase {

    /** Keeps every page address and script that a WebView loads, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * One log per WebView instance, read through Shadow.extract.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Still passed on, so the shadow's last loaded URL stays right for finishPage.
            super.loadUrl(url);
        }
    }

    /**
     * The page address up to the latitude; longitude and overlay are appended as &lng= and
     * &overlay=.
     */
    private static final String PAGE = "http://radar.weather-service.example/radar?lat=";

    private MainActivity home;
    private Intent radarIntent;

    /** First run from the launcher: Done, then the home screen once the IP's place (Paris) is in. */
    private MainActivity startHome() throws Exception {
        // Nothing is remembered, so the launch lands on setup; Robolectric only records the start
        // that Done makes, so the home activity is launched by hand.
        Activity setup = AppRunner.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        tap(setup, R.id.tvDone);
        home = (MainActivity) AppRunner.launch(shadowOf(setup).getNextStartedActivity());
        // The IP lookup stores the current address; three more seconds let the home page settle.
        await(() -> ApplicationModules.getCurrentAddress(app) != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return home;
    }

    /** Taps the home page's radar and builds the radar screen it asks for. */
    private RadarActivity openRadar() {
        tap(home, R.id.btn_radar_address);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // 888 is the radar screen's request code; its intent is kept for handing results back.
        assertEquals(888, started.requestCode);
        radarIntent = started.intent;
        return Robolectric.buildActivity(RadarActivity.class, radarIntent).setup().get();
    }

    private static List<String> loaded(RadarActivity radar) {
        return ((ScriptLog) Shadow.extract(radar.findViewById(R.id.web_view_radar))).loaded;
    }

    private static String lastScript(RadarActivity radar) {
        // The newest entry, page address or script alike.
        return loaded(radar).get(loaded(radar).size() - 1);
    }

    /** The page reports it has loaded; the scripts that follow run over the next seconds. */
    private static void finishPage(RadarActivity radar) {
        WebView map = radar.findViewById(R.id.web_view_radar);
        // The shadow never reports a finished page, so the client's callback is called by hand
        // with the last URL, then five seconds let the delayed scripts run.
        shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A second place saved on an earlier run. */
    private void saveRome() {
        Address rome = new Address();
        rome.setFormatted_address("Rome, Italy");
        rome.setGeometry(new Geometry(new Location(41.9, 12.5)));
        ApplicationModules.addAddress(app, rome);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap, then the looper turn that lets ButterKnife take the next one. */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void pickOverlay(RadarActivity radar, int position) {
        tap(radar, R.id.iv_drop_menu);
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        // The tap's looper turn lays out the menu rows; the click goes to the row's inner view.
        menu.getChildAt(position).findViewById(R.id.view_type_radar_item).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks an entry of the list dialog just opened, once it is laid out. */
    private static void chooseItem(int position) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idles before clicking so the dialog's list has its rows.
        shadowOf(getMainLooper()).idle();
        dialog.getRecyclerView().getChildAt(position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensForTheHomeAddressWithTheDefaultOverlay() throws Exception {
        startHome();
        RadarActivity radar = openRadar();
        assertEquals("CURRENT_ADDRESS", radarIntent.getStringExtra("ADDRESS_ID"));
        // The first load is the whole page at Paris with the wind overlay, before any script.
        assertEquals(PAGE + "48.8566&lng=2.3522&overlay=wind", loaded(radar).get(0));
        assertEquals("Paris,France", text(radar, R.id.tv_address_radar));
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        finishPage(radar);
        // Once the page is finished the map is centred on Paris and the wind unit is set last,
        // km/h by default.
        assertTrue(loaded(radar).contains("javascript:W.maps.setView([48.8566,2.3522])"));
        assertEquals("javascript:W.overlays.wind.setMetric('km/h')", lastScript(radar));
    }

    @Test
    public void overlayMenuAndArrowsChangeTheMapByScript() throws Exception {
        saveRome();
        startHome();
        RadarActivity radar = openRadar();
        finishPage(radar);
        // Row 2 is temperature; the choice is saved and sent to the map with its unit.
        pickOverlay(radar, 2);
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        assertEquals("TEMPERATURE", PreferenceHelper.getRadarType(app));
        assertEquals("javascript:W.overlays.temp.setMetric('°C')", lastScript(radar));
        assertTrue(loaded(radar).contains("javascript:W.store.set('overlay', 'temp')"));

        // With two places, previous from Paris reaches Rome; its setView is followed at once by
        // the stored overlay, so temperature carries over.
        tap(radar, R.id.iv_previous_radar);
        assertEquals("Rome, Italy", text(radar, R.id.tv_address_radar));
        int at = loaded(radar).indexOf("javascript:W.maps.setView([41.9,12.5])");
        assertEquals("javascript:W.store.set('overlay', 'temp')", loaded(radar).get(at + 1));
        tap(radar, R.id.iv_next_radar);
        assertEquals("Paris,France", text(radar, R.id.tv_address_radar));
        // Back to Paris, whose setView comes exactly three entries after Rome's.
        assertEquals(at + 3, loaded(radar).lastIndexOf("javascript:W.maps.setView([48.8566,2.3522])"));
        int before = loaded(radar).size();
        tap(radar, R.id.btn_radar_reload);
        // Reload's first script recentres on the shown place.
        assertEquals("recentred", "javascript:W.maps.setView([48.8566,2.3522])", loaded(radar).get(before));
    }

    @Test
    public void forecastButtonReturnsTheShownAddressHome() throws Exception {
        saveRome();
        startHome();
        RadarActivity radar = openRadar();
        tap(radar, R.id.iv_next_radar);
        // Before the page has finished, the arrow loads a whole new page for Rome instead of
        // sending a script.
        assertEquals(PAGE + "41.9&lng=12.5&overlay=wind", lastScript(radar));
        tap(radar, R.id.fab_weather_forecast);
        assertTrue(radar.isFinishing());
        // Robolectric does not deliver the result, so it is handed to home, which then shows Rome.
        shadowOf(home).receiveResult(radarIntent, Activity.RESULT_OK, shadowOf(radar).getResultIntent());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Rome, Italy", text(home, R.id.tvTitle));
    }

    @Test
    public void overlayUnitsFollowTheUnitSettings() throws Exception {
        startHome();
        RadarActivity radar = openRadar();
        finishPage(radar);
        View drawer = radar.findViewById(R.id.fr_navigation_menu_radar);
        drawer.findViewById(R.id.ll_unit_settings).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer's unit settings open as a fragment tagged dialog; distance item 0 switches
        // the wind overlay to mph once Done is pressed.
        UnitSettingsFragment settings = (UnitSettingsFragment) radar.getSupportFragmentManager().findFragmentByTag("dialog");
        settings.getView().findViewById(R.id.rl_distance_format).performClick();
        chooseItem(0);
        settings.getView().findViewById(R.id.btn_done).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:W.overlays.wind.setMetric('mph')", lastScript(radar));

        // Pressure, row 5, takes its own unit, mbar.
        pickOverlay(radar, 5);
        assertEquals("javascript:W.overlays.pressure.setMetric('mbar')", lastScript(radar));
    }

    @Test
    public void drawerEntriesAndBackReturnToTheHomeScreen() throws Exception {
        saveRome();
        startHome();
        RadarActivity radar = openRadar();
        tap(radar, R.id.iv_next_radar);
        tap(radar, R.id.btn_menu_radar);
        radar.findViewById(R.id.fr_navigation_menu_radar).findViewById(R.id.llHome).performClick();
        // Paris comes back even though Rome was on screen.
        assertEquals("Home returns the first address", "Paris,France", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        assertTrue(radar.isFinishing());

        // A second radar screen, which replaces radarIntent.
        radar = openRadar();
        radar.findViewById(R.id.fr_navigation_menu_radar).findViewById(R.id.llLocation).performClick();
        ShadowActivity.IntentForResult places = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), places.intent.getComponent().getClassName());
        MyLocationActivity myLocations = Robolectric.buildActivity(MyLocationActivity.class, places.intent).setup().get();
        RecyclerView rows = myLocations.findViewById(R.id.rv_my_location);
        // Row 1 of the places list is Rome; picking it and handing the result back moves the radar
        // there, and back then returns Rome.
        rows.getChildAt(1).findViewById(R.id.ll_my_location).performClick();
        shadowOf(radar).receiveResult(places.intent, Activity.RESULT_OK, shadowOf(myLocations).getResultIntent());
        assertEquals("Rome, Italy", text(radar, R.id.tv_address_radar));
        radar.onBackPressed();
        assertEquals("Rome, Italy", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void offlineTheArrowsMenuAndForecastButtonOnlyTellSo() throws Exception {
        saveRome();
        startHome();
        RadarActivity radar = openRadar();
        ConnectivityManager connectivity = (ConnectivityManager) radar.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen count as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Each of the three controls only shows the offline toast: the place stays Paris, the drop
        // menu stays hidden and the screen stays open.
        for (int id : new int[]{R.id.iv_next_radar, R.id.iv_drop_menu, R.id.fab_weather_forecast}) {
            tap(radar, id);
            assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Paris,France", text(radar, R.id.tv_address_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertFalse(radar.isFinishing());
    }
}
