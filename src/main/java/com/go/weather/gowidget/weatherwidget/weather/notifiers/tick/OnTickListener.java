/*
 * One callback. HourlySource registers these listeners with temperatureUnitNotifier.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.tick;

public interface OnTickListener {
    void onTemperatureUnitChanged();
}
