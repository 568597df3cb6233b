/*
 * Returns the eight overlay entries while the static useOverlayTypes flag is true, which is its
 * starting value, and otherwise the eleven basic radar layers, built fresh on each call.
 */
package com.go.weather.gowidget.weatherwidget.radar.overlay;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;

import java.util.List;

public class RadarTypeProvider {
    public static boolean useOverlayTypes = true;

    public static List<RadarType> loadRadarTypes(Context context) {
        return useOverlayTypes ? RadarOverlay.buildOverlayTypes(context)
                : BasicRadarTypes.buildRadarTypes(context);
    }
}
