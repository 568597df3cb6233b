/*
 * Refreshes weather state through WeatherFormatter.onClockTick on new threads, so onReceive
 * returns quickly, and restarts the ongoing-notification service on a REFRESH_ONGOING_NOTIFICATION
 * action.
 */
package com.go.weather.gowidget.weatherwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.service.OngoingNotificationService;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        DebugLog.logd("ON_TICK");

        // This runs for every action, so a time tick starts onClockTick twice, each time on its
        // own thread.
        new Thread(() -> refreshWeatherOnTick(context)).start();

        // ACTION_TIME_TICK comes once a minute, and only to receivers registered at run time.
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction()))
        {
            new Thread(() -> refreshWeatherOnTimeTick(context)).start();
        }
        else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION"))
        {
            OngoingNotificationService.start(context, new Intent());
        }
    }

    private static void refreshWeatherOnTick(Context context)
    {
        WeatherFormatter.onClockTick(context);
    }

    private static void refreshWeatherOnTimeTick(Context context)
    {
        WeatherFormatter.onClockTick(context);
    }
}
