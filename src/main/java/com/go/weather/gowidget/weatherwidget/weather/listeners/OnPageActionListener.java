/*
 * A page callback with three no-argument events: hide, refresh and show.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

public interface OnPageActionListener {
    void onHide();

    void onRefresh();

    void onShow();
}
