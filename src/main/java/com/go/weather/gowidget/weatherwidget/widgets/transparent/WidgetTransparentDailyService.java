/*
 * Returns a new TransparentDailyFactory, built from this service and the incoming intent, each
 * time the widget host asks for a list factory.
 */
package com.go.weather.gowidget.weatherwidget.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentDailyFactory(this, intent);
    }
}
