/*
 * Renders the three-row transparent weather widget. It shows the same current fields as the
 * two-row widget and binds list adapters for further rows. updateWidget finds the address through
 * the lazily created AddressLoader and builds the layout chosen by screen fit. It then shows the
 * empty layout, fills the fields from cached weather, or shows dashes and may start a fetch. With
 * an address, it binds the list adapters and calls notifyDataChanged before setting refresh state,
 * spinner and click intents. It pushes the views last.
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

public class WidgetTransparentProvider_4x3 extends WeatherWidgetBase {

    @Override
    public Class getServiceClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        // Three rows for this size.
        return 3;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first passing check chooses the layout, in the order full height, minimum height,
        // large, then plain.
        return fitsFullHeight(context) ? R.layout.view_widget_transparent_4x3_note8 :
                fitsMinHeight(context) ? R.layout.view_widget_transparent_4x3_s8 :
                        isLargeWidget(context) ? R.layout.view_widget_transparent_4x3_hl :
                                R.layout.view_widget_transparent_4x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews;

        // The loader is created once per instance and reused for later updates.
        if (pager == null) pager = new AddressLoader();

        // Each widget id keeps its own address index, so several three-row widgets can show
        // different places.
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address currentAddress = pager.getAddress(context, addressIndex, appWidgetId);

        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, getDateLine(context, TimeZone.getDefault().getID())));
        // Opacity from the app-wide setting is applied to these views.
        applyBackgroundAlpha(context, remoteViews, appWidgetId, WidgetSettings.getWidgetOpacity(context));

        if (currentAddress == null) {
            // The views built above, with their date and opacity, are dropped here in favour of
            // the empty layout, and no list adapters, spinner or click intents are set.
            remoteViews = buildTransparentEmptyViews(context, appWidgetId);
        }
        else {
            // Set only when the no-cache branch starts a fetch; it controls the spinner near the
            // end.
            boolean needRequestFetch = false;
            String addressId = ApplicationModules.getAddressId(currentAddress);
            WeatherEntity weatherEntity = pager.getWeather(context, currentAddress);
            remoteViews.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
            if (weatherEntity != null) {
                // The offset for the location drives the hour text.
                int utcOffset = getUtcOffset(currentAddress, weatherEntity);
                // The location's time zone overrides the device-zone date set above.
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                // Scaled by 100 and rounded, so 0.634 is shown as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconRes(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Double.parseDouble on today's moon phase string is not guarded here, so a null
                // or non-numeric value throws out of updateWidget.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                // Units other than "C" show rounded stored values; for "C" the value is rounded,
                // converted with fahrenheitToCelsius and rounded again.
                if (tempUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    // The first daily entry supplies today's high and low, so the list cannot be
                    // empty here.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // 12h mode puts the AM/PM marker in its own view; 24h mode sets it to empty text.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(utcOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(utcOffset, "a"));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(utcOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Produces "(<precip type>) NN%", where NN is the parsed probability times 100,
                // truncated by the cast: "0.5" gives 50 and "0.359" gives 35.
                StringBuilder rainProbability = new StringBuilder();
                rainProbability.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // Null is read as "0" before parsing, giving 0%.
                    rainProbability.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                }
                catch (NumberFormatException e) {
                    // Text that is not a number also yields 0, keeping a number in front of the
                    // "%".
                    rainProbability.append(" ").append(0);
                }
                rainProbability.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());
                // getWindText formats the raw current wind speed.
                remoteViews.setTextViewText(R.id.tv_wind, getWindText(context, weatherEntity.getCurrently().getWindSpeed()));
                refreshIfStale(context, currentAddress, weatherEntity);
            }
            else {
                // A fetch is started only when WidgetHelper permits it for this address id and the
                // device is online.
                if (WidgetHelper.canRequestFetch(addressId) && UtilsLib.isNetworkConnect(context)) {
                    needRequestFetch = true;
                    requestRefresh(context, currentAddress);
                }
                // The no-cache date uses the device clock and a fixed "EEEE, MMMM dd" pattern
                // rather than getDateLine.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // All data fields show "--", and the moon phase image keeps its layout default.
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
                    // With no cached weather there is no location offset, so device time is shown.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // The list adapters are bound on both the cached and no-cache paths, before the views
            // are pushed, so the list rows stay attached whether or not current data exists.
            bindListAdapters(context, remoteViews, appWidgetId);

            // Called for the same widget id right after the adapters are bound, on every update
            // that has an address.
            WeatherFormatter.notifyDataChanged(context, appWidgetId);

            // takes no views, so the spinner state for a fetch started in this call is applied to
            // these RemoteViews just after.
            updateRefreshState(context, appWidgetId);

            if (needRequestFetch) {
                // Replaces the static refresh icon with its animation while the requested fetch
                // runs.
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents need the resolved address, so they are bound only here.
            bindClickIntents(context, remoteViews, appWidgetId, currentAddress);
        }
        // Sends the filled views or the empty layout to the host for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
