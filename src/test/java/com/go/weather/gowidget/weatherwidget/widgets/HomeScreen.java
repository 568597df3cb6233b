/*
 * Wraps Robolectric's widget manager shadow so tests can place widgets, read the views drawn for
 * them and tap them. The constructor empties the intent filters of registered widget-provider
 * receivers, so update broadcasts reach providers only by explicit component. PartialUpdates takes
 * effect only in a test class that lists it among its shadows.
 */
package com.go.weather.gowidget.weatherwidget.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.AppRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen for widget tests: places widgets through Robolectric's ShadowAppWidgetManager,
 * which keeps the views drawn from each widget's RemoteViews, and reads and taps those views.
 */
public class HomeScreen {
    /**
     * Public so tests can change shadow settings, such as recreating views on every update.
     */
    public final ShadowAppWidgetManager widgets;

    /** A partial update is applied onto the widget's views as they are, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply runs the update's actions on the view already drawn, so anything earlier
            // updates set that this one does not touch stays as it was.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    public HomeScreen(Application app) {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The system hands a widget update only to the provider it names; Robolectric hands it to
        // every provider whose filter matches its action too.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                // An empty filter matches no action.
                receiver.intentFilter = new IntentFilter();
            }
        }
    }

    /** Places a widget, which shows a plain framework layout until its provider draws it. */
    public int place(Class<? extends AppWidgetProvider> provider) {
        return widgets.createWidget(provider, android.R.layout.simple_list_item_1);
    }

    public View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    public String text(int widgetId, int viewId) {
        // Throws ClassCastException when the view is not a TextView, and NullPointerException when
        // the widget has no view with that id.
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    public void tap(int widgetId, int viewId) throws InterruptedException {
        view(widgetId, viewId).performClick();
        AppRunner.run(100);
    }
}
