package com.go.weather.gowidget.weatherwidget.activities.radar;

import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;

/**
 * Called with the overlay type picked in the drop menu.
 */
public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
