/*
 * One callback. AlertSource registers these listeners with pressureUnitNotifier.
 */
package com.go.weather.gowidget.weatherwidget.weather.notifiers.state;

public interface OnStateChangeListener {
    void onPressureUnitChanged();
}
