/*
 * Renders the transparent 5x1 weather widget as Android RemoteViews through the shared flow in
 * WeatherWidgetBase. updateWidget resolves the widget's address through the inherited pager, fills
 * a compact set of views, and hands the result to AppWidgetManager. When weather data exists it
 * shows the summary text and icon, the current temperature, today's max and min, and a clock.
 * Without weather it shows placeholders and may request a fetch, and without an address it shows
 * the empty layout. Unlike the 4x4 and 5x2 providers, it sets no humidity, UV, moon, rain or wind
 * views and binds no list adapters.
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

public class WidgetTransparentProvider_5x1 extends WeatherWidgetBase {

    @Override
    public Class getServiceClass() {
        // Returns this provider's own class as the service class.
        return WidgetTransparentProvider_5x1.class;
    }

    /**
     * The first true check picks the layout, with full height checked before minimum height and
     * large size; the plain 5x1 layout is used when none apply.
     */
    @Override
    public int getLayoutId(final Context context) {
        if (fitsFullHeight(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        } else if (fitsMinHeight(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        } else if (isLargeWidget(context)) {
			return R.layout.view_widget_transparent_5x1_hl;
		}
        return R.layout.view_widget_transparent_5x1;
    }

   @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                             final int widgetId) {
        // The AddressLoader is created once and kept in the inherited pager field for later
        // updates.
        if (pager == null) {
            pager = new AddressLoader();
        }
        int indexAddress = WidgetHelper.getAddressIndex(context, widgetId);
        // Which address is shown depends on the index stored for this widget id.
        Address address = pager.getAddress(context, indexAddress, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The widget opacity setting is applied before the branch on the address.
        applyBackgroundAlpha(context, remoteViews, widgetId, WidgetSettings.getWidgetOpacity(context));
        if (address == null) {
            // The empty-state views replace the ones built above and are pushed as they are, with
            // no click binding.
            remoteViews = buildTransparentEmptyViews(context, widgetId);
        } else {
            String idAddress = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = pager.getWeather(context, address);

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // A first date in the device zone, which both branches below overwrite with their own
            // date.
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));

            // Marks that this update itself sent a fetch request, so the refresh animation is
            // shown.
            boolean requestRefresh = false;
            if (weatherEntity != null) {
                // This offset, derived from the address and weather, drives the clock formatting
                // below.
                int offsetTime = getUtcOffset(address, weatherEntity);

                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconRes(weatherEntity.getCurrently().getSummary(),
                    weatherEntity.getCurrently().getIcon()));

                // In the "C" branch the Fahrenheit value is rounded before conversion; 71.6
                // becomes 72, and 72 is what gets converted.
                if (tempUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(
                        WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(
                        WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(
                        WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Any unit other than "C" shows the stored value rounded half up, so 71.5
                    // shows as "72".
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(
                        Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // "12h" splits the time into "hh:mm" and an AM/PM marker; otherwise "HH:mm" with
                // an empty marker view.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offsetTime, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(offsetTime, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offsetTime, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // This is called only with existing weather; the else branch handles a missing
                // forecast.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // The request needs both permission from canRequestFetch for this address id and
                // an active network connection.
                if (WidgetHelper.canRequestFetch(idAddress)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestRefresh(context, address);
                        requestRefresh = true;
                    }
                }

                // The date and clock use the current system time, because no location data is
                // available.
                remoteViews.setTextViewText(R.id.tv_widget_date,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // The four data views get "--" and the icon a fixed cloudy drawable.
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            updateRefreshState(context, widgetId);

            // This runs after updateRefreshState, and only when this call started a fetch; the
            // static refresh icon is then replaced by its animated view.
            if (requestRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents need the resolved address, so they are bound only in this branch.
            bindClickIntents(context, remoteViews, widgetId, address);
        }

        // The host receives whichever views were built, whether the empty layout or the filled
        // one.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public int getRowCount() {
        // A fixed value of 1 here; the 5x2 and 4x4 providers return 2 and 4.
        return 1;
    }
}
