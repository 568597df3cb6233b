/*
 * Builds the rows for one widget's hourly collection view. loadData reads the widget's address and
 * cached weather, keeps the hours not yet ended and cuts out the page at pageIndex. getViewAt then
 * turns each item into a row using the units read at load time. onDataSetChanged moves on one page
 * when it finds the widget id in WidgetHelper.hourlyWidgetIds. The list is always five rows long.
 */
package com.go.weather.gowidget.weatherwidget.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.DataHour;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.widgets.AddressLoader;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows of a widget's hourly list: five hours from the current one, at the place's time. Each page
 * request for the widget (WidgetHelper.hourlyWidgetIds) moves on five hours, and the pages wrap
 * round to the first one after the last hour.
 */
public class HourlyFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final int PAGE_SIZE = 5;

    private final Context context;
    private final int appWidgetId;
    private final AddressLoader addressLoader = new AddressLoader();
    /**
     * loadData replaces the list as a whole rather than changing it, and getViewAt takes one
     * reference to it, so a row never sees a half-built list.
     */
    private volatile List<HourlyItem> hourlyItems = new ArrayList<>();
    /**
     * The time zone used to format the hours; it stays at the device's zone until weather with its
     * own zone has been loaded.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private volatile boolean fahrenheit;
    private volatile boolean hour12;
    /**
     * The page number, in steps of PAGE_SIZE, into the coming hours. It goes back to 0 when it
     * runs past the end or there is no data.
     */
    private int pageIndex = 0;

    public HourlyFactory(Context context, Intent intent) {
        this.context = context;
        // Widget id 0 is used when the intent carries no such extra.
        appWidgetId = intent.getIntExtra("appWidgetId", 0);
    }

    @Override
    public void onCreate() {
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        // Set.remove returns true only if the id was present, so each request is used up and turns
        // exactly one page.
        if (WidgetHelper.hourlyWidgetIds.remove(String.valueOf(appWidgetId))) {
            pageIndex++;
        }
        loadData();
    }

    private void loadData() {
        fahrenheit = WeatherFormatter.isFahrenheit(context);
        hour12 = WeatherFormatter.is12HourFormat(context);
        List<HourlyItem> items = new ArrayList<>();
        Address address = addressLoader.getAddress(context, WidgetHelper.getAddressIndex(context, appWidgetId), appWidgetId);
        WeatherEntity weather = address == null ? null : addressLoader.getWeather(context, address);
        if (weather != null && weather.getHourly() != null && weather.getHourly().getData() != null) {
            timeZoneId = weather.getTimezone();
            // Hours that have already ended are skipped.
            long now = System.currentTimeMillis();
            List<HourlyItem> coming = new ArrayList<>();
            for (DataHour hour : weather.getHourly().getData()) {
                // Times are in seconds, and an hour still counts while it is under way; an hour
                // starting at 10:00, for example, is kept until 11:00.
                if (hour.getTime() * 1000L + DateUtils.HOUR_IN_MILLIS > now) {
                    coming.add(toHourlyItem(hour));
                }
            }
            // With 12 coming hours, pages 0, 1 and 2 start at items 0, 5 and 10. Page 3 would
            // start at 15, past the end, so it goes back to page 0.
            if (pageIndex * PAGE_SIZE >= coming.size()) {
                pageIndex = 0;
            }
            // The last page may be short: page 2 of 12 hours holds only items 10 and 11.
            for (int i = pageIndex * PAGE_SIZE; i < coming.size() && i < (pageIndex + 1) * PAGE_SIZE; i++) {
                items.add(coming.get(i));
            }
        } else {
            pageIndex = 0;
        }
        hourlyItems = items;
    }

    private HourlyItem toHourlyItem(DataHour hour) {
        HourlyItem item = new HourlyItem();
        item.time = hour.getTime() * 1000L;
        item.icon = hour.getIcon();
        item.temperature = hour.getTemperature();
        return item;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_hourly_item);
        List<HourlyItem> items = hourlyItems;
        if (position < items.size()) {
            HourlyItem item = items.get(position);
            views.setTextViewText(R.id.tv_hour_item_widget_hourly,
                    WeatherFormatter.formatDate(item.time, timeZoneId, hour12 ? "h a" : "HH:mm"));
            views.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherFormatter.getWeatherIcon(null, item.icon, false));
            // Stored values are Fahrenheit, so they are converted only when Celsius is shown, then
            // rounded to a whole degree by Math.round.
            double temperature = fahrenheit ? item.temperature : WeatherFormatter.fahrenheitToCelsius(item.temperature);
            views.setTextViewText(R.id.tv_temp_item_widget_hourly, String.valueOf(Math.round(temperature)));
        } else {
            // Rows beyond the loaded items, which exist because the count is fixed at five, show
            // dashes and no icon.
            views.setTextViewText(R.id.tv_hour_item_widget_hourly, "--");
            views.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
            views.setTextViewText(R.id.tv_temp_item_widget_hourly, "--");
        }
        // Taps on a row fill in the provider's hourly template, which asks for the next page.
        views.setOnClickFillInIntent(R.id.ll_item_widget_hourly, new Intent());
        return views;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getCount() {
        // The count is fixed at PAGE_SIZE whatever was loaded, so the list keeps the same height
        // on every page, including a short last one.
        return PAGE_SIZE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
