/*
 * Checks that the boot-completed broadcast puts back what the first run had switched on, and
 * nothing when nothing is on. The first test runs the first run with three toggles and waits for
 * the weather. It then cancels every alarm, job and notification to stand for a reboot and sends
 * ACTION_BOOT_COMPLETED. After that it checks the ongoing notification, the daily and ongoing
 * alarms, the screen-on receiver for the lock screen and the news overlay. The helpers read this
 * state from Robolectric shadows of the window manager, registered receivers and alarm manager.
 * The second test stores only a place and never grants the overlay permission.
 */
package com.go.weather.gowidget.weatherwidget.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.AppRunner;
import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.FirstRunSettings;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.AlarmService;
import com.go.weather.gowidget.weatherwidget.service.OngoingNotificationJob;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootUpReceiverTest extends AppTestBase {

    @Before
    public void forgetEarlierTests() throws Exception {
        OngoingNotificationJob.forgetEarlierTests();
    }

    private View window(int id) {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The lock screen counts as restored only when a LockScreenReceiver is registered for
     * ACTION_SCREEN_ON.
     */
    private boolean screenOnReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof LockScreenReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)) {
                return true;
            }
        }
        return false;
    }

    /** The notifications' alarms, sorted: "daily <hour>" and "ongoing". */
    private List<String> notificationAlarms() {
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent names no component give an empty target and are left out.
            String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (target.equals(AlarmService.class.getName())) {
                // A missing hour extra shows as "daily -1", which the expected list would reject.
                alarms.add("daily " + intent.getIntExtra("HOUR_OF_DAY", -1));
            } else if (target.equals(AlarmOngoingNotification.class.getName())) {
                alarms.add("ongoing");
            }
        }
        // The sort compares strings, so "daily 12" < "daily 18" < "daily 6" < "ongoing", because
        // '1' comes before '6'.
        Collections.sort(alarms);
        return alarms;
    }

    @Test
    public void bootPutsBackWhatIsOn() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        FirstRunSettings.run(R.id.tgLock_settings, R.id.tgNotifi_settings, R.id.tg_notifi_second_settings);
        await(() -> FirstRunSettings.firstPlaceWeather() != null);
        // A reboot leaves no alarm, job or notification.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm is cancelled by its own PendingIntent.
            alarmManager.cancel(alarm.operation);
        }
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        // Confirms that the simulated reboot starts from no screen-on receiver and no overlay, so
        // anything found later comes from the boot broadcast.
        assertFalse(screenOnReceiverRegistered());
        assertNull(window(R.id.ll_news_overlay));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the receiver's work 100 ms to run before anything is checked.
        AppRunner.run(100);

        // The ongoing job is run by hand, then its notification is read under the id 1122.
        OngoingNotificationJob.run();
        Notification ongoing = shadowOf(notifications).getNotification(1122);
        // Applying the RemoteViews into a FrameLayout inflates the notification's layout so its
        // text can be read.
        View shown = ongoing.contentView.apply(app, new FrameLayout(app));
        long celsius = Math.round(WeatherFormatter.fahrenheitToCelsius(FirstRunSettings.firstPlaceWeather().getCurrently().getTemperature()));
        // The text starts with the rounded Celsius value and " (", for example "15°C (".
        assertTrue(((TextView) shown.findViewById(R.id.tv_temperature)).getText().toString().startsWith(celsius + "\u00B0C ("));
        assertEquals("[daily 12, daily 18, daily 6, ongoing]", notificationAlarms().toString());
        assertTrue("the lock screen comes back when the screen turns on", screenOnReceiverRegistered());
        View news = window(R.id.ll_news_overlay);
        assertNotNull("the news overlay", news);
        assertEquals(FirstRunSettings.firstPlace().getFormatted_address(),
                ((TextView) news.findViewById(R.id.tv_news_address)).getText().toString());
    }

    @Test
    public void withNothingOnOrWithoutTheOverlayPermissionBootPutsNothingBack() throws Exception {
        Address place = new Address();
        place.setFormatted_address("Lima, Peru");
        place.setGeometry(new Geometry(new Location(-12.05, -77.04)));
        ApplicationModules.addAddress(app, place);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.run(100);
        assertTrue(notificationAlarms().isEmpty());
        // No job is pending under id 121 after a boot with nothing on.
        assertNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(121));
        assertFalse(screenOnReceiverRegistered());

        // News is enabled but the overlay permission was never granted here, so boot must still
        // add no overlay.
        NewsWidgetHelper.setNewsEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.run(100);
        assertNull(window(R.id.ll_news_overlay));
    }
}
