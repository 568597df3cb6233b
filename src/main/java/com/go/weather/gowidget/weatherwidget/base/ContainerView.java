/*
 * Marker type for widget containers, extending ActivityView without adding members.
 */
package com.go.weather.gowidget.weatherwidget.base;

public interface ContainerView extends ActivityView {
}
