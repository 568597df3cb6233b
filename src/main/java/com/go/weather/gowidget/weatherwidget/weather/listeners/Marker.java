/*
 * Declares no methods; implementing it only adds the Marker type.
 */
package com.go.weather.gowidget.weatherwidget.weather.listeners;

public interface Marker {

}
