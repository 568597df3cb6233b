/*
 * Marker view type for activities, adding nothing beyond BaseView.
 */
package com.go.weather.gowidget.weatherwidget.base;

public interface ActivityView extends BaseView {
}
