/*
 * Renders the two-row transparent weather widget. Beyond the one-row widget's time, date, summary
 * and temperatures, it adds humidity, UV index, moon phase, precipitation and wind. updateWidget
 * finds the address through the lazily created AddressLoader and builds the layout chosen by
 * screen fit. It then shows the empty layout, fills every field from cached weather, or shows
 * dashes and may start a fetch. The refresh spinner and click intents are handled only when an
 * address exists, and the views are pushed last.
 */
package com.go.weather.gowidget.weatherwidget.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.utils.DateFormatter;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.widgets.AddressLoader;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetHelper;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetSettings;
import com.go.weather.gowidget.weatherwidget.widgets.appwidget.WeatherWidgetBase;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_4x2 extends WeatherWidgetBase {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        // Two rows for this size.
        return 2;
    }

    @Override
    public int getLayoutId(Context context) {
        // As in the other sizes, the first passing check picks the layout: full height, then
        // minimum height, then large, then the plain layout.
        return fitsFullHeight(context) ? R.layout.view_widget_transparent_4x2_note8 :
                fitsMinHeight(context) ? R.layout.view_widget_transparent_4x2_s8 :
                        isLargeWidget(context) ? R.layout.view_widget_transparent_4x2_hl :
                                R.layout.view_widget_transparent_4x2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews;

        // The loader is shared across updates once created and provides both the address and its
        // cached weather.
        if (pager == null) pager = new AddressLoader();

        // The index is stored per widget id, so each placed widget can track its own location.
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address currentAddress = pager.getAddress(context, addressIndex, appWidgetId);

        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The opacity comes from one app-wide setting but is applied to this widget id's views.
        applyBackgroundAlpha(context, remoteViews, appWidgetId, WidgetSettings.getWidgetOpacity(context));

        if (currentAddress == null) {
            // Replaces the views built above, so the opacity set on them does not carry over, and
            // no click intents or spinner are set for this case.
            remoteViews = buildTransparentEmptyViews(context, appWidgetId);
        }
        else {
            // Becomes true only when the no-cache branch starts a fetch.
            boolean needRequestFetch = false;
            String addressId = ApplicationModules.getAddressId(currentAddress);
            WeatherEntity weatherEntity = pager.getWeather(context, currentAddress);
            remoteViews.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, getDateLine(context, TimeZone.getDefault().getID())));
            if (weatherEntity != null) {
                // The location's offset is used for the hour so it shows the place's local time.
                int utcOffset = getUtcOffset(currentAddress, weatherEntity);
                // The location's time zone replaces the device-zone date set just above.
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is scaled by 100 and rounded, so 0.634 shows as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconRes(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // The moon phase string of today's first daily entry is parsed with
                // Double.parseDouble and nothing here catches errors, so a null or non-numeric
                // value ends updateWidget with an exception.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                // Any unit other than "C" shows rounded stored values; for "C" the value is
                // rounded before and after fahrenheitToCelsius.
                if (tempUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    // High and low read the first daily entry, which must exist.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // 12h mode splits the hour and the AM/PM marker into two views; 24h mode blanks
                // the marker.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(utcOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(utcOffset, "a"));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(utcOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Builds text of the form "(<precip type>) 50%": the probability string is parsed
                // as a float, scaled by 100 and truncated by the int cast, so "0.5" gives 50 and
                // "0.359" gives 35.
                StringBuilder rainProbability = new StringBuilder();
                rainProbability.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // A null probability is read as "0", which gives 0%.
                    rainProbability.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                }
                catch (NumberFormatException e) {
                    // Text that is not a number also falls back to 0, so a number always comes
                    // before the "%".
                    rainProbability.append(" ").append(0);
                }
                rainProbability.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());
                // Wind text is built by getWindText from the raw current wind speed.
                remoteViews.setTextViewText(R.id.tv_wind, getWindText(context, weatherEntity.getCurrently().getWindSpeed()));
                // Only cached data goes through refreshIfStale; the other branch uses
                // requestRefresh.
                refreshIfStale(context, currentAddress, weatherEntity);
            }
            else {
                // A fetch needs both WidgetHelper's permission for this address id and a network
                // connection, and the network is checked only when permission is granted.
                if (WidgetHelper.canRequestFetch(addressId) && UtilsLib.isNetworkConnect(context)) {
                    needRequestFetch = true;
                    requestRefresh(context, currentAddress);
                }
                // Without cached weather, the date uses the device clock with a fixed "EEEE, MMMM
                // dd" pattern instead of getDateLine.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // Every data field gets "--", while the moon phase image is left as the layout
                // defines it.
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    // There is no location offset without cached data, so the device clock is
                    // shown.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // This call takes no views, so the spinner toggle for a fetch started in this call is
            // applied to these RemoteViews right after.
            updateRefreshState(context, appWidgetId);

            if (needRequestFetch) {
                // The static refresh icon gives way to its animation while the requested fetch
                // runs.
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents depend on the resolved address, so only this path binds them.
            bindClickIntents(context, remoteViews, appWidgetId, currentAddress);
        }

        // Pushes the filled views or the empty layout, whichever this call built.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
