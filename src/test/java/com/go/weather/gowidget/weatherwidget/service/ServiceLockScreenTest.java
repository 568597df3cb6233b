/*
 * Checks the lock screen service from start to end. Turned on in the first-run settings, it draws
 * an overlay window with the first place's weather, a slide unlocks it, and it returns on
 * screen-on. Its own settings dialog can turn it off, and on destroy it removes its window and its
 * screen receiver. Overlay drawing is allowed before each test, and windows are found by looking
 * for the lock screen pager among the views the window manager holds. The services the app starts
 * are run by hand through Robolectric controllers, with AppRunner driving the main looper between
 * steps.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.FirstRunSettings;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceLockScreenTest extends AppTestBase {
    private MainActivity main;

    @Before
    public void grantOverlay() {
        // Settings.canDrawOverlays then answers true for the service's overlay window.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Turns the lock screen on in the first-run settings and runs the service the app started. */
    private ServiceController<ServiceLockScreen> turnOnLockScreen() throws Exception {
        main = FirstRunSettings.run(R.id.tgLock_settings);
        // Waits until the first place's weather is saved, so the lock screen has weather to show.
        await(() -> FirstRunSettings.firstPlaceWeather() != null);
        Intent started = FirstRunSettings.startedService(ServiceLockScreen.class);
        assertNotNull("the app starts the lock screen", started);
        // Start id 1 marks the first start; later starts in these tests use 2 and 3.
        ServiceController<ServiceLockScreen> controller = Robolectric.buildService(ServiceLockScreen.class, started)
                .create().startCommand(0, 1);
        AppRunner.run(100);
        return controller;
    }

    /** The lock screen windows on screen. */
    private List<View> lockScreens() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = new ArrayList<>();
        // Every window holding the lock screen pager counts, so the list's size shows whether more
        // than one lock screen was added.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.vp_lock_screen) != null) {
                shown.add(view);
            }
        }
        return shown;
    }

    private View lockScreen() {
        List<View> shown = lockScreens();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void slide(View bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // All touches run along the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Down, move and up events 100 ms apart make up one drag from fromX to toX.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void turnedOnItShowsTheWeatherAndComesBackWhenTheScreenTurnsOn() throws Exception {
        ServiceController<ServiceLockScreen> controller = turnOnLockScreen();
        assertNotNull("in the foreground", shadowOf(controller.get()).getLastForegroundNotification());
        View lock = lockScreen();
        assertNotNull(lock);
        WeatherEntity weather = FirstRunSettings.firstPlaceWeather();
        assertEquals(FirstRunSettings.firstPlace().getFormatted_address(), text(lock, R.id.tv_address_lock));
        assertEquals(Math.round(WeatherFormatter.fahrenheitToCelsius(weather.getCurrently().getTemperature())),
                Integer.parseInt(text(lock, R.id.tv_temperature_lock)));
        assertEquals(WeatherFormatter.getSummaryText(weather.getCurrently().getSummary(), app), text(lock, R.id.tv_summary_lock));

        // Sliding the bar to its end unlocks.
        View bar = lock.findViewById(R.id.iv_unlock);
        // The drag starts half the bar's height past its left padding; for example, a padding of
        // 10 and a height of 80 start the drag at x = 50.
        float thumb = bar.getPaddingLeft() + bar.getHeight() / 2f;
        // Dragging to the bar's full width reaches its end, which unlocks.
        slide(bar, thumb, bar.getWidth());
        assertNull(lockScreen());

        // The screen turns on again: the receiver asks for audio focus and restarts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The broadcast reaches the receiver registered in the application; running the looper
        // delivers it.
        AppRunner.run(50);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Granting focus by hand is what makes the receiver start the service again.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(ServiceLockScreen.class.getName(), restart.getComponent().getClassName());
        // The restart intent goes to the same service instance as a second start, with start id 2.
        controller.withIntent(restart).startCommand(0, 2);
        AppRunner.run(100);
        assertNotNull(lockScreen());
    }

    @Test
    public void itsSettingsDialogTurnsTheLockScreenOffAndTheDailyNotificationOn() throws Exception {
        ServiceController<ServiceLockScreen> controller = turnOnLockScreen();
        ToggleButton drawerToggle = main.findViewById(R.id.tg_lock_screen);
        // The drawer toggle already shows the lock screen turned on by the first-run settings.
        assertTrue(drawerToggle.isChecked());

        lockScreen().findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((ToggleButton) dialog.findViewById(R.id.tg_lock_screen_menu)).isChecked());
        // This turns the lock screen off and the daily notification on in the dialog; neither is
        // applied until Done is clicked.
        dialog.findViewById(R.id.tg_lock_screen_menu).performClick();
        dialog.findViewById(R.id.tg_notifi_screen_menu).performClick();
        dialog.findViewById(R.id.tvDoneLock).performClick();
        AppRunner.run(100);

        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(lockScreen());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertFalse("the drawer follows", drawerToggle.isChecked());
        assertTrue(WeatherFormatter.isDailyNotificationEnabled(app));
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        // Turning the daily notification on schedules three alarms, as NotificationSchedulerTest
        // also expects.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void itShowsOneLockScreenOnlyOnceAPlaceIsSavedAndTakesItAlongWhenStopped() throws Exception {
        // Started with no intent and no saved address: the service still runs in the foreground
        // but shows no window.
        ServiceController<ServiceLockScreen> controller = Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);
        AppRunner.run(50);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertNull("no place yet", lockScreen());

        Address place = new Address();
        place.setFormatted_address("Lima, Peru");
        place.setGeometry(new Geometry(new Location(-12.05, -77.04)));
        ApplicationModules.addAddress(app, place);
        // Two more starts after the place is saved must still leave exactly one lock screen
        // window.
        controller.startCommand(0, 2).startCommand(0, 3);
        AppRunner.run(50);
        assertEquals(1, lockScreens().size());

        controller.destroy();
        AppRunner.run(50);
        assertNull(lockScreen());
        // The service's screen-on receiver must be unregistered along with it.
        assertTrue("no screen receiver left", shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)));
    }
}
