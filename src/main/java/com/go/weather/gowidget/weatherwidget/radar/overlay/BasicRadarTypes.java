/*
 * Builds a new ordered list of eleven radar layer entries on each call. Each entry pairs a
 * localized label with its RadarLayerType name, which serves as the identifier, plus an inactive
 * and an active drawable. The list order is the order of the add calls.
 */
package com.go.weather.gowidget.weatherwidget.radar.overlay;

import android.content.Context;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class BasicRadarTypes {
    public static List<RadarType> buildRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();

        // The identifier is the enum constant's name, for example "TEMPERATURE", so code that
        // reads the entry must compare against RadarLayerType names and not against labels.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_temperature),
                RadarLayerType.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_fell_live),
                RadarLayerType.APPARENT_TEMPERATURE.toString(),
                R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));

        // RADAR and PRECIPITATION_RATE use the same rain icons, so only the label and the
        // identifier tell these two entries apart.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_radar),
                RadarLayerType.RADAR.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_forecast),
                RadarLayerType.PRECIPITATION_RATE.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_speed),
                RadarLayerType.WIND_SPEED.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_gust),
                RadarLayerType.WIND_GUST.toString(),
                R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_dew_point),
                RadarLayerType.DEW_POINT.toString(),
                R.drawable.ic_swell, R.drawable.ic_swell_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_index_uv),
                RadarLayerType.UV_INDEX.toString(),
                R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_msl_pressure),
                RadarLayerType.SEA_LEVEL_PRESSURE.toString(),
                R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // replaceAll removes every colon from the label, so a resource text such as "X:" is shown
        // as "X".
        radarTypes.add(new RadarType(context.getString(R.string.lbl_ozone)
                .replaceAll("\\:", ""),
                RadarLayerType.OZONE.toString(),
                R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_emoji),
                RadarLayerType.EMOJI.toString(),
                R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));
        return radarTypes;
    }

    /**
     * Only the constant names are used, as identifiers, and the enum is package-private, so
     * callers outside this package see only the strings.
     */
    enum RadarLayerType {
        TEMPERATURE,
        APPARENT_TEMPERATURE,
        RADAR,
        PRECIPITATION_RATE,
        WIND_SPEED,
        WIND_GUST,
        DEW_POINT,
        UV_INDEX,
        SEA_LEVEL_PRESSURE,
        OZONE,
        EMOJI
    }
}
