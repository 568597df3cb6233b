/*
 * Renders the 5x4 transparent weather widget with the same flow as the 5x3 provider; it differs in
 * its layout set and its row count of four. updateWidget loads the widget's address via the
 * inherited loader and applies opacity. From weather data it then fills current conditions, the
 * first daily entry's high and low, precipitation, wind and a clock at the location's offset.
 * Missing weather leaves dashes and may start a fetch, while a missing address falls back to an
 * empty layout. The finished views are handed to AppWidgetManager on every path.
 */
package com.go.weather.gowidget.weatherwidget.widgets.transparent;

import android.app.Dialog;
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

public class WidgetTransparentProvider_5x4 extends WeatherWidgetBase {

  @Override
  public Class getServiceClass() {
    // Returns this provider's own class as the service class.
    return WidgetTransparentProvider_5x4.class;
  }

  @Override
  public int getLayoutId(Context context) {
    // Variants are tried in a fixed order: full-height first, then minimum-height, then large,
    // with the plain 5x4 layout as the fallback.
    if (fitsFullHeight(context)) {
      return R.layout.view_widget_transparent_5x4_note8;
    }
    if (fitsMinHeight(context)) {
      return R.layout.view_widget_transparent_5x4_s8;
    }
    if (isLargeWidget(context)) {
      return R.layout.view_widget_transparent_5x4_hl;
    }
    return R.layout.view_widget_transparent_5x4;
  }

  @Override
  public int getRowCount() {
    // Reports four rows to the base class.
    return 4;
  }

  @Override
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // The shared loader is built lazily on the first update and kept for later ones.
    if (pager == null) {
      pager = new AddressLoader();
    }

    int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);

    Address address = pager.getAddress(context, addressIndex, appWidgetId);

    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

    float widgetAlpha = WidgetSettings.getWidgetOpacity(context);

    // The alpha goes onto the freshly built views before it is known whether an address exists.
    applyBackgroundAlpha(context, views, appWidgetId, widgetAlpha);

    // A null address swaps in the empty layout, skips every binding step below, and sends that
    // layout directly to updateAppWidget.
    if (address == null) {
      // Nếu không tìm thấy địa chỉ
      views = buildTransparentEmptyViews(context, appWidgetId);
    } else {
      String addressId = ApplicationModules.getAddressId(address);

      WeatherEntity weather = pager.getWeather(context, address);
      views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

      boolean refreshing = false;

      // The device time zone supplies a first date line. Available weather replaces it with one in
      // the weather's time zone, and the no-weather path replaces it with a device-clock date.
      String dateLine = getDateLine(context, TimeZone.getDefault().getID());
      views.setTextViewText(R.id.tv_widget_date, dateLine);

      if (weather != null) {
        int offset = getUtcOffset(address, weather);
        dateLine = getDateLine(context, weather.getTimezone());
        views.setTextViewText(R.id.tv_widget_date, dateLine);
        String summary = WeatherFormatter.getSummaryText(weather.getCurrently().getSummary(), context);
        views.setTextViewText(R.id.tv_summary, summary);
        // Humidity arrives as a fraction and is shown as a rounded percent; for example, 0.25
        // shows 25%.
        views.setTextViewText(R.id.tv_humidity,
            String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");

        views.setTextViewText(R.id.tv_uv_index,
            WeatherFormatter.getUvIndexText(context, weather.getCurrently().getUvIndex()));

        int iconID = getIconRes(weather.getCurrently().getSummary(),
                weather.getCurrently().getIcon());
        views.setImageViewResource(R.id.iv_summary, iconID);
        // The moon icon depends on parsing the first daily entry's phase as a double. A
        // non-numeric string throws NumberFormatException, and an empty daily list fails at
        // get(0).
        views.setImageViewResource(R.id.iv_moon_phases,
                WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

        // For Celsius the reading is rounded in Fahrenheit, converted, then rounded once more. The
        // high and low are taken from the first daily entry.
        if (tempUnit.equals("C")) {
          views.setTextViewText(R.id.tv_temp,
              String.valueOf(
                  Math.round(WeatherFormatter.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));

          views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(
              WeatherFormatter.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
          views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(
              WeatherFormatter.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
        } else {
          // For Fahrenheit the value is rounded, and the second round cannot change a whole
          // number.
          views.setTextViewText(R.id.tv_temp,
              String.valueOf(Math.round(
                  Math.round(weather.getCurrently().getTemperature()))));
          views.setTextViewText(R.id.tv_temp_max,
              String.valueOf(Math.round(
                  Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
          views.setTextViewText(R.id.tv_temp_min,
              String.valueOf(Math.round(
                  Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
        }

        // The 12h format shows hh:mm with the AM/PM marker in a separate view, and the 24h format
        // leaves that view empty. The offset from getUtcOffset sets which local time is shown.
        if (timeFormat.equals("12h")) {
          views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offset, "hh:mm"));
          views.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(offset, "a"));
        } else {
          views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(offset, "HH:mm"));
          views.setTextViewText(R.id.tv_time_type, "");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("(").append(
            WeatherFormatter.getPrecipTypeText(context, weather.getCurrently().getPrecipType()))
            .append(")");
        // Produces "(type) NN%". A null probability counts as "0" and unparsable text becomes
        // "0". The cast truncates, so "0.357" shows 35.
        try {
          sb.append(" ").append((int) (100 * Float.parseFloat(
              weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().
                  getPrecipProbability())));
        } catch (NumberFormatException e) {
          sb.append("0");
        }
        sb.append("%");

        views.setTextViewText(R.id.tv_rain_probability, sb.toString());

        views.setTextViewText(R.id.tv_wind,
            getWindText(context, weather.getCurrently().getWindSpeed()));

        // Nếu dữ liệu quá hạn
        refreshIfStale(context, address, weather);

      } else {
        // A refresh is requested only when canRequestFetch allows it for this address and the
        // device is online. Only then is the refreshing flag set.
        boolean canFetch = WidgetHelper.canRequestFetch(addressId);
        if (canFetch && UtilsLib.isNetworkConnect(context)) {
          requestRefresh(context, address);
          refreshing = true;
        }

        // The fallback date and clock are formatted from the current system time, since there is
        // no weather time zone to use.
        views.setTextViewText(R.id.tv_widget_date,
            UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        // All weather fields show dashes and the summary image falls back to a fixed cloudy
        // drawable.
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
          views.setTextViewText(R.id.tv_widget_hour,
              UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
          views.setTextViewText(R.id.tv_time_type,
              UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
          views.setTextViewText(R.id.tv_widget_hour,
              UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
          views.setTextViewText(R.id.tv_time_type, "");
        }
      }

      // Bind locations adapter
      bindListAdapters(context, views, appWidgetId);

      // Reached on both weather paths, after the list adapters are bound.
      WeatherFormatter.notifyDataChanged(context, appWidgetId);

      WeatherFormatter.notifyDataChanged(context, appWidgetId);

      Dialog dialog = new Dialog(context);

      updateRefreshState(context, appWidgetId);

      // Only when this pass requested a fetch is the static refresh icon hidden and the animated
      // one shown.
      if (refreshing) {
        views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      }
      // Bind click intents
      bindClickIntents(context, views, appWidgetId, address);
    }

    // Pushes either the empty layout or the fully bound views to the host under this widget id.
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }
}
