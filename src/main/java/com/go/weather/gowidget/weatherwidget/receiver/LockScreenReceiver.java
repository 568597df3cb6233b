/*
 * Keeps the lock screen service in step with phone audio. On each screen broadcast it checks the
 * lock screen preference, then requests voice-call audio focus with a listener. A focus loss, a
 * duckable loss or a gain restarts the lock screen service. A transient loss instead checks the
 * audio mode after a short delay and stops the lock screen if a call is ringing or active. The
 * audioManager field is shared by onReceive, requestFocus and restartLockScreenService, and it is
 * cleared after each restart.
 */
package com.go.weather.gowidget.weatherwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;
import com.utility.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LockScreenReceiver extends BroadcastReceiver
{
    private AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With the feature off, the lock screen is stopped and no focus request is made, so no
        // listener is created.
        if (!PreferenceHelper.isLockScreenEnable(context))
        {
            WeatherFormatter.stopLockScreen(context);
            return;
        }

        String action = intent.getAction();
        DebugLog.loge("action: "+action);
        // This must be set before requestFocus, which uses the field directly.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The application context outlives this broadcast, so the focus listener and the delayed
        // check can still use it later.
        requestFocus(context.getApplicationContext(), action);
    }

    private void restartLockScreenService(Context context, String action)
    {
        if (context == null)
        {
            return;
        }
        try
        {
            DebugLog.loge("");
            Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
            // The service starts only when at least one saved address exists. On Android 8.0 and
            // later a background start must use startForegroundService.
            if (!ApplicationModules.getAddressList(context).isEmpty())
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    context.startService(serviceIntent);
                }
                else
                {
                    context.startForegroundService(serviceIntent);
                }
            }
            // Focus is requested again, this time with no listener. Clearing the field makes later
            // restarts skip this step until onReceive sets it again.
            if (audioManager != null)
            {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                audioManager = null;
            }
        }
        catch (Exception e)
        {
            DebugLog.loge(e);
        }
    }

    public void requestFocus(Context context, String action)
    {
        final LockScreenReceiver receiver = this;
        AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> receiver.onFocusChange(
                context, action, focusChange
        );

        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

    }

    private void onFocusChange(Context context, String action, int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            restartLockScreenService(context, action);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        {
            LockScreenReceiver receiver = this;
            // Example: an incoming call takes focus for a short time. 100 ms later the mode reads
            // MODE_RINGTONE and the lock screen is stopped; any other mode leaves it running.
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(
                    () -> receiver.onDeferredFocus(context), 100, TimeUnit.MILLISECONDS);
            // The scheduled check still runs; the thread ends after it.
            scheduledExecutorService.shutdown();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        {
            DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            restartLockScreenService(context, action);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            restartLockScreenService(context, action);
        }
    }

    private void onDeferredFocus(Context context)
    {
        // A restart in the meantime clears the field, so the service is looked up again here.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        DebugLog.loge("onAudioFocusChange defer mode = "+audioManager.getMode());
        switch (audioManager.getMode())
        {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
            {
                WeatherFormatter.stopLockScreen(context);
                break;
            }
            default:
                break;
        }

    }
}
