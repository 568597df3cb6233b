/*
 * Runs the same daily weather notification as the alarm-driven service, but as JobIntentService
 * work, which the system runs on a background thread. onHandleWork checks the HOUR_OF_DAY extra
 * against the local time and a per-day flag. loadWeather then picks an address and shows cached
 * weather. A stale cache leads to a request posted to the main-thread handler, whose reply reaches
 * onSuccess. Times are formatted with Joda through formatDateTime.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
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
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback
{
    private WeatherEntity weather;
    private Address       address = new Address();
    private String        dailyFlag;
    /**
     * Created during construction on the main thread. Requests posted here run there, possibly
     * after onHandleWork has already returned.
     */
    private Handler       handler = new Handler();
    private String addressName;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(AppContextHelper.wrap(newBase));
    }


    @Override
    protected void onHandleWork(Intent intent)
    {
        DebugLog.loge("");
        // Work with no extras, or without the hour extra, is dropped.
        if (intent.getExtras() == null || !intent.getExtras().containsKey("HOUR_OF_DAY")) return;

        int hour = intent.getExtras().getInt("HOUR_OF_DAY");
        int currentHour = Integer.parseInt(formatDateTime(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(formatDateTime(System.currentTimeMillis(), "mm"));

        DebugLog.loge("hour: " + hour);

        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);
        // The flag joins today's day/month/year with the target hour. Example: with target 8 and
        // yesterday's flag stored, a run at 08:02 loads weather. A retry at 08:03 matches the flag
        // and stops. A run at 08:07 is outside the five-minute window.
        dailyFlag = formatDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

        if (hour == currentHour && currentMinutes <= 5
                && !SharedPreference.getString(this, "com.go.weather.gowidget.weatherwidget.DAILY_NOTIFICATION_FLAG", "").equals(dailyFlag))
        {

            // The flag is saved before loading, so this slot counts as used even if nothing is
            // shown.
            SharedPreference.setString(this, "com.go.weather.gowidget.weatherwidget.DAILY_NOTIFICATION_FLAG", dailyFlag);
            loadWeather();

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DebugLog.loge("");
    }

    /**
     * Formats epoch milliseconds with a Joda pattern in the formatter's zone, which by default is
     * the device time zone, so "HH" gives the local hour from 0 to 23.
     */
    private String formatDateTime(long datetime, String pattern)
    {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
        formatter.withLocale(Locale.ENGLISH);
        return formatter.print(datetime);
    }

    private void showWeatherNotification()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null)
        {
            Currently currently = weather.getCurrently();
            // Math.round rounds halves up, so a converted 19.5 shows as 20°C followed by the
            // localized summary in brackets.
            String contentText = Math.round(WeatherFormatter.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C (" + WeatherFormatter.getSummaryText(currently.getSummary(), this) + ")";
            // This preference is read as a string; only "true", in any letter case, selects the
            // rounded raw value with °F.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this)))
            {
                contentText = Math.round(currently.getTemperature())+ "\u00B0F (" + WeatherFormatter.getSummaryText(currently.getSummary(), this) + ")";
            }
            int iconId = WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon(), true);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressName)
                    .setContentText(contentText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconId);

            // Add Chanel
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // This channel id matches the alarm service's, so both services post to one
                // user-visible channel.
                String id = "weather_daily_notification";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(id, getString(R.string.txt_notification), importance);
                mBuilder.setChannelId(id);

                assert mNotificationManager != null;
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = mBuilder.build();
            // The plain assignment replaces the builder's flags with auto-cancel alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            assert mNotificationManager != null;
            // Id 1100 is shared with the cancel in loadWeather and with the alarm service, so a
            // newer notification replaces an older one.
            mNotificationManager.notify(1100, notification);

        }

    }

    private void loadWeather()
    {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new com.google.gson.reflect.TypeToken<Address>()
        {
        }.getType();
        // The field is cleared first, so a missing address leads to the cancel below instead of
        // reusing an address from an earlier run of this instance.
        address = null;
        if (currentLocation)
        {
            // Current-location mode reads the saved address object through its Gson type.
            // Otherwise the first saved address is used and the rest are ignored.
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
        // Coordinates need both geometry and location; without them nothing is shown or cancelled.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null)
        {
            addressName = address.getFormatted_address();
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
            // The cache is shown first, so a stale entry stays visible until a refresh replaces
            // it.
            showWeatherNotification();
            // Fresh means saved less than 900000 ms (15 minutes) ago. A 14-minute-old entry is
            // reused; a 16-minute-old one is refreshed, but only when the network is connected.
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
        // The reply comes back through onSuccess of this instance, which is passed as the
        // callback.
        new WeatherRequest(RequestType.NOTIFI_WEATHER, this).
                requestWeather(latitude, longitude, 0L);
    }

    @Override
    public void onSuccess(final RequestType requestType, final String response, final String extra)
    {
        if (requestType.equals(RequestType.NOTIFI_WEATHER))
        {
            // A null parse saves nothing. Otherwise the entry is stamped with the current time and
            // stored under the address id, which starts a new 15-minute window.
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
     * Errors are ignored: there is no retry, and the shown notification does not change.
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
