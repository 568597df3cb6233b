/*
 * One callback. ForecastSource registers these listeners with windSpeedUnitNotifier.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.refresh;

public interface OnRefreshListener {
    void onWindSpeedUnitChanged();
}
