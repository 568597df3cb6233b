/*
 * Checks NotificationScheduler's daily alarms with the local time pinned at 12:02. It expects
 * three repeating AlarmService alarms, each due on the hour held in its HOUR_OF_DAY extra and
 * within the next day, and all three removed by one cancel.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.LocalClock;
import com.go.weather.gowidget.weatherwidget.service.AlarmService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationSchedulerTest extends AppTestBase {

    @After
    public void restoreClock() {
        LocalClock.restore();
    }

    @Test
    public void dailyAlarmsFirstComeAtTheirNextHourAndAreCancelledTogether() {
        LocalClock.set(12, 2);
        NotificationScheduler.scheduleDailyNotification(app);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(3, alarms.size());
        // Read after scheduling, so every due time must lie strictly after now and at most one day
        // later.
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            Calendar due = Calendar.getInstance();
            due.setTimeInMillis(alarm.triggerAtTime);
            int hour = intent.getIntExtra("HOUR_OF_DAY", -1);
            // Only the minutes are zero-padded, so for hour 6 both sides read "6:00".
            assertEquals(hour + ":00", due.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", due.get(Calendar.MINUTE)));
            // 06:00 and 12:00 have passed today: tomorrow; 18:00 is still to come.
            assertTrue(hour + " is next", alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }

        NotificationScheduler.cancelDailyNotification(app);
        // A single cancel call removes all three alarms.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}
