/*
 * Restores the app's background features from saved preferences each time this broadcast arrives:
 * the news overlay, the ongoing and daily notifications, and the lock screen listener. On releases
 * before Android 8.0 it also starts the lock screen and location services. Each feature has its
 * own preference check. All steps share one try block, so an exception in one step skips every
 * step after it.
 */
package com.go.weather.gowidget.weatherwidget.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.news.NewsOverlay;
import com.go.weather.gowidget.weatherwidget.news.NewsWidgetHelper;
import com.go.weather.gowidget.weatherwidget.service.LocationService;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class BootUpReceiver extends BroadcastReceiver
{
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        DebugLog.loge("BootUpReceiver");
        try
        {
            if (NewsWidgetHelper.isNewsEnabled(context) && RuntimePermissions.checkOverlayPermission(context))
                NewsOverlay.show(context);
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context))
                NotificationScheduler.showOngoingNotification(context);
            // The daily setting is stored as a string; Boolean.parseBoolean accepts only the text
            // "true", in any letter case.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)))
                NotificationScheduler.scheduleDailyNotification(context);
            if (WeatherFormatter.isLockScreenEnabled(context))
            {
                registerLockScreenReceiver(context);
                // From Android 8.0 a background app may not call startService, so on those
                // releases only the screen receiver is set up here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    context.startService(new Intent(context, ServiceLockScreen.class));
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                context.startService(new Intent(context, LocationService.class));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Screen on/off broadcasts reach only receivers registered at run time, so the filter is
     * registered here. The application context is used because the context given to a manifest
     * receiver refuses registerReceiver. Each call registers a new receiver object.
     */
    private void registerLockScreenReceiver(Context context)
    {
        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            LockScreenReceiver lockScreenReceiver = new LockScreenReceiver();
            context.getApplicationContext().registerReceiver(lockScreenReceiver, filter);
        }
        catch (Exception e)
        {
            DebugLog.loge(e);
        }
    }
}
