/*
 * Callback that receives the radar type picked from the drop menu list.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar.dropmenu;

import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
