/*
 * Renders the transparent 4x4 home-screen weather widget as Android RemoteViews, using helpers and
 * fields inherited from WeatherWidgetBase. For one widget id, updateWidget looks up a stored
 * address index, loads that address and its weather through the shared pager, fills text and image
 * views, and pushes the result with AppWidgetManager.updateAppWidget. It draws three states: no
 * address (an empty layout), an address without weather (placeholders and perhaps a fetch
 * request), and an address with weather (current conditions, today's range and extra details). The
 * inherited tempUnit and timeFormat fields choose the temperature unit and the clock style.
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

public class WidgetTransparentProvider_4x4 extends WeatherWidgetBase {

    @Override
    public Class getServiceClass() {
        // Returns this provider's own class as the service class.
        return WidgetTransparentProvider_4x4.class;
    }

    /**
     * The checks run in order and the first true one wins, so when both fitsFullHeight and
     * fitsMinHeight hold, the full-height layout is used; the plain 4x4 layout is the fallback
     * when none hold.
     */
    @Override
    public int getLayoutId(final Context context) {
        if (fitsFullHeight(context)) {
            return R.layout.view_widget_transparent_4x4_note8;
        } else if (fitsMinHeight(context)) {
            return R.layout.view_widget_transparent_4x4_s8;
        } else if (isLargeWidget(context)) {
			return R.layout.view_widget_transparent_4x4_hl;
		}
        return R.layout.view_widget_transparent_4x4;
    }

    @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                             final int widgetId) {
        // pager is an inherited field that is created on the first update and reused afterwards,
        // so later updates share one AddressLoader.
        if (pager == null) {
            pager = new AddressLoader();
        }
        // The address index is looked up by widget id, so each placed widget resolves its own
        // address.
        int indexAddress = WidgetHelper.getAddressIndex(context, widgetId);
        Address address = pager.getAddress(context, indexAddress, widgetId);
        // The layout is chosen again on every update, so the result of the size checks is applied
        // each time the widget redraws.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The opacity value comes from WidgetSettings and is applied to the views just built.
        applyBackgroundAlpha(context, remoteViews, widgetId, WidgetSettings.getWidgetOpacity(context));
        if (address == null) {
            // With no address, the views built above are replaced by those from
            // buildTransparentEmptyViews, and that replacement is what gets pushed at the end;
            // none of the binding in the else branch runs.
            remoteViews = buildTransparentEmptyViews(context, widgetId);
        } else {
            // idAddress is read only by the no-weather branch, where it gates the fetch request.
            String idAddress = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = pager.getWeather(context, address);

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This device-zone date is a starting value: the weather branch overwrites it using
            // the forecast's time zone, and the no-weather branch overwrites it with a formatted
            // current date.
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, TimeZone.getDefault().getID()));

            // Becomes true only when this call itself starts a fetch, and later switches the
            // refresh icon to its animated view.
            boolean requestRefresh = false;
            if (weatherEntity != null) {
                int offsetTime = getUtcOffset(address, weatherEntity);

                remoteViews.setTextViewText(R.id.tv_widget_date, getDateLine(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.getSummaryText(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a percent and rounded half up, e.g. 0.634 gives
                // 63.4, which shows as "63%", and 0.635 gives "64%".
                remoteViews.setTextViewText(R.id.tv_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.getUvIndexText(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconRes(weatherEntity.getCurrently().getSummary(),
                    weatherEntity.getCurrently().getIcon()));
                // This requires the daily list to hold at least one entry whose moon phase string
                // parses as a number; otherwise get(0) or parseDouble throws and the update stops.
                // Today's max and min below read the same first entry.
                remoteViews.setImageViewResource(R.id.iv_moon_phases,
                    WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

                // Stored temperatures are treated as Fahrenheit: they are rounded first and then
                // converted, so 71.6 becomes 72 and the Celsius text is derived from 72, not 71.6.
                if (tempUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(
                        Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // The inner round gives a long and the outer round turns it back into a whole
                    // number, so 71.6 shows as "72".
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(
                        Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(
                        Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Only the exact value "12h" gives a 12-hour clock, with the AM/PM marker ("a") in
                // its own view; any other value shows a 24-hour clock and leaves the marker view
                // empty.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offsetTime, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(offsetTime, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offsetTime, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // The text is built as "(type) NN%", with the percent cut down rather than rounded
                // by the int cast; a probability string of "0.5" gives "(type) 50%", and a null
                // probability is treated as "0".
                StringBuilder rainProbability = new StringBuilder();
                rainProbability.append("(").append(WeatherFormatter.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    rainProbability.append(" ").append((int) (100 * Float.parseFloat(weatherEntity.getCurrently()
                            .getPrecipProbability() == null
                            ? "0"
                            : weatherEntity.getCurrently()
                            .getPrecipProbability())));
                } catch (NumberFormatException exception) {
                    // The space is appended before the parse runs, so an unparseable probability
                    // still reads "(type) 0%".
                    rainProbability.append("0");
                }
                rainProbability.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());
                remoteViews.setTextViewText(R.id.tv_wind, getWindText(context, weatherEntity.getCurrently().getWindSpeed()));

                // This runs only when weather exists; with no weather, the branch below asks for a
                // fetch directly instead.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // A fetch is requested only when canRequestFetch allows it for this address id and
                // the device has a network connection; otherwise the placeholders are shown and
                // nothing is requested.
                if (WidgetHelper.canRequestFetch(idAddress)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        requestRefresh(context, address);
                        requestRefresh = true;
                    }
                }

                // With no forecast there is no location zone, so the date and clock come from the
                // current system time and are formatted by UtilsLib with fixed patterns.
                remoteViews.setTextViewText(R.id.tv_widget_date,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // Each data field shows "--" and the summary icon uses a fixed cloudy drawable, so
                // the layout never shows blank values.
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

            // The 4x4 variant also binds list adapters and sends a data-changed notification for
            // this widget id; the 5x1 and 5x2 providers do neither.
            bindListAdapters(context, remoteViews, widgetId);
            WeatherFormatter.notifyDataChanged(context, widgetId);
            updateRefreshState(context, widgetId);

            // The static refresh icon is hidden and the animated one shown only when this update
            // started a fetch.
            if (requestRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents are bound only when an address exists, because the address is passed
            // in.
            bindClickIntents(context, remoteViews, widgetId, address);
        }

        // This runs for all three states and pushes either the empty views or the filled ones to
        // the host.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public int getRowCount() {
        // A fixed value of 4 for this provider; the 5x1 and 5x2 providers return 1 and 2.
        return 4;
    }

}
