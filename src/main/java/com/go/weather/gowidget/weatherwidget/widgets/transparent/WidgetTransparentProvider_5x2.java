/*
 * Renders the transparent 5x2 weather widget as Android RemoteViews, relying on WeatherWidgetBase
 * for layout checks, formatting helpers and the shared pager, tempUnit and timeFormat fields.
 * updateWidget resolves the widget's address, loads its weather, fills the views and pushes them
 * through AppWidgetManager. When weather exists it shows the same detail set as the 4x4 provider:
 * summary, icon, temperatures, clock, humidity, UV, moon phase, rain probability and wind. Without
 * weather it shows "--" placeholders and may request a fetch, and without an address it shows the
 * empty layout. Unlike the 4x4 provider, it binds no list adapters and sends no data-changed
 * notification.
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

public class WidgetTransparentProvider_5x2 extends WeatherWidgetBase {

    @Override
    public Class getServiceClass() {
        // Returns this provider's own class as the service class.
        return WidgetTransparentProvider_5x2.class;
    }

    /**
     * The layouts are tried from the full-height variant down to the plain 5x2 layout, and the
     * first true check decides.
     */
    @Override
    public int getLayoutId(final Context context) {
        if (fitsFullHeight(context)) {
            return R.layout.view_widget_transparent_5x2_note8;
        } else if (fitsMinHeight(context)) {
            return R.layout.view_widget_transparent_5x2_s8;
        } else if (isLargeWidget(context)) {
			return R.layout.view_widget_transparent_5x2_hl;
		}
        return R.layout.view_widget_transparent_5x2;
    }

   @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                             final int widgetId) {
        // The loader is created lazily and kept in the inherited field, so it is reused on later
        // updates.
        if (pager == null) {
            pager = new AddressLoader();
        }
        int indexAddress = WidgetHelper.getAddressIndex(context, widgetId);
        // The stored per-widget index selects which address this widget shows.
        Address address = pager.getAddress(context, indexAddress, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The opacity setting is applied to the freshly built views.
        applyBackgroundAlpha(context, remoteViews, widgetId, WidgetSettings.getWidgetOpacity(context));
        if (address == null) {
            // Without an address, the empty-state views replace everything built above and are
            // pushed at the end.
            remoteViews = buildTransparentEmptyViews(context, widgetId);
        } else {
            // This id is used only to decide whether a fetch may be requested.
            String idAddress = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = pager.getWeather(context, address);

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // The device-zone date is overwritten below, either with the forecast's zone or with a
            // plain formatted current date.
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));

            // This is set only when this update sends a fetch, which later swaps in the animated
            // refresh icon.
            boolean requestRefresh = false;
            if (weatherEntity != null) {
                int offsetTime = getUtcOffset(address, weatherEntity);

                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.getSummaryText(weatherEntity.getCurrently().getSummary(), context));

                // The humidity fraction is turned into a rounded percent, e.g. 0.634 gives "63%".
                remoteViews.setTextViewText(R.id.tv_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconRes(weatherEntity.getCurrently().getSummary(),
                    weatherEntity.getCurrently().getIcon()));
                // This needs at least one daily entry and a numeric moon phase string; otherwise
                // get(0) or parseDouble throws and the update stops.
                remoteViews.setImageViewResource(R.id.iv_moon_phases,
                    WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

                // For "C", each value is rounded in Fahrenheit before conversion and the converted
                // result is rounded again, so 71.6 is converted as 72.
                if (tempUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(
                        WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(
                        WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(
                        WeatherFormatter.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Other units show the rounded stored value; the outer round only makes the
                    // long a whole number again.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(
                        Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // A 12-hour clock is used only for the exact string "12h", with AM/PM in a
                // separate view; otherwise a 24-hour clock and an empty marker.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offsetTime, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(offsetTime, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offsetTime, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // "(type) NN%" is built from the precipitation type and the probability; "0.5"
                // gives 50, and a fraction is cut down, not rounded, by the int cast.
                StringBuilder rainProbability = new StringBuilder();
                rainProbability.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    rainProbability.append(" ").append((int) (100 * Float.parseFloat(weatherEntity.getCurrently()
                            .getPrecipProbability() == null
                            ? "0"
                            : weatherEntity.getCurrently()
                            .getPrecipProbability())));
                } catch (NumberFormatException exception) {
                    // The space is already appended when parsing fails, so a bad value gives
                    // "(type) 0%".
                    rainProbability.append("0");
                }
                rainProbability.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());
                remoteViews.setTextViewText(R.id.tv_wind, getWindText(context, weatherEntity.getCurrently().getWindSpeed()));

                // This is called only when weather is present.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // A fetch goes out only if canRequestFetch allows it for this address id and the
                // network is connected.
                if (WidgetHelper.canRequestFetch(idAddress)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestRefresh(context, address);
                        requestRefresh = true;
                    }
                }

                // With no forecast, the date and clock are formatted from the current system time.
                remoteViews.setTextViewText(R.id.tv_widget_date,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // All eight data views are reset to "--" and the summary icon to a fixed cloudy
                // drawable.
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

            // When this call started a fetch, the static refresh icon is hidden and the animated
            // one shown.
            if (requestRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents are bound last and only when an address exists.
            bindClickIntents(context, remoteViews, widgetId, address);
        }

        // This pushes either the empty views or the filled ones for this widget id.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public int getRowCount() {
        // A fixed value of 2 here, compared with 1 and 4 in the 5x1 and 4x4 providers.
        return 2;
    }

}
