/*
 * Turns notification settings into AlarmManager work with no stored state. Each alarm's
 * PendingIntent is rebuilt from the same component and request code, so arming again replaces the
 * earlier alarm and cancel finds it. The ongoing path also starts OngoingNotificationService right
 * away, while the daily path only arms alarms and leaves posting to AlarmService. Both cancel
 * methods disarm the alarms and remove the posted notification by id.
 */
package com.go.weather.gowidget.weatherwidget.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.go.weather.gowidget.weatherwidget.receiver.AlarmOngoingNotification;
import com.go.weather.gowidget.weatherwidget.service.AlarmService;
import com.go.weather.gowidget.weatherwidget.service.OngoingNotificationService;

import java.util.Calendar;

/**
 * Starts and stops the two weather notifications. The ongoing one (id 1122) is drawn at once and
 * redrawn every 30 minutes by an alarm to AlarmOngoingNotification. The daily one (id 1100) is
 * posted by AlarmService from three daily alarms at 06:00, 12:00 and 18:00, each carrying its
 * hour in "HOUR_OF_DAY"; request codes 111 to 113 are the ones SettingActivity's alarms use, so
 * either side cancels the other's.
 */
public class NotificationScheduler {
    /**
     * Cancel removes the notification only if this equals the id the ongoing notification is
     * posted with.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1122;
    private static final int DAILY_NOTIFICATION_ID = 1100;
    private static final int ONGOING_REQUEST_CODE = 120;
    /**
     * Read pairwise by index with DAILY_HOURS (111 with 6, 112 with 12, 113 with 18), so the two
     * arrays must stay the same length.
     */
    private static final int[] DAILY_REQUEST_CODES = {111, 112, 113};
    private static final int[] DAILY_HOURS = {6, 12, 18};

    /**
     * Draws the ongoing notification now (the service reuses weather younger than 15 minutes,
     * else fetches it) and arms its 30-minute redraw, replacing an alarm armed before.
     */
    public static void showOngoingNotification(Context context) {
        // The first redraw is half an hour away because the service below draws the notification
        // at once.
        long interval = AlarmManager.INTERVAL_HALF_HOUR;
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps. Reusing the same
        // PendingIntent makes this call replace an earlier repeating alarm instead of adding
        // another.
        alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                interval, ongoingAlarmIntent(context));
        OngoingNotificationService.start(context, new Intent());
    }

    /**
     * Stops the redraw alarm and removes the notification.
     */
    public static void cancelOngoingNotification(Context context) {
        alarmManager(context).cancel(ongoingAlarmIntent(context));
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    /**
     * Arms the three daily alarms, each first due at its next hour (tomorrow when today's has
     * passed) and then every day.
     */
    public static void scheduleDailyNotification(Context context) {
        for (int i = 0; i < DAILY_HOURS.length; i++) {
            Calendar calendar = Calendar.getInstance();
            // The Calendar starts at now and is moved to today's hour. At 13:30, for example,
            // 06:00 and 12:00 have passed and move to tomorrow, while 18:00 stays today.
            calendar.set(Calendar.HOUR_OF_DAY, DAILY_HOURS[i]);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Using <= pushes a time exactly equal to now to tomorrow rather than firing it at
            // once.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, dailyAlarmIntent(context, DAILY_REQUEST_CODES[i], DAILY_HOURS[i]));
        }
    }

    /**
     * Cancels the three daily alarms and removes a daily notification still shown.
     */
    public static void cancelDailyNotification(Context context) {
        // Cancel matches on the component and request code, so these must equal the ones used when
        // arming; the hour extra plays no part.
        for (int i = 0; i < DAILY_HOURS.length; i++) {
            alarmManager(context).cancel(dailyAlarmIntent(context, DAILY_REQUEST_CODES[i], DAILY_HOURS[i]));
        }
        NotificationManagerCompat.from(context).cancel(DAILY_NOTIFICATION_ID);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent ongoingAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmOngoingNotification.class);
        // With FLAG_UPDATE_CURRENT, a second call with code 120 returns the existing
        // PendingIntent, which lets cancel match it.
        return PendingIntent.getBroadcast(context, ONGOING_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Extras take no part in matching a PendingIntent, so the request code alone tells the three
     * alarms apart; FLAG_UPDATE_CURRENT keeps the hour in the extras up to date.
     */
    private static PendingIntent dailyAlarmIntent(Context context, int requestCode, int hourOfDay) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
