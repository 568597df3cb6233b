/*
 * Maps a widget to one entry of the saved address list held by ApplicationModules, using the
 * per-widget index that WidgetHelper keeps in preferences. It fetches the address's cached weather
 * by its address id. showNext and showPrevious step that index with wrap-around, then redraw only
 * that widget through a fresh instance of its provider class.
 */
package com.go.weather.gowidget.weatherwidget.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.widgets.appwidget.WeatherWidgetBase;
import com.utility.DebugLog;

import java.util.List;

/**
 * Reads the saved address a widget shows and its cached weather, and moves a widget to the next
 * or previous saved address. It keeps no state of its own: the index lives in WidgetHelper.
 */
public class AddressLoader {

    /**
     * The saved address at index, or null when there is none. An index past the end (an address
     * was removed) goes back to the first address.
     */
    public Address getAddress(Context context, int index, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return null;
        }
        // A stale index is repaired and saved here, so later reads for the same widget find 0
        // directly and do not write again.
        if (index < 0 || index >= addresses.size()) {
            index = 0;
            WidgetHelper.setAddressIndex(context, appWidgetId, index);
        }
        return addresses.get(index);
    }

    /**
     * The weather cached for the address, or null when none has been fetched yet.
     */
    public WeatherEntity getWeather(Context context, Address address) {
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void showNext(Context context, int appWidgetId, Class providerClass) {
        moveBy(context, appWidgetId, providerClass, 1);
    }

    public void showPrevious(Context context, int appWidgetId, Class providerClass) {
        moveBy(context, appWidgetId, providerClass, -1);
    }

    /**
     * Steps the widget's address index round the saved list, then redraws the widget with its
     * provider.
     */
    private void moveBy(Context context, int appWidgetId, Class providerClass, int step) {
        int count = ApplicationModules.getAddressList(context).size();
        if (count > 0) {
            int index = WidgetHelper.getAddressIndex(context, appWidgetId);
            // Adding count before the second modulo keeps the result non-negative for a step of
            // -1. With count 3 and index 0, (0 - 1) % 3 is -1, and (-1 + 3) % 3 is 2, the last
            // address.
            index = ((index + step) % count + count) % count;
            WidgetHelper.setAddressIndex(context, appWidgetId, index);
        }
        try {
            // The provider is built by reflection, so providerClass must be a WeatherWidgetBase
            // with a public no-argument constructor. Otherwise the error is logged and the widget
            // is not redrawn, although the new index has already been saved.
            WeatherWidgetBase provider = (WeatherWidgetBase) providerClass.newInstance();
            provider.onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
