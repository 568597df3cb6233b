/*
 * Creates one HourlyFactory per collection intent, passing that intent so the factory can read the
 * widget id from it.
 */
package com.go.weather.gowidget.weatherwidget.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the rows of a widget's hourly list.
 */
public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyFactory(this, intent);
    }
}
