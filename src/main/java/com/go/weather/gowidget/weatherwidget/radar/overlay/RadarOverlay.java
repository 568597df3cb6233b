/*
 * Maps overlay type names to short overlay keys, unit suffixes, localized titles and list entries,
 * and drives a WebView page through JavaScript. applyOverlay sends W.store.set('overlay', key) and
 * then calls applyMetric, which sends W.overlays.<key>.setMetric(unit) only when getUnitSuffix
 * finds a unit. getUnitSuffix reads the wind, pressure and precipitation preferences, plus the
 * Fahrenheit setting, each time it is called. The type strings are OverlayType names, which
 * buildOverlayTypes also uses as identifiers.
 */
package com.go.weather.gowidget.weatherwidget.radar.overlay;

import android.content.Context;
import android.webkit.WebView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.models.Precipitation;
import com.go.weather.gowidget.weatherwidget.models.Pressure;
import com.go.weather.gowidget.weatherwidget.models.WindSpeed;
import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class RadarOverlay {
    /**
     * Holds the name "WIND", which is the same form of string that the other methods expect as a
     * type.
     */
    public static String defaultOverlay = OverlayType.WIND.toString();

    /**
     * WIND is matched case-sensitively and every other type is matched ignoring case, so "wind" in
     * lower case falls through to "temp". Null gives "", and any unknown name also gives "temp".
     * For example, "HUMIDITY" gives "rh".
     */
    public static String toOverlayName(String type) {
        if (type == null) {
            return "";
        } else if (type.equals(OverlayType.WIND.toString())) {
            return "wind";
        } else if (type.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            return "rain";
        } else if (type.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            return "temp";
        } else if (type.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            return "clouds";
        } else if (type.equalsIgnoreCase(OverlayType.HUMIDITY.toString())) {
            return "rh";
        } else if (type.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            return "pressure";
        } else if (type.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            return "waves";
        } else if (type.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            return "currents";
        } else {
            return "temp";
        }
    }

    /**
     * Returns "" for a null argument, for HUMIDITY, and for any unknown type, and applyMetric then
     * sends no metric.
     */
    private static String getUnitSuffix(Context context, String type) {
        if (context == null || type == null) return "";
        if (type.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            if (WeatherFormatter.isFahrenheit(context)) {
                return "°F";
            }
            return "°C";
        } else if (type.equalsIgnoreCase(OverlayType.WIND.toString()) ||
                type.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            // CURRENTS shares the wind speed unit. The default is Kmh, and any stored value other
            // than Mph or Ms gives "km/h".
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                return "m/s";
            } else {
                return "km/h";
            }
        } else if (type.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            // The default is mmHg. A stored value that matches none of inHg, mmHg or mbar gives
            // "hPa".
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                return "inHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                return "mmHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                return "mbar";
            } else {
                return "hPa";
            }
        } else if (type.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            // The clouds overlay shows a precipitation amount, so it follows the precipitation
            // preference, as rain and snow do.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else if (type.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            // The wave height unit follows the wind speed preference: Mph gives "ft", and every
            // other setting, Ms included, gives "m".
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "ft";
            } else {
                return "m";
            }
        } else if (type.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            // Uses the same rule as CLOUDS: only a stored value of in gives "in", and everything
            // else gives "mm".
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else {
            return "";
        }

    }

    public enum OverlayType {
        WIND,
        RAIN_SNOW,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }

    /**
     * Builds eight entries in OverlayType order. Their identifiers are the enum names, so a chosen
     * entry's identifier can go straight to applyOverlay or getOverlayTitle.
     */
    public static List<RadarType> buildOverlayTypes(Context context) {
        List<RadarType> overlayTypes = new ArrayList<>();
        overlayTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""),
                OverlayType.WIND.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));

        overlayTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow),
                OverlayType.RAIN_SNOW.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));

        overlayTypes.add(new RadarType(context.getString(R.string.settings_temperature),
                OverlayType.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));

        overlayTypes.add(new RadarType(context.getString(R.string.lbl_clouds),
                OverlayType.CLOUDS.toString(),
                R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));

        overlayTypes.add(new RadarType(context.getString(R.string.details_weather_humidity)
                .replaceAll("\\:", ""),
                OverlayType.HUMIDITY.toString(),
                R.drawable.ic_humidity, R.drawable.ic_humidity_active));

        overlayTypes.add(new RadarType(context.getString(R.string.lbl_pressure),
                OverlayType.PRESSURE.toString(),
                R.drawable.ic_perssure, R.drawable.ic_perssure_active));

        overlayTypes.add(new RadarType(context.getString(R.string.lbl_waves),
                OverlayType.WAVES.toString(),
                R.drawable.ic_waves, R.drawable.ic_waves_active));

        overlayTypes.add(new RadarType(context.getString(R.string.lbl_currents),
                OverlayType.CURRENTS.toString(),
                R.drawable.ic_currents, R.drawable.ic_currents_active));

        return overlayTypes;
    }

    /**
     * Produces the same label as buildOverlayTypes for each type, with colons stripped for wind
     * and humidity, so a title matches its list entry. Null or unknown types give "".
     */
    public static String getOverlayTitle(Context context, String overlayType) {
        if (context == null || overlayType == null) return "";
        else if (overlayType.equals(OverlayType.WIND.toString())) {
            return context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (overlayType.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            return context.getString(R.string.lbl_rain_snow);
        } else if (overlayType.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            return context.getString(R.string.settings_temperature);
        } else if (overlayType.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            return context.getString(R.string.lbl_clouds);
        } else if (overlayType.equalsIgnoreCase(OverlayType.HUMIDITY.toString())) {
            return context.getString(R.string.details_weather_humidity)
                    .replaceAll("\\:", "");
        } else if (overlayType.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            return context.getString(R.string.lbl_pressure);
        } else if (overlayType.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            return context.getString(R.string.lbl_waves);
        } else if (overlayType.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            return context.getString(R.string.lbl_currents);
        }

        return "";
    }

    public static void applyOverlay(Context context, WebView webView, String type) {
        if (context == null || webView == null || type == null) {
            return;
        }
        StringBuilder overlay = new StringBuilder();
        // For "RAIN_SNOW" this builds W.store.set('overlay', 'rain'). An empty type string is
        // still sent, as 'temp'.
        overlay.append("W.store.set('overlay', '").append(toOverlayName(type)).append("')");
        // A "javascript:" URL runs the script in the page that is already loaded instead of
        // navigating away, so the page must already define W.
        webView.loadUrl("javascript:" + overlay.toString());
        DebugLog.logd("changeLayer\n" + overlay.toString());
        // The metric is sent after the overlay switch, because it addresses W.overlays under the
        // same key.
        applyMetric(context, webView, type);
    }

    public static void applyMetric(Context context, WebView webView, String type) {
        if (context == null || webView == null || type == null) {
            return;
        }
        String unit = getUnitSuffix(context, type);
        // An empty suffix, for example for HUMIDITY, means no setMetric call is sent at all.
        if (unit.isEmpty()) {
            return;
        }
        StringBuilder metric = new StringBuilder();
        // With TEMPERATURE and Fahrenheit set, this gives W.overlays.temp.setMetric('°F').
        metric.append("W.overlays." + toOverlayName(type) + ".setMetric('").append(unit).append("')");
        webView.loadUrl("javascript:" + metric.toString());
        DebugLog.logd("changeMetric:\n" + metric.toString());
    }
}
