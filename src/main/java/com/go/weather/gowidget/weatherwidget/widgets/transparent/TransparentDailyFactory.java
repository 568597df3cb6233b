/*
 * Supplies the rows of a widget's daily forecast list through Android's RemoteViewsFactory
 * interface. The constructor reads the widget id, address id and temperature unit. onCreate and
 * onDataSetChanged both call loadData, which looks up the widget's address and weather, picks a
 * window of the daily data by pageIndex, and stores it in dayItems. getViewAt then turns one entry
 * of dayItems into a row, converting temperatures when the unit is Celsius. When onDataSetChanged
 * finds a pending page request for this widget, it advances pageIndex before reloading.
 */
package com.go.weather.gowidget.weatherwidget.widgets.transparent;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.DataDay;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.widgets.AddressLoader;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetHelper;
import com.go.weather.gowidget.weatherwidget.widgets.hourly.HourlyItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TransparentDailyFactory implements RemoteViewsService.RemoteViewsFactory {
  private Context context;
  /**
   * Read by getViewAt and refilled by loadData. A null entry stands for missing weather and is
   * drawn as dashes.
   */
  private volatile List<HourlyItem> dayItems = new ArrayList<>();
  private volatile String addressId = "";
  private volatile String addressName = "";
  /**
   * Holds the device default until loadData copies in the weather's own time zone, which then
   * drives the weekday label.
   */
  private volatile String timeZoneId = TimeZone.getDefault().getID();
  /**
   * Either "C" or "F". It is set from WeatherFormatter.isFahrenheit in the constructor and again
   * on each onDataSetChanged.
   */
  private volatile String tempUnit = "C";
  private volatile int appWidgetId;
  /**
   * Selects which window of days loadData shows. onDataSetChanged advances it, and it is reset to
   * 0 when it runs past the data or when weather or address is missing.
   */
  private int pageIndex = 0;
  /**
   * Holds the last row built by getViewAt and is reused as the loading view; it stays null until
   * getViewAt has run once.
   */
  private RemoteViews views;
  private AddressLoader addressLoader;

  public TransparentDailyFactory(Context context, Intent intent) {
    this.context = context;
    // A missing extra falls back to widget id 0.
    appWidgetId = intent.getIntExtra("appWidgetId", 0);
    addressId = WidgetHelper.getAddressId(this.context, appWidgetId);
    tempUnit = WeatherFormatter.isFahrenheit(context) ? "F" : "C";
    addressLoader = new AddressLoader();
  }

  @Override
  public void onCreate() {
    DebugLog.loge("mAppWidgetId: " + appWidgetId);
    this.loadData();
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public RemoteViews getViewAt(int position) {
    views = new RemoteViews(this.context.getPackageName(), R.layout.widget_transparent_daily_item);
    // A position past the end of dayItems skips all binding and returns a blank row layout that
    // still gets the click intent.
    if (position <= dayItems.size() - 1) {
      HourlyItem dayItem = dayItems.get(position);
      if (dayItem != null) {
        views.setTextViewText(R.id.tv_day_item_widget_hourly,
            WeatherFormatter.formatDate(dayItem.time, timeZoneId, "EEE"));

        views.setImageViewResource(R.id.iv_summary_item_widget_hourly,
            WeatherFormatter.getWeatherIcon(dayItem.icon));

        // Source temperatures are treated as Fahrenheit. The Celsius path converts before
        // rounding, and the Fahrenheit path only rounds.
        if (tempUnit.equals("C")) {
          views.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
              String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dayItem.temperatureMax))));
          views.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
              String.valueOf(Math.round(WeatherFormatter.fahrenheitToCelsius(dayItem.temperatureMin))));
        } else {
          views.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
              String.valueOf(Math.round(dayItem.temperatureMax)));
          views.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
              String.valueOf(Math.round(dayItem.temperatureMin)));
        }
      } else {
        views.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
        views.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
        views.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
        views.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
      }
    }

    // This fill-in intent is merged with the list's click template, so a tap on any row carries
    // the current address name and id.
    Intent intent = new Intent();
    intent.putExtra("ADDRESS_NAME", addressName);
    intent.putExtra("ADDRESS_ID", addressId);
    views.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);
    return views;
  }

  private HourlyItem toHourlyItem(DataDay day) {
    HourlyItem hourlyItem = new HourlyItem();
    hourlyItem.icon = day.getIcon();
    // The time is multiplied by 1000 before it reaches formatDate, so a seconds timestamp becomes
    // milliseconds.
    hourlyItem.time = day.getTime() * 1000L;
    hourlyItem.temperatureMin = day.getTemperatureMin();
    hourlyItem.temperatureMax = day.getTemperatureMax();
    return hourlyItem;
  }

  private void loadData() {
    int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
    Address address = addressLoader.getAddress(context, addressIndex, appWidgetId);
    WeatherEntity weather = ApplicationModules.getInstance()
        .getWeatherData(context, ApplicationModules.getAddressId(address));
    // The list is emptied before the new window is built and stays empty until addAll at the end.
    dayItems.clear();
    List<HourlyItem> newDayItems = new ArrayList<>();

    if (weather != null && address != null) {
      timeZoneId = weather.getTimezone();
      addressName = address.getFormatted_address();
      addressId = ApplicationModules.getAddressId(address);
      // Page through the daily forecast five days at a time
      if ((pageIndex - 1) * 5 >= weather.getDaily().getData().size() || (pageIndex * 5)
          >= weather.getDaily().getData().size()) {
        // The reset happens once pageIndex*5 reaches the size of the daily data; the first test
        // can only hold when the second does. With 8 days, page 2 gives 10 >= 8, so it wraps to
        // page 0.
        pageIndex = 0;
      }
      // The window runs from pageIndex*5 to (pageIndex+1)*5. When the upper bound reaches the data
      // size, offset shifts back toward the tail. With 8 days and page 1, offset is 5 and to is
      // 10; since 10 >= 8, offset becomes 5 - (10 - 7) = 2.
      int offset = pageIndex * 5;
      int to = (pageIndex + 1) * 5;
      if (to >= weather.getDaily().getData().size()) {
        offset = offset - (to - (weather.getDaily().getData().size() - 1));
      }

      // Both ends are inclusive, but only indexes below size-1 are kept. With 8 days, page 0 keeps
      // 0 to 5 (six items) and page 1 keeps 2 to 6 (five items), while getCount still reports 5
      // rows.
      for (int i = offset; i <= to; i++) {
        if (i < weather.getDaily().getData().size() - 1) {
          newDayItems.add(toHourlyItem(weather.getDaily().getData().get(i)));
        }
      }
    } else {
      pageIndex = 0;
      // Six null placeholders are added, so every row getViewAt draws shows dashes.
      for (int i = 0; i <= 5; i++) {
        newDayItems.add(null);
      }
    }
    dayItems.addAll(newDayItems);
  }

  @Override
  public void onDataSetChanged() {
    tempUnit = WeatherFormatter.isFahrenheit(context) ? "F" : "C";
    // A pending page request for this widget's id is consumed once and moves the window forward by
    // one page.
    if (WidgetHelper.pageChangeRequests.contains(String.valueOf(appWidgetId))) {
      WidgetHelper.pageChangeRequests.remove(String.valueOf(appWidgetId));
      pageIndex++;
    }
    this.loadData();
  }

  @Override
  public RemoteViews getLoadingView() {
    return views;
  }

  @Override
  public int getCount() {
    // The row count is fixed no matter how many items loadData produced; rows beyond dayItems come
    // back blank.
    return 5;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(int position) {
    // Each id is its position, and hasStableIds declares them stable.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
}
