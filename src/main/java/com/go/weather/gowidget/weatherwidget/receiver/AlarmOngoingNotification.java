/*
 * Starts the ongoing-notification service with an empty intent whenever this broadcast arrives,
 * but only while the KEY_NOTIFICATION_ONGOING preference is true. Any exception is logged and
 * swallowed, so a failure never escapes onReceive.
 */
package com.go.weather.gowidget.weatherwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.service.OngoingNotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        try
        {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context))
            {
                Intent serviceIntent = new Intent();
                OngoingNotificationService.start(context, serviceIntent);
            }
        }
        catch (Exception e)
        {
            DebugLog.loge(e);
        }
    }
}
