/*
 * Root marker interface for every view type a presenter can attach.
 */
package com.go.weather.gowidget.weatherwidget.base;

public interface BaseView {
}
