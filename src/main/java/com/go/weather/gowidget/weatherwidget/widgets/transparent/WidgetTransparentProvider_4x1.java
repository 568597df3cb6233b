/*
 * Renders the one-row transparent weather widget into RemoteViews and pushes it to the
 * AppWidgetManager. updateWidget finds the widget's address through the shared AddressLoader and
 * builds the layout chosen by screen fit. It then takes one of three paths. With no address it
 * shows the empty layout. With cached weather it fills the time, date, summary and today's
 * temperatures. Without cached weather it shows dashes and the device clock, and may start a fetch
 * that swaps the refresh icon for its animation. Click intents are bound and the views are pushed
 * last.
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

public class WidgetTransparentProvider_4x1 extends WeatherWidgetBase {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        // One row for this size; the two- and three-row variants below return 2 and 3.
        return 1;
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks run in order and the first true one wins, so a screen that passes both
        // fitsFullHeight and fitsMinHeight gets the note8 layout; the plain layout is used only
        // when all three fail.
        return fitsFullHeight(context) ? R.layout.view_widget_transparent_4x1_note8 :
                fitsMinHeight(context) ? R.layout.view_widget_transparent_4x1_s8 :
                        isLargeWidget(context) ? R.layout.view_widget_transparent_4x1_hl :
                                R.layout.view_widget_transparent_4x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews;

        // pager is created lazily on the first update and then reused, and it supplies both the
        // address and its cached weather.
        if (pager == null) pager = new AddressLoader();
        // The address index is looked up per widget id, so two widgets of this size can show
        // different places.
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address currentAddress = pager.getAddress(context, addressIndex, appWidgetId);

        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // This date uses the device time zone for now; it is overwritten with the location's zone
        // once cached weather is found.
        remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));
        applyBackgroundAlpha(context, remoteViews, appWidgetId, WidgetSettings.getWidgetOpacity(context));

        // With no address, the views built above, including this date and opacity, are dropped and
        // replaced by the empty layout, and no click intents are bound.
        if (currentAddress == null) {
            remoteViews = buildTransparentEmptyViews(context, appWidgetId);
        }
        else {
            // Becomes true only when a fetch is started below; it later switches the refresh icon
            // to its animation.
            boolean needRequestFetch = false;
            String addressId = ApplicationModules.getAddressId(currentAddress);
            WeatherEntity weatherEntity = pager.getWeather(context, currentAddress);
            remoteViews.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
            if (weatherEntity != null) {
                // The location's offset drives the hour text, so the widget shows the place's
                // clock rather than the device's.
                int utcOffset = getUtcOffset(currentAddress, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconRes(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Any unit other than "C" shows the stored value rounded, with no conversion; for
                // "C" the value is rounded, passed through fahrenheitToCelsius and rounded again,
                // so 71.6 becomes 72 before conversion.
                if (tempUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    // Today's high and low come from the first daily entry, so the daily list must
                    // hold at least one item.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // In 12h mode the hour and the AM/PM marker ("a") go to separate views; in 24h
                // mode the marker view is set to empty text.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(utcOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(utcOffset, "a"));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(utcOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Cached data is handed to refreshIfStale here, while the no-cache path below
                // calls requestRefresh directly.
                refreshIfStale(context, currentAddress, weatherEntity);
            }
            else {
                // A fetch starts only if WidgetHelper allows one for this address id and the
                // device is online; because of the short-circuit, the network is checked only when
                // the first test passes.
                if (WidgetHelper.canRequestFetch(addressId) && UtilsLib.isNetworkConnect(context)) {
                    needRequestFetch = true;
                    requestRefresh(context, currentAddress);
                }
                // No cached weather here, so the date falls back to the device time zone
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));
                // Dashes and the default cloudy icon stand in until weather data arrives.
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    // With no cached entity there is no location offset, so the device clock is
                    // formatted instead.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // updateRefreshState takes no views, so the spinner state for a fetch started in this
            // call is set directly on these RemoteViews just after it.
            updateRefreshState(context, appWidgetId);

            if (needRequestFetch) {
                // Hides the static refresh icon and shows its animated counterpart while the fetch
                // requested above runs.
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents need the resolved address, so they are bound only on this path.
            bindClickIntents(context, remoteViews, appWidgetId, currentAddress);
        }
        // Pushes either the filled views or the empty layout chosen above, replacing what the host
        // showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
