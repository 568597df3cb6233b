/*
 * Keeps an ongoing weather notification in step with the first saved address. Work enqueued
 * through start reaches onHandleWork on a background thread, which calls refreshWeather and then
 * spins until the volatile refreshing flag drops. That flag is cleared by finishRefresh, the two
 * clearRefresh methods, onSuccess, or the catch block in refreshWeather. refreshWeather loads
 * cached weather, redraws through updateNotification, and then either finishes from the cache or
 * fetches a fresh temperature, which onSuccess stores. The fields address, addressText and
 * weatherData carry state from the refresh into every redraw.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.SettingActivity;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.network.WeatherRequest;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {

    public OngoingNotificationService() {
    }

    public static void start(Context context, Intent intent) {
        // Job id 121 is used for all work of this class, as JobIntentService expects one fixed id
        // per service class.
        enqueueWork(context, OngoingNotificationService.class, 121, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // refreshWeather returns before any network result arrives, so the loop below holds the
        // job until a callback clears refreshing; when no address exists, refreshing is never set
        // and the loop ends at once.
        refreshWeather();
        // Keep the job alive until the refresh completes
        while (refreshing) {

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppContextHelper.wrap(newBase));
    }

    private Address address = new Address();
    /**
     * Latest weather, from the cache or from onSuccess; null makes updateNotification show
     * placeholders.
     */
    private WeatherEntity weatherData;
    /**
     * Read by the worker thread's wait loop and written from main-thread callbacks, hence
     * volatile; it also picks the refresh button or the animation in updateNotification.
     */
    private volatile boolean refreshing = false;
    private String addressText;
    /**
     * Created when the service is constructed on the main thread, so posted requests and delayed
     * finishes run there, not on the onHandleWork thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    public void refreshWeather() {
        try {
            // Reset first so that a null or empty address list leaves it null and leads to the
            // cancel branch below.
            address = null;
            List<Address> addresses = ApplicationModules.getAddressList(this);
            if (addresses != null && !addresses.isEmpty())
                address = addresses.get(0);

            if (address == null) {
                // Remove notification
                NotificationManagerCompat.from(OngoingNotificationService.this)
                        .cancel(1122);
                return;
            }

            // An address without geometry or location does nothing further and leaves refreshing
            // false.
            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                addressText = address.getFormatted_address();
                double currentLatitude = address.getGeometry().getLocation().getLat();
                double currentLongitude = address.getGeometry().getLocation().getLng();
                weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
                // Set before the first redraw so the notification shows the refresh animation
                // while data is checked or fetched.
                refreshing = true;
                if (weatherData != null) {
                    updateNotification();
                    // Use stored data if it was updated within the last 15 minutes
                    if (System.currentTimeMillis() - weatherData.getUpdatedTime() < 15 * 60 * 1000) {
                        DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        // Example: data updated 10 minutes ago gives 600000 ms, under 900000, so
                        // the cached value stands and finishRefresh runs 1.5 s later.
                        handler.postDelayed(this::finishRefresh, 1500);
                        return;
                    }
                } else {
                    updateNotification();
                }
                // Stale or missing data: the request is posted to the main-thread Handler, and
                // refreshing stays true until a callback clears it.
                handler.post(() -> requestWeather(currentLatitude, currentLongitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag lets the wait loop in onHandleWork end, and the redraw then shows
            // the plain refresh button.
            refreshing = false;
            updateNotification();
            stopSelf();
        }
    }

    private void finishRefresh() {
        // Runs 1.5 s after a cache hit; clearing refreshing releases the wait loop in
        // onHandleWork.
        refreshing = false;
        updateNotification();
        stopSelf();
    }

    private void requestWeather(double latitude, double longitude) {
        // Update temperature
        WeatherRequest request = new WeatherRequest(RequestType.NOTIFI_TEMP_WEATHER, this);
        // This service is passed as the callback, so the result arrives in onSuccess, onError or
        // onErrorResponse.
        request.requestTemperature(latitude, longitude, -1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // Notification turned off: remove it
        if (!WeatherFormatter.isOngoingNotificationEnabled(this)) {
            // Uses the same id 1122 as notify below, so this removes the notification that this
            // method posts.
            NotificationManagerCompat.from(OngoingNotificationService.this)
                    .cancel(1122);
            return;
        }
        Context context = AppContextHelper.wrap(this);
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);

        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        // Both formats come from the same instant, and KEY_FORMAT_TIME_12H picks one: for example,
        // 14:05 shows as 02:05 PM in 12-hour mode.
        String timeDisplay = is12HourFormat() ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : time;
        remoteView.setTextViewText(R.id.tv_time_system, timeDisplay);
        remoteView.setTextViewText(R.id.tv_address_name, addressText);

        int temp;
        String textTemp;
        int iconId;
        if (weatherData != null) {
            Currently current = weatherData.getCurrently();
            // Boolean.parseBoolean gives false for null or any text other than "true" (in any
            // case), so Celsius is the default; the stored temperature is treated as Fahrenheit
            // and converted for Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if (isFahrenheit) {
                temp = (int) Math.round(current.getTemperature());
                String summary = WeatherFormatter.getSummaryText(current.getSummary(), context);
                textTemp = temp + "\u00B0F" + " (" + summary + ")";
                // temp becomes the small-icon level; -1 to -130 maps to 141 to 270, so -5°F gives
                // level 145 while the text still reads -5°F.
                if (-130 <= temp && temp <= -1)
                    temp = 140 - temp;
            } else {
                temp = (int) Math.round(WeatherFormatter.fahrenheitToCelsius(current.getTemperature()));
                String summary = WeatherFormatter.getSummaryText(current.getSummary(), context);
                textTemp = temp + "\u00B0C" + " (" + summary + ")";
                // Same remapping for Celsius: -1 to -60 becomes 61 to 120, so -5°C gives level 65.
                if (-60 <= temp && temp <= -1)
                    temp = 60 - temp;
            }

            if (isFahrenheit) {
                // The level passed here chooses which image of the level-aware drawable is shown.
                notificationBuilder.setSmallIcon(R.drawable.temp_image_f, temp);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.temp_image_c, temp);
            }
            iconId = WeatherFormatter.getWeatherIcon(current.getSummary(), current.getIcon(), false);
            remoteView.setTextViewText(R.id.tv_temperature, textTemp);
            remoteView.setImageViewResource(R.id.iv_large_weather, iconId);
        } else {
            // No weather yet: placeholder text and a fixed cloudy icon, which also serves as the
            // small icon.
            remoteView.setTextViewText(R.id.tv_temperature, "--");
            iconId = R.drawable.ic_cloudy_min;
            remoteView.setImageViewResource(R.id.iv_large_weather, iconId);
            notificationBuilder.setSmallIcon(iconId);
        }

        // Open settings on tap, refresh on the refresh button
        Intent activityIntent = new Intent(this, SettingActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationBuilder.setContentIntent(
                PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The refresh button sends a broadcast with action REFRESH_ONGOING_NOTIFICATION to
        // ClockReceiver.
        Intent intent = new Intent(this, ClockReceiver.class);
        intent.setAction("REFRESH_ONGOING_NOTIFICATION");
        remoteView.setOnClickPendingIntent(R.id.iv_refresh_notification,
                PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContent(remoteView);
        notificationBuilder.setOngoing(true);
        // While refreshing, the static refresh button is swapped for the animation view.
        if (refreshing) {
            remoteView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
            remoteView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        assert notificationManager != null;
        // Channels exist from Android O on; the channel is created before each notify so it exists
        // the first time one is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.txt_notification);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("weather_ongoing_notification", name, importance);
            notificationBuilder.setChannelId("weather_ongoing_notification");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = notificationBuilder.build();
        // Assigning flags replaces the whole field, so the flags that setOngoing and setAutoCancel
        // set on the builder give way to FLAG_NO_CLEAR alone.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Id 1122 matches the cancel calls, so each redraw replaces the previous notification.
        notificationManager.notify(1122, notification);
    }

    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Cleared before the type check, so any successful response releases the wait loop in
        // onHandleWork.
        refreshing = false;
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // A null parse result replaces any earlier data, so the redraw shows placeholders;
            // only a non-null result is timestamped and stored under the address id for the next
            // 15-minute cache check.
            weatherData = WeatherFormatter.parseWeather(response);
            updateNotification();
            if (weatherData != null) {
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Delay 1s
        handler.postDelayed(this::clearRefreshAfterVolleyError, 1000);
    }

    private void clearRefreshAfterVolleyError() {
        refreshing = false;
        updateNotification();
    }

    @Override
    public void onError(RequestType requestType, int status, String message) {
        // Delay 1s
        handler.postDelayed(this::clearRefreshAfterFailure, 1000);
    }

    private void clearRefreshAfterFailure() {
        refreshing = false;
        updateNotification();
    }
}
