/*
 * One callback. AirQualitySource registers these listeners with precipitationUnitNotifier.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.dataload;

public interface OnDataLoadedListener {
    void onPrecipitationUnitChanged();
}
