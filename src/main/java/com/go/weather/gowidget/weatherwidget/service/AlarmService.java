/*
 * Shows a once-a-day weather notification for the hour given in the HOUR_OF_DAY extra.
 * onHandleIntent accepts a request only in the first five minutes of that hour, and only once per
 * day and hour, using a shared-preference flag. loadWeather then picks an address and shows cached
 * weather at once. If the cache is stale, it posts a network request whose reply reaches
 * onSuccess, which shows the notification again and saves the data. The weather, address and
 * addressName fields carry state between these steps.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.Preference;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.network.RequestType;
import com.go.weather.gowidget.weatherwidget.network.WeatherCallback;
import com.go.weather.gowidget.weatherwidget.network.WeatherRequest;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.Currently;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback
{
    private WeatherEntity weather;
    private Address       address = new Address();
    private String        dailyFlag;
    private String        addressName;

    /**
     * Android creates services on the main thread, so work posted here runs on the main thread,
     * not on the IntentService worker.
     */
    private Handler handler = new Handler();

    /**
     * This channel id is the same one the JobIntentService version of this notification uses.
     */
    private static String notificationChannelId = "weather_daily_notification";
    private static int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

    public AlarmService()
    {
        super("AlarmService");
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Every resource lookup, such as the channel name string, goes through the context that
        // AppContextHelper returns.
        super.attachBaseContext(AppContextHelper.wrap(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, or one without the hour extra, is ignored.
        if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("HOUR_OF_DAY")) return;

        int hour = intent.getExtras().getInt("HOUR_OF_DAY");
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

        DebugLog.loge("hour: " + hour);

        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);
        // The flag is the current day/month/year, a space, and the scheduled hour. Example: with
        // hour 7 and another day's flag stored, a run at 07:03 passes. A second run at 07:04 finds
        // the same flag and stops. A run at 07:06 fails the minute test.
        dailyFlag = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

        if (hour == currentHour && currentMinutes <= 5
                && !SharedPreference.getString(this, "com.go.weather.gowidget.weatherwidget.DAILY_NOTIFICATION_FLAG", "").equals(dailyFlag))
        {

            // The flag is written before loading, so this hour is used up even if no address or
            // weather turns up.
            SharedPreference.setString(this, "com.go.weather.gowidget.weatherwidget.DAILY_NOTIFICATION_FLAG", dailyFlag);
            loadWeather();

        }
    }

    private void showWeatherNotification()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weather != null)
        {
            Currently currently = weather.getCurrently();
            // Math.round rounds halves up, so a converted 20.5 shows as "21°C (" plus the
            // localized summary and ")".
            String contentText = Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C (" + WeatherFormatter.getSummaryText(currently.getSummary(), this) + ")";
            // This preference is also a string; only "true", in any letter case, switches to the
            // rounded raw temperature with °F.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this)))
            {
                contentText = Math.round(currently.getTemperature())+ "\u00B0F (" + WeatherFormatter.getSummaryText(currently.getSummary(), this) + ")";
            }
            int iconId = WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon(), true);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent with request code 0
            // before this one is created.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressName)
                    .setContentText(contentText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconId);

            // Add Chanel
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel mChannel = new NotificationChannel(notificationChannelId, getString(R.string.txt_notification), notificationImportance);
                mBuilder.setChannelId(notificationChannelId);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = mBuilder.build();
            // This is an assignment, not an OR, so auto-cancel replaces the flags the builder set.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1100 makes each post replace the previous daily notification;
            // loadWeather cancels by the same id.
            mNotificationManager.notify(1100, notification);
        }
    }

    private void loadWeather()
    {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type addressType = new TypeToken<Address>()
        {
        }.getType();
        // The field is cleared so that onSuccess saves under the address chosen in this run. With
        // the current-location option it reads the stored address object; otherwise it takes the
        // first saved address.
        address = null;
        if (currentLocation)
        {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        }
        else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0)
        {
            address = Preference.getAddressList(this).get(0);
        }
        if (address == null
        ) // remove notification when don't have address or currentlocation not avaible
        {
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // An address with no geometry or location neither cancels nor shows anything.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null)
        {
            addressName = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
            // This shows cached weather at once. With no cache it shows nothing, and only a
            // successful request can post the notification.
            showWeatherNotification();
            // 900000 ms is 15 minutes. Data saved 10 minutes ago (600000 ms) is reused; data from
            // 20 minutes ago triggers a request if the network is connected.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L)
            {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            }
            else if (WeatherFormatter.isNetworkConnected(this))
            {
                handler.post(() -> requestWeather(lat, lng));
            }
        }
    }

    private void requestWeather(final double latitude, final double longitude)
    {
        new WeatherRequest(RequestType.NOTIFI_WEATHER, this).requestWeather(latitude, longitude, 0L);
    }

    @Override
    public void onSuccess(final RequestType requestType, final String response, final String extra)
    {
        if (requestType.equals(RequestType.NOTIFI_WEATHER))
        {
            // If parsing returns null, nothing is shown or saved, and any notification already
            // shown from the cache stays.
            weather = WeatherFormatter.parseWeather(response);
            showWeatherNotification();
            if (weather != null)
            {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null)
                {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }

    /**
     * Failures are ignored, leaving whatever loadWeather already showed.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String message)
    {
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
    }
}
