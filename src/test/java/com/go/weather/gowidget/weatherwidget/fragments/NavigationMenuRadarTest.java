/*
 * Drives the radar screen's navigation drawer end to end under Robolectric and checks what each
 * row or toggle saves, starts or shows. startRadar runs the first launch through Done to the home
 * screen, waits for a current address, then calls openRadar, which taps the home page's radar
 * button and builds RadarActivity from the intent that tap started for a result. Both helpers fill
 * the home and radar fields that tap and checked read, so startRadar must run before any tap.
 * Calling openRadar again builds a fresh radar screen, which shows whether the toggles are read
 * back from saved state rather than kept in old views.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.radar.RadarActivity;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.widget_guide.AppWidgetsGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationMenuRadarTest extends AppTestBase {

    /**
     * Set once by startRadar and reused by every later openRadar, which needs it to click the
     * radar button again.
     */
    private MainActivity home;
    /**
     * Always the most recently built radar screen, so after a second openRadar every tap acts on
     * the new one.
     */
    private RadarActivity radar;

    /** First run from the launcher: Done, the home screen once the IP's place (Paris) is in, its radar. */
    private RadarActivity startRadar() throws Exception {
        Activity setup = AppRunner.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        setup.findViewById(R.id.tvDone).performClick();
        home = (MainActivity) AppRunner.launch(shadowOf(setup).getNextStartedActivity());
        await(() -> ApplicationModules.getCurrentAddress(app) != null);
        // Lets delayed work posted on the main looper run before the radar button is tapped, so
        // the home page is settled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return openRadar();
    }

    /** Taps the home page's radar and builds the radar screen it asks for. */
    private RadarActivity openRadar() {
        home.findViewById(R.id.btn_radar_address).performClick();
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivityForResult takes the request out of the queue, so a later openRadar
        // reads only the intent its own click started.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        // setup drives the activity through its create, start and resume steps so the drawer
        // fragment's views exist before tap looks them up.
        radar = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        return radar;
    }

    private View drawer(Activity activity) {
        // Looking ids up inside the drawer's fragment view keeps a toggle id from matching a view
        // of the same id elsewhere in the activity.
        return activity.findViewById(R.id.fr_navigation_menu_radar);
    }

    /** Taps a row or toggle of the radar screen's drawer. */
    private void tap(int id) {
        drawer(radar).findViewById(id).performClick();
        // Runs the work the click posted so the next assertion sees its effect on preferences,
        // alarms, services or dialogs.
        shadowOf(getMainLooper()).idle();
    }

    private boolean checked(Activity activity, int id) {
        return ((ToggleButton) drawer(activity).findViewById(id)).isChecked();
    }

    @Test
    public void radarDrawerTogglesSaveStartWhatTheyNameAndShowItOnReopening() throws Exception {
        startRadar();
        // With the overlay permission already granted, the lock toggle turns on at once instead of
        // opening the settings screen, as the next test shows.
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(R.id.tg_alarm);
        tap(R.id.tg_notifi_ongoing);
        AlarmManager alarms = (AlarmManager) radar.getSystemService(Context.ALARM_SERVICE);
        // The count covers every alarm scheduled so far, so the lock screen toggle adds none:
        // three daily alarms plus one for the ongoing notification make 4.
        assertEquals("three daily alarms and the ongoing redraw", 4, shadowOf(alarms).getScheduledAlarms().size());
        tap(R.id.tg_daily_weather_news);
        assertTrue("news stays on until confirmed", checked(radar, R.id.tg_daily_weather_news));
        // NEGATIVE is the button that confirms turning the news off. The toggle only changes once
        // the dialog is answered.
        latestMaterialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(NewsWidgetHelper.isNewsEnabled(app));

        RadarActivity reopened = openRadar();
        assertTrue(checked(reopened, R.id.tg_lock_screen));
        assertTrue(checked(reopened, R.id.tg_alarm));
        assertTrue(checked(reopened, R.id.tg_notifi_ongoing));
        assertFalse(checked(reopened, R.id.tg_daily_weather_news));
    }

    @Test
    public void radarDrawerLockAsksForTheOverlayPermissionFirst() throws Exception {
        startRadar();
        tap(R.id.tg_lock_screen);
        // Without the permission the tap saves nothing and asks for the overlay settings screen
        // instead.
        ShadowActivity.IntentForResult ask = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // Only the permission at the moment the result arrives counts, not the result code.
        // Refused here, the toggle stays off, yet further down a RESULT_CANCELED with the
        // permission granted turns it on.
        shadowOf(radar).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse("refused", checked(radar, R.id.tg_lock_screen));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        tap(R.id.tg_lock_screen);
        ask = shadowOf(radar).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(radar).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(checked(radar, R.id.tg_lock_screen));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Unlocking the lock screen shows the unchanged setting again; the next tap is still heard.
        app.sendBroadcast(new Intent("com.go.weather.gowidget.weatherwidget.weather.unlock"));
        // Delivers the unlock broadcast before the drawer is tapped again.
        shadowOf(getMainLooper()).idle();
        tap(R.id.tg_lock_screen);
        // With the lock screen on, a tap asks for confirmation rather than turning it off at once.
        // POSITIVE confirms.
        MaterialDialog turnOff = latestMaterialDialog();
        assertTrue(turnOff.isShowing());
        assertEquals(app.getString(R.string.txt_off_lock_screen), turnOff.getContentView().getText().toString());
        turnOff.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
    }

    @Test
    public void radarDrawerLinksAndLanguage() throws Exception {
        startRadar();
        tap(R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class.getName(), shadowOf(radar).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.llRate);
        // The rating link is a market URI built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(radar).getNextStartedActivity().getDataString());
        tap(R.id.ll_report_problem);
        assertEquals("mailto:support@contact.example", shadowOf(radar).getNextStartedActivity().getDataString());
        assertFalse("these leave the radar open", radar.isFinishing());

        tap(R.id.ll_languages_settings);
        // The language list fills in asynchronously, so the test waits until the dialog exists and
        // has items.
        await(() -> latestMaterialDialog() != null && latestMaterialDialog().getItems() != null);
        MaterialDialog languages = latestMaterialDialog();
        assertEquals("Français", languages.getItems().get(2).toString());
        // Clicking the recycler's child at 2 picks the entry at index 2, checked just above to be
        // French.
        languages.getRecyclerView().getChildAt(2).performClick();
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("fr", AppContextHelper.getLanguage(app));
        // The restart is started from the application after a delay, so it is read from the app's
        // started-activity queue after the looper has idled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Launching the restart intent confirms that the new activity's resources use the chosen
        // locale.
        assertEquals("fr", AppRunner.launch(restart).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
